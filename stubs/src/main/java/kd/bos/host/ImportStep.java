// Part of the host stand-in (kd.bos): the launcher's import step, the platform's batch import of a file's rows into an
// entity through the import plug-in its metadata names (import.ENTITY=CLASS; without one the platform's own
// BatchImportPlugin). Shape:
//   {"import": "cdm_payablebill", "option": {"importtype": "new", "KeyFields": "draftbillno"}, "rows": [{ROW}, ...]}
// importtype: new (default) adds bills, override updates the stored bills the KeyFields find, overridenew updates those
// found and adds the others. A row is the JSON the platform makes of a line of the file: plain values, a base data field
// as {"number": ...} (or {"name": ...}, or another of its properties), a multi-language text as {"zh_CN": ...}, an entry
// as an array of rows. Rows are numbered from 1 in the order given. Prints each row's result: saved as which bill, or
// failed, with the messages logged for it.
package kd.bos.host;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;

public final class ImportStep {
    private ImportStep() {
    }

    public static void run(JSONObject step, PrintStream out) {
        String entity = step.getString("import");
        Map<String, Object> option = new LinkedHashMap<>();
        option.put("importtype", "new");
        if (step.containsKey("option")) {
            option.putAll(step.getJSONObject("option"));
        }
        List<ImportBillData> rows = new ArrayList<>();
        JSONArray given = step.getJSONArray("rows");
        for (int i = 0; given != null && i < given.size(); i++) {
            rows.add(new ImportBillData(i + 1, given.getJSONObject(i)));
        }
        BatchImportPlugin plugin = plugin(entity);
        ImportLogger logger = plugin.importData(new ImportContext(entity, option), rows);
        int saved = 0;
        List<String> lines = new ArrayList<>();
        for (ImportBillData row : rows) {
            int index = row.getStartIndex();
            Object id = logger.getSavedId(index);
            saved += id == null ? 0 : 1;
            StringBuilder line = new StringBuilder("  row " + index + ": " + (id == null ? "failed" : "saved as " + entity + " " + id));
            for (String message : logger.getMessages(index)) {
                line.append(" | ").append(message);
            }
            lines.add(line.toString());
        }
        out.println("import " + entity + " (" + option.get("importtype") + (option.containsKey("KeyFields") ? ", key " + option.get("KeyFields") : "")
                + ") by " + plugin.getClass().getSimpleName() + ": " + rows.size() + " rows, " + saved + " saved, " + (rows.size() - saved) + " failed");
        for (String line : lines) {
            out.println(line);
        }
    }

    private static BatchImportPlugin plugin(String entity) {
        String name = Meta.get("import." + entity);
        if (name == null || name.trim().isEmpty()) {
            return new BatchImportPlugin();
        }
        try {
            return (BatchImportPlugin) Class.forName(name.trim()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create the import plug-in " + name, e);
        }
    }
}
