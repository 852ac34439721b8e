// Stand-in for the platform's kd.bos.entity.datamodel.ListSelectedRowCollection: list rows.
package kd.bos.entity.datamodel;

import java.util.ArrayList;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {
    private static final long serialVersionUID = 1L;

    /** The ids of the rows' bills, in row order. */
    public Object[] getPrimaryKeyValues() {
        Object[] ids = new Object[size()];
        for (int i = 0; i < size(); i++) {
            ids[i] = get(i).getPrimaryKeyValue();
        }
        return ids;
    }

    /** The ids of the rows' entry rows (a list of entry rows), in row order. */
    public Object[] getEntryPrimaryKeyValues() {
        Object[] ids = new Object[size()];
        for (int i = 0; i < size(); i++) {
            ids[i] = get(i).getEntryPrimaryKeyValue();
        }
        return ids;
    }
}
