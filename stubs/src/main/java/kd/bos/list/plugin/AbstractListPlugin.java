// Stand-in for the platform's kd.bos.list.plugin.AbstractListPlugin: the base of list plug-ins; the list view
// (kd.bos.mvc.list.ListView) calls the list's event methods too, which do nothing here.
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.events.SetCellFieldValueArgs;
import kd.bos.mvc.list.ListView;

public class AbstractListPlugin extends AbstractFormPlugin implements ListRowClickListener {

    /** The list's selected rows. */
    public ListSelectedRowCollection getSelectedRows() {
        return ((ListView) getView()).getSelectedRows();
    }

    /** A click on a hyperlink cell of the bill list (cancel it to keep the row's bill from opening). */
    public void billListHyperLinkClick(kd.bos.form.events.HyperLinkClickArgs args) {
    }

    public void setFilter(SetFilterEvent e) {
    }

    public void beforeShowBill(BeforeShowBillFormEvent e) {
    }

    @Override
    public void listRowClick(ListRowClickEvent evt) {
    }

    public void setCellFieldValue(SetCellFieldValueArgs args) {
    }

    public void filterContainerInit(FilterContainerInitArgs args) {
    }

    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
    }
}
