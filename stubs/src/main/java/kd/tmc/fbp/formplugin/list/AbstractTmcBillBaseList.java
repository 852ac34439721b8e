// Replacement for the treasury base library's kd.tmc.fbp.formplugin.list.AbstractTmcBillBaseList: the base of
// the treasury's bill list plug-ins.
package kd.tmc.fbp.formplugin.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.list.plugin.AbstractListPlugin;

public class AbstractTmcBillBaseList extends AbstractListPlugin {

    /** The values of the list's filter panel. */
    public kd.bos.entity.filter.ControlFilters getControlFilters() {
        return ((kd.bos.mvc.list.ListView) getView()).getControlFilters();
    }

    /** The list's filters a plug-in kept in the page cache ("qfilters": the JSON list of QFilter.toSerializedString). */
    public List<kd.bos.orm.query.QFilter> getQFilterFromPagCache() {
        List<kd.bos.orm.query.QFilter> filters = new ArrayList<>();
        String cached = getPageCache().get("qfilters");
        if (cached != null) {
            for (Object text : com.alibaba.fastjson.JSON.parseArray(cached)) {
                filters.add(kd.bos.orm.query.QFilter.fromSerializedString(text.toString()));
            }
        }
        return filters;
    }

    /** The ids of the selected rows. */
    public List<Long> getSelectedIdList() {
        List<Long> ids = new ArrayList<>();
        for (ListSelectedRow row : getSelectedRows()) {
            ids.add(((Number) row.getPrimaryKeyValue()).longValue());
        }
        return ids;
    }
}
