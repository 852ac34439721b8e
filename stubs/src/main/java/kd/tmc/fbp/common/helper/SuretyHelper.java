// Replacement for the treasury base library's kd.tmc.fbp.common.helper.SuretyHelper and the surety product
// behind it, on the store. A surety notice (fbd_suretybill) names the debts it secures in its entry rows
// (entry: debtbillid, debttype = the debt bill's entity, debtbillno).
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class SuretyHelper {
    private static final String SURETY = "fbd_suretybill";

    /**
     * Cancels the links between the bills and the surety notices that secure them: every entry row naming
     * one of the bills as its debt (by id, or by entity and bill number) is removed from its notice.
     */
    public static void cancelSuretiesLink(DynamicObject[] bills) {
        if (bills == null || bills.length == 0) {
            return;
        }
        Set<Long> ids = new HashSet<>();
        Set<String> numbers = new HashSet<>();
        for (DynamicObject bill : bills) {
            ids.add(bill.getLong("id"));
            if (!bill.getString("billno").isEmpty()) {
                numbers.add(bill.getDataEntityType().getName() + "#" + bill.getString("billno"));
            }
        }
        QFilter filter = new QFilter("entry.debtbillid", "in", ids);
        if (!numbers.isEmpty()) {
            List<String> billNos = new ArrayList<>();
            for (String n : numbers) {
                billNos.add(n.substring(n.indexOf('#') + 1));
            }
            filter.or(new QFilter("entry.debtbillno", "in", billNos));
        }
        List<DynamicObject> changed = new ArrayList<>();
        for (DynamicObject notice : BusinessDataServiceHelper.load(SURETY, "id,entry", new QFilter[]{filter})) {
            boolean removed = false;
            for (Iterator<DynamicObject> rows = notice.getDynamicObjectCollection("entry").iterator(); rows.hasNext(); ) {
                DynamicObject row = rows.next();
                boolean byId = ids.contains(row.getLong("debtbillid"));
                boolean byNumber = numbers.contains(row.getString("debttype") + "#" + row.getString("debtbillno"));
                if (byId || byNumber) {
                    rows.remove();
                    removed = true;
                }
            }
            if (removed) {
                changed.add(notice);
            }
        }
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
    }
}
