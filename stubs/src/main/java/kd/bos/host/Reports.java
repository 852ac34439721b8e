// Part of the host stand-in (kd.bos): opens a report form and runs its query the way the platform does, for the
// launcher's report, print and qing steps. The metadata (cdm-metadata.properties) gives per report form:
//   report.FORMID.data     the data plug-in (kd.bos.entity.report.AbstractReportListDataPlugin)
//   report.FORMID.view     the view plug-ins, in order
//   report.FORMID.fields   the filter fields and controls with their kinds (see kd.bos.host.ReportFormModel)
//   report.FORMID.columns  the list columns: NAME, or GROUP(NAME+NAME+...) for a column group
// Opening: initialize, registerListener, afterCreateNewData, beforeBindData, afterBindData, then each filter value
// the user sets (setValue, firing propertyChanged). An F7 is a request of its own: its field's listeners are
// registered again on the values set by then. Querying: the filter of the model (multi-select base data as
// the items themselves), initDefaultQueryParam, verifyQuery (any false stops it), beforeQuery, the data plug-in's
// query, getColumns and afterCreateColumn, setTreeReportList, afterQuery.
package kd.bos.host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.events.TreeReportListEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;

public final class Reports {
    private static int pages;

    private Reports() {
    }

    /** An open report form and what its last query gave. */
    public static final class Run {
        public final String formId;
        public final ReportView view;
        public final List<AbstractFormPlugin> plugins = new ArrayList<>();
        public ReportQueryParam queryParam;
        public boolean refused;
        public Throwable thrown;
        public List<Map<String, Object>> rows = new ArrayList<>();
        public String[] fields = new String[0];
        public List<AbstractReportColumn> columns = new ArrayList<>();
        public TreeReportListEvent tree;

        Run(String formId) {
            this.formId = formId;
            String app = Meta.get("report." + formId + ".app");
            this.view = new ReportView(formId, app == null ? "cdm" : app, "report-" + formId + "-" + (++pages));
        }
    }

    /** Opens the report form with its view plug-ins, then sets the filter values one by one. */
    public static Run open(String formId, JSONObject filter) {
        Run run = new Run(formId);
        SessionManager.getCurrent().addView(run.view.getPageId(), run.view);
        for (String name : Meta.list("report." + formId + ".view")) {
            AbstractFormPlugin plugin = (AbstractFormPlugin) newInstance(name);
            plugin.setView(run.view);
            run.plugins.add(plugin);
        }
        run.view.getReportModel().plugins().addAll(run.plugins);
        EventObject e = new EventObject(run.view);
        run.plugins.forEach(AbstractFormPlugin::initialize);
        run.plugins.forEach(p -> p.registerListener(e));
        run.plugins.forEach(p -> p.afterCreateNewData(e));
        run.plugins.forEach(p -> p.beforeBindData(e));
        run.plugins.forEach(p -> p.afterBindData(e));
        if (filter != null) {
            for (Map.Entry<String, Object> value : filter.entrySet()) {
                run.view.getModel().setValue(value.getKey(), value(value.getValue()));
            }
        }
        return run;
    }

    /** Runs the query as the report form's query button does. */
    public static Run query(Run run) {
        ReportQueryParam param = new ReportQueryParam();
        param.getCustomParam().put("formid", run.formId);
        param.getCustomParam().put("appid", run.view.getFormShowParameter().getAppId());
        ReportFormModel model = run.view.getReportModel();
        for (String field : model.fieldNames()) {
            param.getFilter().addFilterItem(field, filterValue(model.getValue(field)));
        }
        for (Map.Entry<String, Object> value : model.getDataEntity().values().entrySet()) {
            param.getFilter().addFilterItem(value.getKey(), filterValue(value.getValue()));
        }
        run.queryParam = param;
        run.view.setQueryParam(param);
        List<AbstractReportFormPlugin> reportPlugins = new ArrayList<>();
        for (AbstractFormPlugin plugin : run.plugins) {
            if (plugin instanceof AbstractReportFormPlugin) {
                reportPlugins.add((AbstractReportFormPlugin) plugin);
            }
        }
        reportPlugins.forEach(p -> p.initDefaultQueryParam(param));
        for (AbstractReportFormPlugin plugin : reportPlugins) {
            if (!plugin.verifyQuery(param)) {
                run.refused = true;
                return run;
            }
        }
        reportPlugins.forEach(p -> p.beforeQuery(param));
        String dataPlugin = Meta.get("report." + run.formId + ".data");
        run.columns = columns(run.formId);
        if (dataPlugin != null) {
            AbstractReportListDataPlugin plugin = (AbstractReportListDataPlugin) newInstance(dataPlugin);
            plugin.setQueryParam(param);
            try {
                DataSet result = plugin.query(param, null);
                if (result != null) {
                    run.fields = result.getRowMeta().getFieldNames();
                    for (Row row : result) {
                        Map<String, Object> values = new java.util.LinkedHashMap<>();
                        for (int i = 0; i < run.fields.length; i++) {
                            values.put(run.fields[i], row.get(i));
                        }
                        run.rows.add(values);
                    }
                }
                if (run.columns.isEmpty()) {
                    for (String field : run.fields) {
                        run.columns.add(new ReportColumn(field, field));
                    }
                }
                run.columns = plugin.getColumns(run.columns);
            } catch (Throwable t) {
                run.thrown = t;
                return run;
            }
        }
        ReportList list = run.view.getControl("reportlistap");
        list.getColumns().clear();
        list.getColumns().addAll(run.columns);
        list.setReportModel(listModel(run));
        CreateColumnEvent columnEvent = new CreateColumnEvent(list, param, run.columns);
        reportPlugins.forEach(p -> p.afterCreateColumn(columnEvent));
        run.tree = new TreeReportListEvent(list);
        for (AbstractReportFormPlugin plugin : reportPlugins) {
            plugin.setTreeReportList(run.tree);
        }
        reportPlugins.forEach(p -> p.afterQuery(param));
        return run;
    }

    /** Opens the selection list (F7) of a base data field: its listeners filter it; the filters are returned. */
    public static List<QFilter> openF7(Run run, String field) {
        Control control = run.view.getControl(field);
        List<QFilter> filters = new ArrayList<>();
        if (!(control instanceof BasedataEdit)) {
            return filters;
        }
        // the platform makes the view plug-ins anew for each request: the picker is one whose listeners a new
        // registration gave on the current values (on controls made for the request; the form's own keep theirs)
        Map<String, Control> controls = new java.util.LinkedHashMap<>(run.view.controls());
        run.view.controls().clear();
        run.plugins.forEach(p -> p.registerListener(new EventObject(run.view)));
        control = run.view.getControl(field);
        run.view.controls().clear();
        run.view.controls().putAll(controls);
        ListShowParameter list = new ListShowParameter();
        list.setFormId(run.view.getReportModel().basedataEntity(field));
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(control, run.view.getModel().getProperty(field), list);
        for (BeforeF7SelectListener listener : ((BasedataEdit) control).getBeforeF7SelectListeners()) {
            listener.beforeF7Select(event);
        }
        if (list.getListFilterParameter().getFilter() != null) {
            filters.add(list.getListFilterParameter().getFilter());
        }
        filters.addAll(list.getListFilterParameter().getQFilters());
        return filters;
    }

    /** The visible columns' field keys, in order (a group's visible children in its place). */
    public static List<String> visibleColumns(Run run) {
        List<String> keys = new ArrayList<>();
        for (AbstractReportColumn column : run.columns) {
            if (column.isHide()) {
                continue;
            }
            if (column instanceof ReportColumnGroup) {
                for (AbstractReportColumn child : ((ReportColumnGroup) column).getChildren()) {
                    if (!child.isHide()) {
                        keys.add(child.getFieldKey());
                    }
                }
            } else {
                keys.add(column.getFieldKey());
            }
        }
        return keys;
    }

    /** The fields the view marked must-input. */
    public static List<String> mustInput(Run run) {
        List<String> keys = new ArrayList<>();
        for (Map.Entry<String, Control> control : run.view.controls().entrySet()) {
            if (control.getValue() instanceof FieldEdit && ((FieldEdit) control.getValue()).isMustInput()) {
                keys.add(control.getKey());
            }
        }
        return keys;
    }

    /** A value as a report row or a printout shows it. */
    public static String text(Object v) {
        if (v == null) {
            return "";
        }
        if (v instanceof BigDecimal) {
            BigDecimal d = ((BigDecimal) v).stripTrailingZeros();
            return (d.scale() < 2 ? d.setScale(2) : d).toPlainString();
        }
        if (v instanceof DynamicObject || v instanceof Date || v instanceof DynamicObjectCollection) {
            return Scenario.text(v);
        }
        return Values.text(v);
    }

    private static List<AbstractReportColumn> columns(String formId) {
        List<AbstractReportColumn> columns = new ArrayList<>();
        for (String item : Meta.list("report." + formId + ".columns")) {
            int open = item.indexOf('(');
            if (open > 0 && item.endsWith(")")) {
                ReportColumnGroup group = new ReportColumnGroup(item.substring(0, open).trim(), item.substring(0, open).trim());
                for (String child : item.substring(open + 1, item.length() - 1).split("\\+")) {
                    group.getChildren().add(new ReportColumn(child.trim(), child.trim()));
                }
                columns.add(group);
            } else {
                columns.add(new ReportColumn(item, item));
            }
        }
        return columns;
    }

    private static IReportListModel listModel(final Run run) {
        return new IReportListModel() {
            @Override
            public DynamicObject getRowData(int rowIndex) {
                DynamicObject row = new DynamicObject(new DynamicObjectType(run.formId));
                run.rows.get(rowIndex).forEach(row::set);
                return row;
            }
        };
    }

    /** A filter value as the query gets it: a multi-select base data field gives its items. */
    private static Object filterValue(Object v) {
        if (v instanceof MulBasedataDynamicObjectCollection) {
            DynamicObjectCollection items = new DynamicObjectCollection();
            for (DynamicObject row : (MulBasedataDynamicObjectCollection) v) {
                items.add(row.getDynamicObject("fbasedataid"));
            }
            return items;
        }
        return v;
    }

    /** A JSON filter value: {"_entity": E, "id": N} is the stored item, an array a list, "yyyy-MM-dd" a date. */
    static Object value(Object v) {
        if (v instanceof JSONObject) {
            JSONObject json = (JSONObject) v;
            if (json.containsKey("_entity") && json.containsKey("id") && Store.exists(json.getString("_entity"), json.get("id"))) {
                return Store.load(json.getString("_entity"), Values.key(json.get("id")));
            }
            return Scenario.bill(null, json);
        }
        if (v instanceof JSONArray) {
            List<Object> items = new ArrayList<>();
            for (Object item : (Collection<?>) v) {
                items.add(value(item));
            }
            return items;
        }
        if (v instanceof Integer || v instanceof Long) {
            return ((Number) v).longValue();
        }
        if (v instanceof String && ((String) v).matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?")) {
            return Values.date(v);
        }
        return v;
    }

    static Object newInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot make plug-in " + className, e);
        }
    }
}
