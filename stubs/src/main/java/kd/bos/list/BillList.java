// Stand-in for the platform's kd.bos.list.BillList: the bill list control of a list (kd.bos.mvc.list.ListView),
// or a bill list on a form (its entity from the form's metadata KIND.ID.billlists, its filter and order its own).
package kd.bos.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.control.Control;
import kd.bos.host.Forms;
import kd.bos.host.Meta;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class BillList extends Control {
    private final List<ListRowClickListener> rowClickListeners = new ArrayList<>();
    private QFilter filter;
    private FilterParameter filterParameter;
    private String orderBy;
    private List<DynamicObject> rows = new ArrayList<>();

    private ListView list() {
        return (ListView) getView();
    }

    public ListSelectedRowCollection getSelectedRows() {
        return list().getSelectedRows();
    }

    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        return list().getAllRows();
    }

    public void refresh() {
        if (getView() instanceof ListView) {
            list().load();
            return;
        }
        // a bill list on a form: its entity's stored bills that meet its filter, in its order
        FormView form = (FormView) getView();
        List<QFilter> filters = new ArrayList<>();
        if (filter != null) {
            filters.add(filter);
        }
        if (filterParameter != null) {
            if (filterParameter.getFilter() != null) {
                filters.add(filterParameter.getFilter());
            }
            filters.addAll(filterParameter.getQFilters());
        }
        List<DynamicObject> loaded = new ArrayList<>(Arrays.asList(BusinessDataServiceHelper.load(getBillFormId(), null, filters.toArray(new QFilter[0]))));
        QueryServiceHelper.sort(loaded, orderBy);
        rows = loaded;
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : rows) {
            ids.add(row.getPkValue());
        }
        Forms.log(form, "bill list " + getKey() + " shows " + ids.size() + " bills of " + getBillFormId() + " " + ids);
    }

    /** The entity whose bills the list shows: a list's own, or for a bill list on a form KIND.ID.billlists (KEY:ENTITY). */
    public String getBillFormId() {
        if (getView() instanceof ListView) {
            return list().getBillFormId();
        }
        FormView form = (FormView) getView();
        for (String item : Meta.list(form.getKind() + "." + form.getId() + ".billlists")) {
            String[] pair = item.split(":");
            if (pair.length == 2 && pair[0].trim().equals(getKey())) {
                return pair[1].trim();
            }
        }
        throw new IllegalStateException("no entity for the bill list " + getKey() + " (" + form.getKind() + "." + form.getId() + ".billlists)");
    }

    /** The rows the bill list (on a form) showed when it was last refreshed. */
    public List<DynamicObject> getRows() {
        return getView() instanceof ListView ? list().getRows() : rows;
    }

    /** The list's filter, from its next refresh on. */
    public void setFilter(QFilter filter) {
        if (getView() instanceof ListView) {
            FilterParameter parameter = new FilterParameter();
            parameter.setFilter(filter);
            list().setControlFilter(parameter);
        }
        this.filter = filter;
    }

    /** The order of the rows ("field [desc], ..."), from the next refresh on. */
    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    /** The id of the row the user clicked last (null when none). */
    public Object getFocusRowPkId() {
        return getView() instanceof ListView ? list().getFocusRowPkId() : null;
    }

    public void clearSelection() {
        if (getView() instanceof ListView) {
            list().clearSelection();
        }
    }

    /** Shows a value in a cell of the list as it shows now. */
    public void setCellFieldValue(String fieldKey, int rowIndex, Object value) {
        list().setCellValue(fieldKey, rowIndex, value);
    }

    /** The list's own filter (its rows meet it from the next load on). */
    public void setFilterParameter(FilterParameter filterParameter) {
        if (getView() instanceof ListView) {
            list().setControlFilter(filterParameter);
        }
        this.filterParameter = filterParameter;
    }

    public void addListRowClickListener(ListRowClickListener listener) {
        if (!rowClickListeners.contains(listener)) {
            rowClickListeners.add(listener);
        }
    }

    public List<ListRowClickListener> getListRowClickListeners() {
        return new ArrayList<>(rowClickListeners);
    }
}
