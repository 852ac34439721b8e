// Replacement for the treasury base library's kd.tmc.fbp.common.helper.TmcBotpHelper: the bills pushed from a
// source bill, read from the BOTP links kept in the store as bills of botp_billtracker (sentity / sbillid:
// the source entity and bill id, tentity / tbillid: the target entity and bill id), and links saved by the code.
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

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

    /** Links a target bill to its source bill (a BOTP link kept as a bill of botp_billtracker), once. */
    public static void saveRelation(DynamicObject sourceBill, DynamicObject targetBill) {
        String sourceEntity = sourceBill.getDataEntityType().getName();
        String targetEntity = targetBill.getDataEntityType().getName();
        if (QueryServiceHelper.exists("botp_billtracker", new QFilter[]{new QFilter("sentity", "=", sourceEntity),
            new QFilter("sbillid", "=", sourceBill.getPkValue()), new QFilter("tentity", "=", targetEntity),
            new QFilter("tbillid", "=", targetBill.getPkValue())})) {
            return;
        }
        DynamicObject link = new DynamicObject(new DynamicObjectType("botp_billtracker"));
        link.set("sentity", sourceEntity);
        link.set("sbillid", sourceBill.getPkValue());
        link.set("tentity", targetEntity);
        link.set("tbillid", targetBill.getPkValue());
        SaveServiceHelper.save(new DynamicObject[]{link});
    }

    /**
     * Shows the bills tracked down from a bill: the list of the first entity's bills with the ids given (nothing,
     * with a tip, when there are none).
     */
    public static void showTrackParameter(List<kd.bos.dataentity.Tuple<String, List<Long>>> targets, kd.bos.form.IFormView view) {
        if (targets == null || targets.isEmpty() || targets.get(0).item2 == null || targets.get(0).item2.isEmpty()) {
            view.showTipNotification(kd.bos.dataentity.resource.ResManager.loadKDString("没有联查数据。", "TmcBotpHelper_0", "tmc-fbp-common"));
            return;
        }
        kd.bos.list.ListShowParameter list = new kd.bos.list.ListShowParameter();
        list.setFormId("bos_list");
        list.setBillFormId(targets.get(0).item1);
        list.getOpenStyle().setShowType(kd.bos.form.ShowType.MainNewTabPage);
        list.getListFilterParameter().getQFilters().add(new QFilter("id", "in", targets.get(0).item2));
        view.showForm(list);
    }

    /** The first existing bill of targetEntity linked from the source bill, or null. */
    public static DynamicObject getTargetBill(String sourceEntity, Object sourceBillId, String targetEntity) {
        Long[] ids = getTargetBillIds(sourceEntity, sourceBillId, targetEntity);
        return ids.length == 0 ? null : BusinessDataServiceHelper.loadSingle(ids[0], targetEntity);
    }
}
