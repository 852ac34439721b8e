/*
 * Writes a status change from a draft back to a cashier payment bill. It loads the bill, sets
 * billstatus and saves it, and does nothing when the id is blank or the bill is not found.
 */
package kd.tmc.cdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 票据回写出纳付款单（cas_paybill）
 */
public class CasWriteBackHelper {

    /**
     * 把付款单的单据状态改为给定状态（如票据开具中、已审核），付款单不存在时不处理
     *
     * @param payBillId 付款单id
     * @param status    付款单状态
     */
    public static void writePayStatus(String payBillId, String status) {
        if (payBillId == null || payBillId.trim().isEmpty()) {
            return;
        }
        // The id arrives as text and is trimmed before parsing, so non-numeric text throws
        // NumberFormatException.
        DynamicObject payBill = BusinessDataServiceHelper.loadSingle(Long.valueOf(payBillId.trim()), "cas_paybill");
        if (payBill == null) {
            return;
        }
        payBill.set("billstatus", status);
        SaveServiceHelper.save(new DynamicObject[]{payBill});
    }
}
