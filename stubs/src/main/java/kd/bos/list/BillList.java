// Stand-in for the platform's kd.bos.list.BillList: the bill list control of a list (kd.bos.mvc.list.ListView).
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.control.Control;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.mvc.list.ListView;

public class BillList extends Control {
    private final List<ListRowClickListener> rowClickListeners = new ArrayList<>();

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
        list().load();
    }

    /** Shows a value in a cell of the list as it shows now. */
    public void setCellFieldValue(String fieldKey, int rowIndex, Object value) {
        list().setCellValue(fieldKey, rowIndex, value);
    }

    /** The list's own filter (its rows meet it from the next load on). */
    public void setFilterParameter(FilterParameter filterParameter) {
        list().setControlFilter(filterParameter);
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
