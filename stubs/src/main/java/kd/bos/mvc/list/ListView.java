// Stand-in for the platform's kd.bos.mvc.list.ListView: a list of an entity's bills. Loading asks the plug-ins'
// setFilter (the list's filters: those it was opened with, its bill list control's, its filter panel's search)
// and reads the store; then afterBindData with the bill list control as source. Rows are selected by the user
// (the bill list's row click listeners hear it); operations run on the selected rows and reload the list. A
// list opened as an F7 (look up) returns its selected rows with returndata (its btnok button).
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.Forms;
import kd.bos.host.Store;
import kd.bos.host.Values;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.events.SetCellFieldValueArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class ListView extends FormView implements IListView {
    private static final String BILL_LIST = "billlistap";
    private List<DynamicObject> rows = new ArrayList<>();
    private final ListSelectedRowCollection selected = new ListSelectedRowCollection();
    private final Map<String, Object> cells = new HashMap<>();
    private final List<QFilter> searchFilters = new ArrayList<>();
    /** The values of the filter panel's last search, by column name. */
    private final Map<String, List<Object>> searched = new LinkedHashMap<>();
    private final List<FilterColumn> filterColumns = new ArrayList<>();
    private FilterParameter controlFilter;
    private boolean loading;
    private boolean reload;

    public ListView(String id, String entity, ListShowParameter parameter, FormView parent) {
        super("list", id, entity, parameter, parent);
    }

    @Override
    protected Control defaultControl(String key) {
        return BILL_LIST.equals(key) ? new BillList() : super.defaultControl(key);
    }

    private BillList billList() {
        return getControl(BILL_LIST);
    }

    private List<AbstractListPlugin> listPlugins() {
        List<AbstractListPlugin> list = new ArrayList<>();
        for (AbstractFormPlugin plugin : getPlugins()) {
            if (plugin instanceof AbstractListPlugin) {
                list.add((AbstractListPlugin) plugin);
            }
        }
        return list;
    }

    /** Sets up the filter panel (columns of the metadata; an org column offers the stored organizations), then loads. */
    @Override
    public void bind() {
        for (String name : Forms.filterColumns(getId())) {
            CommonFilterColumn column = new CommonFilterColumn(name);
            column.setContext(new kd.bos.filter.FilterContext(this::getControlFilters));
            if (name.startsWith("org.")) {
                List<ComboItem> items = new ArrayList<>();
                for (DynamicObject org : Store.all("bos_org")) {
                    items.add(new ComboItem(new LocaleString(org.getString("name")), Values.text(Values.key(org.getPkValue()))));
                }
                column.setComboItems(items);
            }
            filterColumns.add(column);
        }
        if (!filterColumns.isEmpty()) {
            FilterContainerInitArgs args = new FilterContainerInitArgs(new FilterContainerInitEvent(this, filterColumns));
            for (AbstractListPlugin plugin : listPlugins()) {
                plugin.filterContainerInit(args);
            }
        }
        load();
    }

    public List<FilterColumn> getFilterColumns() {
        return filterColumns;
    }

    /** Loads the rows; a reload asked for while loading (a plug-in refreshing in setFilter) runs after it. */
    public void load() {
        if (loading) {
            reload = true;
            return;
        }
        do {
            reload = false;
            loading = true;
            try {
                loadOnce();
            } finally {
                loading = false;
            }
        } while (reload);
    }

    private void loadOnce() {
        List<QFilter> filters = new ArrayList<>();
        ListFilterParameter opened = ((ListShowParameter) getFormShowParameter()).getListFilterParameter();
        addFilters(filters, opened.getFilter(), opened.getQFilters());
        if (controlFilter != null) {
            addFilters(filters, controlFilter.getFilter(), controlFilter.getQFilters());
        }
        for (QFilter f : searchFilters) {
            filters.add(f.copy());
        }
        SetFilterEvent event = new SetFilterEvent(billList(), filters);
        for (AbstractListPlugin plugin : listPlugins()) {
            plugin.setFilter(event);
        }
        List<QFilter> all = new ArrayList<>(event.getQFilters());
        all.addAll(event.getCustomQFilters());
        List<DynamicObject> loaded = new ArrayList<>(Arrays.asList(BusinessDataServiceHelper.load(getEntity(), null, all.toArray(new QFilter[0]))));
        QueryServiceHelper.sort(loaded, event.getOrderBy());
        rows = loaded;
        cells.clear();
        List<Object> ids = ids(rows);
        selected.removeIf(row -> !ids.contains(Values.key(row.getPrimaryKeyValue())));
        for (AbstractListPlugin plugin : listPlugins()) {
            for (int i = 0; i < rows.size(); i++) {
                plugin.setCellFieldValue(new SetCellFieldValueArgs());
            }
        }
        for (AbstractFormPlugin plugin : getPlugins()) {
            plugin.afterBindData(new EventObject(billList()));
        }
    }

    private static void addFilters(List<QFilter> filters, QFilter filter, List<QFilter> more) {
        if (filter != null) {
            filters.add(filter);
        }
        filters.addAll(more);
    }

    private static List<Object> ids(List<DynamicObject> bills) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject bill : bills) {
            ids.add(Values.key(bill.getPkValue()));
        }
        return ids;
    }

    public List<DynamicObject> getRows() {
        return rows;
    }

    /** The value shown in a cell: what a plug-in set, else the bill's. */
    public Object getCellValue(int row, String field) {
        String key = row + "|" + field;
        return cells.containsKey(key) ? cells.get(key) : rows.get(row).get(field);
    }

    public void setCellValue(String field, int row, Object value) {
        cells.put(row + "|" + field, value);
    }

    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection copy = new ListSelectedRowCollection();
        copy.addAll(selected);
        return copy;
    }

    /** All rows of the list as it shows now. */
    public ListSelectedRowCollection getAllRows() {
        ListSelectedRowCollection all = new ListSelectedRowCollection();
        for (Object id : ids(rows)) {
            all.add(new ListSelectedRow(id));
        }
        return all;
    }

    public void setControlFilter(FilterParameter controlFilter) {
        this.controlFilter = controlFilter;
    }

    @Override
    public void refresh() {
        load();
    }

    /** No row is selected any more. */
    public void clearSelection() {
        selected.clear();
    }

    @Override
    public String getBillFormId() {
        return getEntity();
    }

    /** The id of the last row the user selected. */
    @Override
    public Object getFocusRowPkId() {
        return selected.isEmpty() ? null : selected.get(selected.size() - 1).getPrimaryKeyValue();
    }

    /** The user selects rows (those the list shows): the bill list's row click listeners hear it. */
    public void select(List<Object> pks) {
        selected.clear();
        List<Object> ids = ids(rows);
        for (Object pk : pks) {
            if (ids.contains(Values.key(pk))) {
                ListSelectedRow row = new ListSelectedRow(Values.key(pk));
                DynamicObject bill = rows.get(ids.indexOf(Values.key(pk)));
                row.setName(bill.getString("name"));
                row.setNumber(bill.getString("number"));
                selected.add(row);
            } else {
                Forms.log(this, "row " + pk + " is not in the list");
            }
        }
        for (ListRowClickListener listener : billList().getListRowClickListeners()) {
            listener.listRowClick(new ListRowClickEvent(billList(), getSelectedRows()));
        }
    }

    /**
     * The values of the filter panel: each column's values of the last search, else its default values, under the
     * field it filters (a base data column X.name or X.number filters X.id).
     */
    public kd.bos.entity.filter.ControlFilters getControlFilters() {
        kd.bos.entity.filter.ControlFilters filters = new kd.bos.entity.filter.ControlFilters();
        for (FilterColumn column : filterColumns) {
            String name = column.getFieldName();
            List<Object> values = searched.containsKey(name) ? searched.get(name) : ((CommonFilterColumn) column).getDefaultValues();
            String field = name.endsWith(".name") || name.endsWith(".number") ? name.substring(0, name.lastIndexOf('.')) + ".id" : name;
            filters.setFilter(field, new ArrayList<>(values));
        }
        return filters;
    }

    /**
     * The user clicks the hyperlink of a row's cell: the row becomes the selected (focused) one, the plug-ins hear
     * billListHyperLinkClick, then, unless one cancels it, the row's bill opens.
     */
    public void hyperLinkClick(String fieldName, Object pk) {
        select(new ArrayList<>(Arrays.asList(pk)));
        if (!ids(rows).contains(Values.key(pk))) {
            return;
        }
        kd.bos.form.events.HyperLinkClickArgs args = new kd.bos.form.events.HyperLinkClickArgs(
                new kd.bos.form.events.HyperLinkClickEvent(billList(), fieldName, ids(rows).indexOf(Values.key(pk))));
        for (AbstractListPlugin plugin : listPlugins()) {
            plugin.billListHyperLinkClick(args);
        }
        if (!args.isCancel()) {
            openRow(pk);
        }
    }

    /** The user opens a row's bill: beforeShowBill on the plug-ins, then the bill form (to edit unless they say otherwise). */
    public void openRow(Object pk) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(getEntity());
        parameter.setPkId(Values.key(pk));
        parameter.setStatus(OperationStatus.EDIT);
        for (AbstractListPlugin plugin : listPlugins()) {
            plugin.beforeShowBill(new BeforeShowBillFormEvent(this, parameter));
        }
        showForm(parameter);
    }

    /**
     * The user searches with the filter panel: column name -> chosen values. The plug-ins hear it first; then each
     * column with values filters the list on the id of what it names (org.name: org.id in the values).
     */
    public void search(Map<String, List<Object>> values) {
        List<Map<String, List<Object>>> custom = new ArrayList<>();
        values.forEach((name, chosen) -> {
            Map<String, List<Object>> column = new LinkedHashMap<>();
            column.put("FieldName", new ArrayList<>(Arrays.asList((Object) name)));
            column.put("Value", new ArrayList<>(chosen));
            custom.add(column);
        });
        Map<String, List<Map<String, List<Object>>>> filterValues = new LinkedHashMap<>();
        filterValues.put("customfilter", custom);
        FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(new SearchClickEvent(this, filterValues));
        for (AbstractListPlugin plugin : listPlugins()) {
            plugin.filterContainerSearchClick(args);
        }
        searchFilters.clear();
        searched.clear();
        for (Map<String, List<Object>> column : custom) {
            searched.put(column.get("FieldName").get(0).toString(), new ArrayList<>(column.get("Value")));
        }
        for (Map<String, List<Object>> column : custom) {
            List<Object> chosen = new ArrayList<>();
            for (Object v : column.get("Value")) {
                if (v != null && !"".equals(v.toString().trim())) {
                    chosen.add(Values.key(v));
                }
            }
            if (!chosen.isEmpty()) {
                String name = column.get("FieldName").get(0).toString();
                int dot = name.lastIndexOf('.');
                searchFilters.add(new QFilter((dot > 0 ? name.substring(0, dot) : name) + ".id", "in", chosen));
            }
        }
        load();
    }

    @Override
    protected Object[] targets() {
        List<Object> ids = new ArrayList<>();
        for (ListSelectedRow row : selected) {
            ids.add(row.getPrimaryKeyValue());
        }
        return ids.toArray();
    }

    @Override
    protected Object selection() {
        return getSelectedRows();
    }

    @Override
    protected String boundOperation(String key) {
        String operation = super.boundOperation(key);
        if (operation == null && "btnok".equals(key) && ((ListShowParameter) getFormShowParameter()).isLookUp()) {
            return "returndata";
        }
        return operation;
    }
}
