// Part of the host stand-in (kd.bos): the launcher's "report" step: opens a report form with its view plug-ins,
// sets the filter values, runs the query through the registered data plug-in and prints the visible columns of
// each row, then the view's state. Shape:
// {"report": FORMID, "filter": {"FIELD": VALUE, ...}, "f7": ["FIELD", ...], "click": {"field": F, "row": N}}
// f7 opens those fields' selection lists (their listeners' filters are printed); click clicks a hyperlink cell.
package kd.bos.host;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;

public final class ReportStep {
    private ReportStep() {
    }

    public static void run(JSONObject step, PrintStream out) {
        String formId = step.getString("report");
        Reports.Run run = Reports.open(formId, step.getJSONObject("filter"));
        if (step.containsKey("f7")) {
            for (Object field : step.getJSONArray("f7")) {
                List<QFilter> filters = Reports.openF7(run, String.valueOf(field));
                out.println("f7 " + field + ": " + (filters.isEmpty() ? "no filter" : filters));
            }
        }
        Reports.query(run);
        if (run.refused) {
            out.println("report " + formId + ": query refused");
        } else if (run.thrown != null) {
            out.println("report " + formId + ": threw " + run.thrown.getClass().getSimpleName() + ": " + run.thrown.getMessage());
        } else {
            printRows(run, out);
        }
        JSONObject click = step.getJSONObject("click");
        if (click != null && !run.refused && run.thrown == null) {
            ReportList list = run.view.getControl("reportlistap");
            list.hyperLinkClick(click.getString("field"), click.getIntValue("row"));
            out.println("  click " + click.getString("field") + " of row " + (click.getIntValue("row") + 1));
        }
        printView(run, out);
    }

    static void printRows(Reports.Run run, PrintStream out) {
        String tree = run.tree != null && run.tree.isTreeReportList() ? ", a tree expanding in " + run.tree.getTreeExpandColId() : "";
        out.println("report " + run.formId + ": " + run.rows.size() + " rows" + tree);
        List<String> columns = Reports.visibleColumns(run);
        out.println("  columns: " + String.join(", ", columns));
        int n = 0;
        for (Map<String, Object> row : treeOrder(run)) {
            List<String> cells = new ArrayList<>();
            for (String column : columns) {
                if (row.containsKey(column)) {
                    cells.add(column + "=" + Reports.text(row.get(column)));
                }
            }
            Object level = row.get("level");
            String indent = level instanceof Number ? repeat("  ", ((Number) level).intValue()) : "";
            out.println("  row " + (++n) + ": " + indent + String.join(", ", cells));
        }
    }

    static void printView(Reports.Run run, PrintStream out) {
        if (!run.view.visible().isEmpty()) {
            out.println("  visible: " + run.view.visible());
        }
        List<String> mustInput = Reports.mustInput(run);
        if (!mustInput.isEmpty()) {
            out.println("  must input: " + mustInput);
        }
        for (String notification : run.view.notifications()) {
            out.println("  " + notification);
        }
        run.view.shownForms().forEach(form -> out.println("  shows form " + form));
        run.view.posted().forEach(message -> out.println("  posts to embedded page: " + message));
    }

    /** A tree report's rows parents first, each followed by the rows under it (rowid and pid), else as they came. */
    private static List<Map<String, Object>> treeOrder(Reports.Run run) {
        if (run.tree == null || !run.tree.isTreeReportList() || run.rows.isEmpty() || !run.rows.get(0).containsKey("rowid")
                || !run.rows.get(0).containsKey("pid")) {
            return run.rows;
        }
        java.util.Set<Object> ids = new java.util.HashSet<>();
        for (Map<String, Object> row : run.rows) {
            ids.add(Values.key(row.get("rowid")));
        }
        List<Map<String, Object>> ordered = new ArrayList<>();
        for (Map<String, Object> row : run.rows) {
            if (!ids.contains(Values.key(row.get("pid"))) || Values.same(row.get("pid"), row.get("rowid"))) {
                addWithChildren(row, run.rows, ordered, 0);
            }
        }
        for (Map<String, Object> row : run.rows) {
            if (!ordered.contains(row)) {
                ordered.add(row);
            }
        }
        return ordered;
    }

    private static void addWithChildren(Map<String, Object> row, List<Map<String, Object>> rows, List<Map<String, Object>> ordered, int depth) {
        if (ordered.contains(row) || depth > 50) {
            return;
        }
        ordered.add(row);
        for (Map<String, Object> child : rows) {
            if (child != row && Values.same(child.get("pid"), row.get("rowid"))) {
                addWithChildren(child, rows, ordered, depth + 1);
            }
        }
    }

    private static String repeat(String s, int n) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) {
            b.append(s);
        }
        return b.toString();
    }
}
