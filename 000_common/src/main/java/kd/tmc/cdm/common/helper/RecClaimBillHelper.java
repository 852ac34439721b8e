/*
 * Clears claim notice numbers from receivable drafts when notice claims are cancelled. Drafts are
 * found either by their own id or by the id of their source electronic draft. A draft is cleared
 * only when its current number is in the matching set. All changes are saved in one batch, and the
 * electronic drafts themselves are cleared through ElectRecClaimRuleHelper.
 */
package kd.tmc.cdm.common.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 应收票据的收款认领通知单号（claimnoticebillno）反写
 */
public class RecClaimBillHelper {

    /**
     * 取消通知认领后清除认领通知单号
     *
     * @param recBillIds     通知单来源为应收票据时的应收票据id
     * @param eleSignIds     通知单来源为待签收电票时的电票id（其应收票据的来源单据id）
     * @param recBillNoticeNos 应收票据上要清除的通知单号
     * @param eleNoticeNos     电票生成的应收票据上要清除的通知单号
     */
    public static void cancelWriteClaimNo(Object[] recBillIds, Object[] eleSignIds, Set<String> recBillNoticeNos, Set<String> eleNoticeNos) {
        List<DynamicObject> changed = new ArrayList<>();
        // Both id arrays must be non-null; an empty array skips its branch.
        if (recBillIds.length > 0) {
            clear(new QFilter("id", "in", recBillIds), recBillNoticeNos, changed);
        }
        if (eleSignIds.length > 0) {
            clear(new QFilter("sourcebillid", "in", eleSignIds), eleNoticeNos, changed);
            // Clears the notice reference on the source electronic drafts themselves; that call
            // saves on its own, apart from the batch below.
            ElectRecClaimRuleHelper.cancelWriteClaimNo(eleSignIds);
        }
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
    }

    private static void clear(QFilter filter, Set<String> noticeNos, List<DynamicObject> changed) {
        for (DynamicObject bill : BusinessDataServiceHelper.load("cdm_receivablebill", "id,claimnoticebillno", new QFilter[]{filter})) {
            // Drafts holding a different notice number are left unchanged and are not saved.
            if (noticeNos.contains(bill.getString("claimnoticebillno"))) {
                bill.set("claimnoticebillno", null);
                changed.add(bill);
            }
        }
    }
}
