// Replacement for the treasury base library's kd.tmc.fbp.formplugin.list.AbstractTmcBillBaseList: the base of
// the treasury's bill list plug-ins.
package kd.tmc.fbp.formplugin.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.list.plugin.AbstractListPlugin;

public class AbstractTmcBillBaseList extends AbstractListPlugin {

    /** The ids of the selected rows. */
    public List<Long> getSelectedIdList() {
        List<Long> ids = new ArrayList<>();
        for (ListSelectedRow row : getSelectedRows()) {
            ids.add(((Number) row.getPrimaryKeyValue()).longValue());
        }
        return ids;
    }
}
