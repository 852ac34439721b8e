// Part of the host stand-in (kd.bos): the launcher's "print" step: runs a report's query (as "report" does, so
// the report page holds its query), then fills the print template's custom data sources through the report's
// print plug-ins and prints the rows. Shape: {"print": FORMID, "filter": {"FIELD": VALUE, ...}}
// Metadata: print.FORMID.plugins (AbstractPrintServicePlugin or AbstractPrintPlugin classes) and
// print.FORMID.datasources = NAME(FIELD+FIELD+...),... the template's custom data sources and their fields.
package kd.bos.host;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractPrintServicePlugin;
import kd.bos.entity.plugin.args.CustomPrintDataEntitiesArgs;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.CustomDataSource;
import kd.bos.print.core.data.field.Field;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.bos.servicehelper.print.dataprovider.ReportDataProvider;

public final class PrintStep {
    private PrintStep() {
    }

    public static void run(JSONObject step, PrintStream out) {
        String formId = step.getString("print");
        Reports.Run run = Reports.query(Reports.open(formId, step.getJSONObject("filter")));
        if (run.refused || run.thrown != null) {
            out.println("print " + formId + ": the report's query " + (run.refused ? "was refused" : "threw " + run.thrown));
            ReportStep.printView(run, out);
            return;
        }
        for (String className : Meta.list("print." + formId + ".plugins")) {
            Object plugin = Reports.newInstance(className);
            for (String source : sources(formId)) {
                String name = source.contains("(") ? source.substring(0, source.indexOf('(')).trim() : source;
                List<String> fields = source.contains("(")
                        ? Arrays.asList(source.substring(source.indexOf('(') + 1, source.length() - 1).split("\\+")) : new ArrayList<>();
                List<String> lines = new ArrayList<>();
                if (plugin instanceof AbstractPrintServicePlugin) {
                    CustomPrintDataEntitiesArgs args = new CustomPrintDataEntitiesArgs(name, new ReportDataProvider(formId, run.queryParam));
                    ((AbstractPrintServicePlugin) plugin).customPrintDataEntities(args);
                    for (DynamicObject row : args.getDataEntities()) {
                        lines.add(cells(row.values(), fields));
                    }
                } else if (plugin instanceof AbstractPrintPlugin) {
                    CustomDataLoadEvent event = new CustomDataLoadEvent(new CustomDataSource(name, run.view.getPageId(), fields));
                    ((AbstractPrintPlugin) plugin).loadCustomData(event);
                    for (DataRowSet row : event.getCustomDataRows()) {
                        Map<String, Object> values = new java.util.LinkedHashMap<>();
                        for (Map.Entry<String, Field> field : row.fields().entrySet()) {
                            values.put(field.getKey(), field.getValue().getValue());
                        }
                        lines.add(cells(values, fields));
                    }
                }
                out.println("print " + formId + " by " + className.substring(className.lastIndexOf('.') + 1) + ", " + name + ": " + lines.size() + " rows");
                for (int i = 0; i < lines.size(); i++) {
                    out.println("  row " + (i + 1) + ": " + lines.get(i));
                }
            }
        }
        ReportStep.printView(run, out);
    }

    private static List<String> sources(String formId) {
        String text = Meta.get("print." + formId + ".datasources");
        List<String> sources = new ArrayList<>();
        if (text != null) {
            for (String part : text.split(",(?![^()]*\\))")) {
                if (!part.trim().isEmpty()) {
                    sources.add(part.trim());
                }
            }
        }
        return sources;
    }

    /** The row's values: the template's fields in their order (those the row holds), else all it holds. */
    private static String cells(Map<String, Object> values, List<String> fields) {
        List<String> cells = new ArrayList<>();
        for (String field : fields.isEmpty() ? new ArrayList<>(values.keySet()) : fields) {
            if (values.containsKey(field.trim())) {
                cells.add(field.trim() + "=" + Reports.text(values.get(field.trim())));
            }
        }
        return String.join(", ", cells);
    }
}
