// Stand-in for the platform's kd.bos.list.IListView: a list's view (kd.bos.mvc.list.ListView): the entity its
// bills are of, its selected rows, the row last clicked, and a reload.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    String getBillFormId();

    ListSelectedRowCollection getSelectedRows();

    /** The id of the bill of the row the user clicked last (null when none). */
    Object getFocusRowPkId();

    void refresh();
}
