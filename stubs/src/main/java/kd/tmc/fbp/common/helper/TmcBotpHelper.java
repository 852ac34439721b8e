// Replacement for the treasury base library's kd.tmc.fbp.common.helper.TmcBotpHelper: the bills pushed from a
// source bill, read from the BOTP links kept in the store as bills of botp_billtracker (sentity / sbillid:
// the source entity and bill id, tentity / tbillid: the target entity and bill id).
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class TmcBotpHelper {

    /** The ids of the bills of targetEntity linked from the source bill, in the order the links were made. */
    public static Long[] getTargetBillIds(String sourceEntity, Object sourceBillId, String targetEntity) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject link : QueryServiceHelper.query("botp_billtracker", "tbillid", new QFilter[]{
            new QFilter("sentity", "=", sourceEntity), new QFilter("sbillid", "=", sourceBillId), new QFilter("tentity", "=", targetEntity)})) {
            Long id = link.getLong("tbillid");
            if (!ids.contains(id) && QueryServiceHelper.exists(targetEntity, id)) {
                ids.add(id);
            }
        }
        return ids.toArray(new Long[0]);
    }

    /** The first existing bill of targetEntity linked from the source bill, or null. */
    public static DynamicObject getTargetBill(String sourceEntity, Object sourceBillId, String targetEntity) {
        Long[] ids = getTargetBillIds(sourceEntity, sourceBillId, targetEntity);
        return ids.length == 0 ? null : BusinessDataServiceHelper.loadSingle(ids[0], targetEntity);
    }
}
