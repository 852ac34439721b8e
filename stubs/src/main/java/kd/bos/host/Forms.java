// Part of the host stand-in (kd.bos): opens forms and lists the way the platform does, from their metadata,
// and keeps the form log (what the views show: notifications, dialogs, forms opened and closed, operations).
// Metadata (cdm-metadata.properties of the part the plug-ins live in), KIND = form or list, ID = form or list id:
//   KIND.ID.plugins     the plug-in classes, in order
//   KIND.ID.entity      the entity of its bills (default: ID)
//   KIND.ID.fields      NAME:TYPE,... typed fields of its model: int, long, decimal, text, combo, localetext,
//                       date, bool, an entity name (a base data field referring to that entity), or @FIELD
//                       (a base data field of the entity the bill's FIELD names; its F7 lists that entity)
//   KIND.ID.entries     ENTRY[:N],... its entries (N: the empty rows a new bill starts with); KIND.ID.entry.ENTRY
//                       NAME:TYPE,... the typed fields of the entry's rows (see FormModel); an entry's grid is
//                       an EntryGrid (KIND.ID.controls ENTRY:EntryGrid)
//   KIND.ID.controls    KEY:TYPE,... other controls by kd.bos class name (Button, Tab, ...); a typed field's
//                       control is a BasedataEdit, ComboEdit, TextEdit, DateEdit or FieldEdit; a list's billlistap is its BillList
//   KIND.ID.operations  KEY:OPKEY,... the operation a button or toolbar item runs
//   KIND.ID.defaults    FIELD=VALUE,... the values a new bill of the form starts with
//   KIND.ID.combo.KEY   VALUE:NAME,... the items a drop-down field's metadata declares (ComboEdit.getProperty)
//   list.ID.lookup      true: the list is an F7 (its btnok returns the selected rows)
//   list.ID.columns     the columns a list shows;  list.ID.filters  the columns of its filter panel
//   f7.ENTITY           the list id of the entity's F7 (default: a list of the entity with nothing registered)
package kd.bos.host;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

public final class Forms {
    /** What the views showed since the step last printed it. */
    public static final List<String> LOG = new ArrayList<>();
    private static final List<FormView> OPENED = new ArrayList<>();
    private static final String[] CONTROL_PACKAGES = {"kd.bos.form.control", "kd.bos.form.field", "kd.bos.form.container", "kd.bos.list"};

    private Forms() {
    }

    public static void log(FormView view, String line) {
        LOG.add("[" + view.getKind() + " " + view.getId() + "] " + line);
    }

    /** The form open on top: the last one opened that is not closed. */
    public static FormView top() {
        for (int i = OPENED.size() - 1; i >= 0; i--) {
            if (!OPENED.get(i).isClosed()) {
                return OPENED.get(i);
            }
        }
        return null;
    }

    /** Opens a form (a bill form on a stored bill when the parameter names one) or a list, with its plug-ins. */
    public static FormView open(FormShowParameter parameter, FormView parent) {
        boolean isList = parameter instanceof ListShowParameter;
        String kind = isList ? "list" : "form";
        String id = parameter.getFormId();
        if (isList && (id == null || id.startsWith("bos_list"))) {
            ListShowParameter list = (ListShowParameter) parameter;
            String f7 = Meta.get("f7." + list.getBillFormId());
            id = list.isLookUp() && f7 != null ? f7 : list.getBillFormId();
        }
        String entity = Meta.get(kind + "." + id + ".entity");
        if (entity == null) {
            entity = isList && ((ListShowParameter) parameter).getBillFormId() != null ? ((ListShowParameter) parameter).getBillFormId() : id;
        }
        if (isList && "true".equals(Meta.get("list." + id + ".lookup"))) {
            ((ListShowParameter) parameter).setLookUp(true);
        }
        if (parameter.getAppId() == null) {
            parameter.setAppId(new MainEntityType(entity).getAppId());
        }
        FormView view = isList ? new ListView(id, entity, (ListShowParameter) parameter, parent) : parameter instanceof BillShowParameter
                ? new kd.bos.mvc.bill.BillView(id, entity, (BillShowParameter) parameter, parent) : new FormView(kind, id, entity, parameter, parent);
        DynamicObject data = null;
        if (FormView.opensBill(parameter)) {
            data = Store.load(entity, ((BillShowParameter) parameter).getPkId());
        }
        boolean found = data != null;
        if (data == null) {
            data = new DynamicObject(new DynamicObjectType(isList ? id : entity));
            // KIND.ID.defaults=FIELD=VALUE,...: the values a new bill of the form starts with
            for (String item : Meta.list(kind + "." + id + ".defaults")) {
                int eq = item.indexOf('=');
                if (eq > 0) {
                    data.set(item.substring(0, eq).trim(), item.substring(eq + 1).trim());
                }
            }
        }
        view.setModel(new FormModel(view, pairs(kind + "." + id + ".fields"), data));
        for (String name : Meta.list(kind + "." + id + ".plugins")) {
            try {
                AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(name).getDeclaredConstructor().newInstance();
                plugin.setView(view);
                view.addPlugin(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create the plug-in " + name, e);
            }
        }
        OPENED.add(view);
        log(view, "opened" + (isList ? " (bills of " + entity + ")" : FormView.opensBill(parameter)
                ? (found ? " on bill " + data.getPkValue() : " on bill " + ((BillShowParameter) parameter).getPkId() + ", not found: new") : " (new)"));
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            plugin.initialize();
        }
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            plugin.registerListener(new EventObject(view));
        }
        for (AbstractFormPlugin plugin : isList ? new ArrayList<AbstractFormPlugin>() : view.getPlugins()) {
            if (!found) {
                plugin.afterCreateNewData(new EventObject(view));
            } else if (plugin instanceof kd.bos.bill.AbstractBillPlugIn) {
                ((kd.bos.bill.AbstractBillPlugIn) plugin).afterLoadData(new EventObject(view));
            }
        }
        for (AbstractFormPlugin plugin : isList ? new ArrayList<AbstractFormPlugin>() : view.getPlugins()) {
            plugin.beforeBindData(new EventObject(view));
        }
        view.bind();
        if (isList) {
            List<Object> ids = new ArrayList<>();
            for (DynamicObject row : ((ListView) view).getRows()) {
                ids.add(row.getPkValue());
            }
            log(view, "lists " + ids.size() + " bills " + ids);
        }
        return view;
    }

    /** The type of a field of a form's model, from KIND.ID.fields. */
    public static String fieldType(String kind, String id, String field) {
        String type = pairs(kind + "." + id + ".fields").get(field);
        for (String entry : type != null ? new ArrayList<String>() : Meta.list(kind + "." + id + ".entries")) {
            // a field of an entry (KIND.ID.entry.ENTRY, see FormModel)
            String entryType = pairs(kind + "." + id + ".entry." + entry.split(":")[0].trim()).get(field);
            type = type == null ? entryType : type;
        }
        return type;
    }

    /** The control class of a key: KIND.ID.controls, else what a typed field's control is. */
    public static String controlType(String kind, String id, String key) {
        String type = pairs(kind + "." + id + ".controls").get(key);
        if (type != null) {
            return type;
        }
        String field = fieldType(kind, id, key);
        if (field == null) {
            return null;
        }
        switch (field) {
            case "combo":
                return "ComboEdit";
            case "text":
            case "localetext":
                return "TextEdit";
            case "date":
                return "DateEdit";
            case "int":
            case "long":
            case "decimal":
            case "bool":
                return "FieldEdit";
            default:
                return "BasedataEdit";
        }
    }

    public static Control newControl(String type) {
        List<String> names = new ArrayList<>();
        if (type.contains(".")) {
            names.add(type);
        } else {
            for (String pkg : CONTROL_PACKAGES) {
                names.add(pkg + "." + type);
            }
        }
        for (String name : names) {
            try {
                return (Control) Class.forName(name).getDeclaredConstructor().newInstance();
            } catch (ClassNotFoundException e) {
                // try the next package
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create the control " + name, e);
            }
        }
        throw new IllegalArgumentException("control class not known: " + type);
    }

    /** The operation a button or toolbar item runs, from KIND.ID.operations. */
    public static String operation(String kind, String id, String key) {
        return pairs(kind + "." + id + ".operations").get(key);
    }

    public static List<String> filterColumns(String listId) {
        return Meta.list("list." + listId + ".filters");
    }

    private static Map<String, String> pairs(String key) {
        Map<String, String> pairs = new LinkedHashMap<>();
        for (String item : Meta.list(key)) {
            int colon = item.indexOf(':');
            if (colon > 0) {
                pairs.put(item.substring(0, colon).trim(), item.substring(colon + 1).trim());
            }
        }
        return pairs;
    }

    /** A show parameter as text: the form, the bill or list, its parameters and how it opens. */
    public static String describe(FormShowParameter parameter) {
        StringBuilder s = new StringBuilder();
        if (parameter instanceof ListShowParameter) {
            ListShowParameter list = (ListShowParameter) parameter;
            s.append(list.isLookUp() ? "the F7 list of " : "the list of ").append(list.getBillFormId());
            List<Object> filters = new ArrayList<>();
            if (list.getListFilterParameter().getFilter() != null) {
                filters.add(list.getListFilterParameter().getFilter());
            }
            filters.addAll(list.getListFilterParameter().getQFilters());
            if (!filters.isEmpty()) {
                s.append(" filtered by ").append(filters);
            }
        } else if (parameter instanceof BillShowParameter) {
            s.append("bill form ").append(parameter.getFormId());
            if (((BillShowParameter) parameter).getPkId() != null) {
                s.append(" on bill ").append(((BillShowParameter) parameter).getPkId());
            }
            OperationStatus status = ((BillShowParameter) parameter).getStatus();
            s.append(" to ").append(status == OperationStatus.VIEW ? "view" : status == OperationStatus.EDIT ? "edit" : "add");
        } else {
            s.append("form ").append(parameter.getFormId());
        }
        if (!parameter.getCustomParams().isEmpty()) {
            s.append(", parameters ").append(Scenario.text(parameter.getCustomParams()));
        }
        if (parameter.getOpenStyle().getShowType() != null) {
            s.append(", ").append(parameter.getOpenStyle().getShowType());
        }
        return s.toString();
    }

    /**
     * Runs a form or list step: opens the form (on the bill "id", else new) or list with the custom parameters
     * "params", then the user's "actions" on the form open on top, printing what the views show after each;
     * at the end the state of every form and list the step opened.
     */
    static void runStep(JSONObject step, PrintStream out) {
        OPENED.clear();
        LOG.clear();
        boolean isList = step.containsKey("list");
        String id = step.getString(isList ? "list" : "form");
        FormShowParameter parameter;
        if (isList) {
            parameter = new ListShowParameter();
        } else if (step.containsKey("id")) {
            parameter = new BillShowParameter();
            ((BillShowParameter) parameter).setPkId(Values.key(step.get("id")));
            ((BillShowParameter) parameter).setStatus(OperationStatus.EDIT);
        } else {
            parameter = new BillShowParameter();
        }
        parameter.setFormId(id);
        JSONObject params = step.getJSONObject("params");
        if (params != null) {
            // a JSON array reaches the form as a JSON array (an array handed to setCustomParam)
            params.forEach((k, v) -> parameter.setCustomParam(k, v instanceof JSONArray ? ((List<?>) value(v)).toArray() : value(v)));
        }
        out.println((isList ? "list " : "form ") + id + (step.containsKey("id") ? " on bill " + step.get("id") : ""));
        try {
            open(parameter, null);
        } catch (RuntimeException e) {
            LOG.add("threw " + e);
        }
        flush(out);
        JSONArray actions = step.getJSONArray("actions");
        for (int i = 0; actions != null && i < actions.size(); i++) {
            JSONObject action = actions.getJSONObject(i);
            out.println("  > " + action.toJSONString());
            FormView view = top();
            if (view == null) {
                out.println("    no form is open");
                continue;
            }
            try {
                act(view, action);
            } catch (RuntimeException e) {
                log(view, "threw " + e);
            }
            flush(out);
        }
        List<String> print = new ArrayList<>();
        JSONArray fields = step.getJSONArray("print");
        for (int i = 0; fields != null && i < fields.size(); i++) {
            print.add(fields.getString(i));
        }
        for (FormView view : OPENED) {
            state(view, view.getParent() == null ? print : new ArrayList<>(), out);
        }
    }

    private static final String[] ACTIONS = {"set", "click", "item", "operate", "f7", "open", "tab", "search", "answer", "close", "select", "rowclick", "selectrows", "link"};

    private static void act(FormView view, JSONObject action) {
        String kind = null;
        for (String a : ACTIONS) {
            if (kind == null && action.containsKey(a)) {
                kind = a;
            }
        }
        if (kind == null) {
            throw new IllegalArgumentException("form action not known: " + action);
        }
        switch (kind) {
            case "set":
                if (action.containsKey("row")) {
                    view.getModel().setValue(action.getString("set"), value(action.get("value")), action.getIntValue("row"));
                } else {
                    view.getModel().setValue(action.getString("set"), value(action.get("value")));
                }
                break;
            case "rowclick":
                view.clickEntryRow(action.getString("rowclick"), action.getIntValue("row"));
                break;
            case "selectrows":
                JSONArray picked = action.getJSONArray("rows");
                int[] rowIndexes = new int[picked.size()];
                for (int r = 0; r < rowIndexes.length; r++) {
                    rowIndexes[r] = picked.getIntValue(r);
                }
                view.selectEntryRows(action.getString("selectrows"), rowIndexes);
                break;
            case "click":
                view.clickControl(action.getString("click"));
                break;
            case "item":
                view.clickItem(action.getString("item"));
                break;
            case "operate":
                view.invokeOperation(action.getString("operate"));
                break;
            case "f7":
                FormView f7 = view.openF7(action.getString("f7"));
                if (action.containsKey("pick") && !f7.isClosed()) {
                    List<Object> pick = new ArrayList<>();
                    pick.add(value(action.get("pick")));
                    ((ListView) f7).select(pick);
                    f7.clickControl("btnok");
                }
                break;
            case "select":
                List<Object> ids = new ArrayList<>();
                for (Object o : action.getJSONArray("select")) {
                    ids.add(value(o));
                }
                ((ListView) view).select(ids);
                break;
            case "link":
                ((ListView) view).hyperLinkClick(action.getString("link"), value(action.get("row")));
                break;
            case "open":
                ((ListView) view).openRow(value(action.get("open")));
                break;
            case "tab":
                ((Tab) view.getControl(action.getString("tab"))).select(action.getString("select"));
                break;
            case "search":
                Map<String, List<Object>> values = new LinkedHashMap<>();
                action.getJSONObject("search").forEach((k, v) -> {
                    List<Object> chosen = new ArrayList<>();
                    for (Object o : v instanceof JSONArray ? (JSONArray) v : new JSONArray(java.util.Collections.singletonList(v))) {
                        chosen.add(o == null ? "" : o.toString());
                    }
                    values.put(k, chosen);
                });
                ((ListView) view).search(values);
                break;
            case "answer":
                view.answer(MessageBoxResult.valueOf(action.getString("answer")));
                break;
            case "close":
                if (action.containsKey("data")) {
                    view.returnDataToParent(value(action.get("data")));
                } else if (action.containsKey("map")) {
                    // a dialog that returns a map of values (not a bill)
                    Map<String, Object> returned = new java.util.HashMap<>();
                    action.getJSONObject("map").forEach((k, v) -> returned.put(k, value(v)));
                    view.returnDataToParent(returned);
                }
                view.close();
                break;
            default:
                throw new IllegalArgumentException("form action not known: " + action);
        }
    }

    private static void flush(PrintStream out) {
        for (String line : LOG) {
            out.println("    " + line);
        }
        LOG.clear();
    }

    /** Prints a view's state: its model (the fields asked for, else all), disabled and hidden keys, drop-down
     *  items, active tabs, its filter panel and, for a list, its rows (selected ones marked *). */
    private static void state(FormView view, List<String> print, PrintStream out) {
        out.println("  [" + view.getKind() + " " + view.getId() + "] " + (view.isClosed() ? "closed" : "open"));
        DynamicObject data = view.getModel().getDataEntity();
        if (!print.isEmpty() && !(view instanceof ListView)) {
            StringBuilder s = new StringBuilder();
            for (String field : print) {
                s.append(s.length() == 0 ? "" : ", ").append(field).append('=').append(Scenario.text(view.getModel().getValue(field)));
            }
            out.println("    model: " + s);
        } else if (!data.values().isEmpty()) {
            out.println("    model: " + Scenario.text(data));
        }
        if (!view.getDisabledKeys().isEmpty()) {
            out.println("    disabled: " + view.getDisabledKeys());
        }
        if (!view.getHiddenKeys().isEmpty()) {
            out.println("    hidden: " + view.getHiddenKeys());
        }
        List<String> mustInput = new ArrayList<>();
        for (Map.Entry<String, Control> c : view.getControls().entrySet()) {
            if (c.getValue() instanceof kd.bos.form.field.FieldEdit && ((kd.bos.form.field.FieldEdit) c.getValue()).isMustInput()) {
                mustInput.add(c.getKey());
            }
        }
        if (!mustInput.isEmpty()) {
            java.util.Collections.sort(mustInput);
            out.println("    must input: " + mustInput);
        }
        for (Map.Entry<String, Control> c : view.getControls().entrySet()) {
            if (c.getValue() instanceof ComboEdit && !((ComboEdit) c.getValue()).getComboItems().isEmpty()) {
                out.println("    items of " + c.getKey() + ": " + ((ComboEdit) c.getValue()).getComboItems());
            }
            if (c.getValue() instanceof Tab && ((Tab) c.getValue()).getActiveTab() != null) {
                out.println("    tab " + c.getKey() + " shows " + ((Tab) c.getValue()).getActiveTab());
            }
        }
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            for (FilterColumn column : list.getFilterColumns()) {
                CommonFilterColumn c = (CommonFilterColumn) column;
                out.println("    filter " + c.getFieldName() + ": items " + c.getComboItems() + ", default " + c.getDefaultValues());
            }
            List<String> columns = print.isEmpty() ? Meta.list("list." + view.getId() + ".columns") : print;
            List<Object> selected = new ArrayList<>();
            for (ListSelectedRow row : list.getSelectedRows()) {
                selected.add(row.getPrimaryKeyValue());
            }
            for (int i = 0; i < list.getRows().size(); i++) {
                DynamicObject row = list.getRows().get(i);
                StringBuilder s = new StringBuilder();
                for (String column : columns) {
                    s.append(", ").append(column).append('=').append(Scenario.text(list.getCellValue(i, column)));
                }
                out.println("    " + (selected.contains(Values.key(row.getPkValue())) ? "* " : "  ") + "row " + (i + 1) + ": id=" + row.getPkValue() + s);
            }
        }
    }

    /** A value as text: list rows by their bills' ids, bills as their properties, references as entity:id. */
    public static String text(Object v) {
        if (v instanceof ListSelectedRowCollection) {
            List<Object> ids = new ArrayList<>();
            for (ListSelectedRow row : (ListSelectedRowCollection) v) {
                ids.add(row.getPrimaryKeyValue());
            }
            return "rows " + ids;
        }
        return Scenario.text(v);
    }

    /** A JSON value as the platform holds it: {"_entity": E, "id": N} the stored bill, whole numbers Long, dates Date. */
    static Object value(Object v) {
        if (v instanceof JSONObject) {
            JSONObject json = (JSONObject) v;
            if (json.containsKey("_entity") && json.containsKey("id")) {
                DynamicObject stored = Store.load(json.getString("_entity"), Values.key(json.get("id")));
                return stored != null ? stored : Scenario.bill(null, json);
            }
            return Scenario.bill(null, json);
        }
        if (v instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (Object o : (JSONArray) v) {
                list.add(value(o));
            }
            return list;
        }
        if (v instanceof Integer || v instanceof Long || v instanceof java.math.BigInteger) {
            return ((Number) v).longValue();
        }
        if (v instanceof String && ((String) v).matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?")) {
            return Values.date(v);
        }
        return v;
    }
}
