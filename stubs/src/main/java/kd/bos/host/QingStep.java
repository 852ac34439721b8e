// Part of the host stand-in (kd.bos): the launcher's "qing" step: opens a Qing (light analysis) report form with
// its view plug-ins and runs its query; when the view then asks its embedded analysis page to extract the data
// (message reExtractData), the Qing data provider of the form (qing.FORMID.provider in the metadata) gives its
// columns (getMeta) and rows (getData), which are printed. Shape: {"qing": FORMID, "filter": {"FIELD": VALUE}}
package kd.bos.host;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.IFrameMessage;
import kd.bos.entity.qing.IQingDataProvider;
import kd.bos.entity.qing.QingData;
import kd.bos.entity.qing.QingMeta;
import kd.bos.form.plugin.AbstractFormPlugin;

public final class QingStep {
    private QingStep() {
    }

    public static void run(JSONObject step, PrintStream out) {
        String formId = step.getString("qing");
        Reports.Run run = Reports.query(Reports.open(formId, step.getJSONObject("filter")));
        boolean extract = false;
        for (IFrameMessage message : run.view.posted()) {
            extract |= "reExtractData".equals(message.getType());
        }
        String provider = Meta.get("qing." + formId + ".provider");
        if (run.refused || !extract || provider == null) {
            out.println("qing " + formId + ": no data extracted" + (run.refused ? " (query refused)" : ""));
            ReportStep.printView(run, out);
            return;
        }
        Object plugin = Reports.newInstance(provider);
        if (plugin instanceof AbstractFormPlugin) {
            ((AbstractFormPlugin) plugin).setView(run.view);
        }
        IQingDataProvider qing = (IQingDataProvider) plugin;
        String pageId = run.view.getPageId();
        QingMeta meta = qing.getMeta(pageId);
        out.println("qing " + formId + ": entity " + (meta.getEntryEntities().isEmpty() ? "" : meta.getEntryEntities().get(0).getKey())
                + ", columns " + meta.getColumns());
        QingData data = qing.getData(pageId, 0, 10000);
        List<Object[]> rows = data == null ? new ArrayList<>() : data.getRows();
        out.println("  " + rows.size() + " rows");
        int n = 0;
        for (Object[] row : rows) {
            List<String> cells = new ArrayList<>();
            List<Map.Entry<String, Integer>> indexes = new ArrayList<>(data.getDataindex().entrySet());
            indexes.sort(Map.Entry.comparingByValue());
            for (Map.Entry<String, Integer> index : indexes) {
                Object v = index.getValue() < row.length ? row[index.getValue()] : null;
                if (v != null) {
                    cells.add(index.getKey() + "=" + Reports.text(v));
                }
            }
            out.println("  row " + (++n) + ": " + String.join(", ", cells));
        }
        ReportStep.printView(run, out);
    }
}
