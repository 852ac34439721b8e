/*
 * Recomputes a transfer bill's header from its detail entries. The transaction status comes from
 * the success and fail counts over all entries, and the execute time comes only from the entries
 * run this time. fillHeader writes both values onto the bill without saving it.
 */
package kd.tmc.cdm.business.opservice.allocation.scheduling;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;
import kd.tmc.cdm.common.enums.TransBillOpStatusEnum;

/**
 * 调度单表头汇总：按明细分录的操作状态计算调度单的交易状态（全部成功/部分成功/失败/待处理）和最近执行时间
 */
public class CalculationHeadService {

    /**
     * @param transferBill 调度单
     * @param entryIdList  本次执行的明细分录id
     */
    public static void fillHeader(DynamicObject transferBill, List<Long> entryIdList) {
        DynamicObjectCollection entries = transferBill.getDynamicObjectCollection("entryentity");
        int successCount = 0;
        int failCount = 0;
        Date executeTime = null;
        // Every entry counts toward the status, not only those in entryIdList.
        for (DynamicObject entry : entries) {
            String opStatus = entry.getString("e_transoptionstatus");
            if (TransBillOpStatusEnum.SUCCESS.getValue().equals(opStatus)) {
                successCount++;
            } else if (TransBillOpStatusEnum.FAIL.getValue().equals(opStatus)) {
                failCount++;
            }
            Date entryTime = entry.getDate("e_executetime");
            // Takes the latest execute time among this run's entries and skips entries without a
            // time.
            if (entryIdList.contains(entry.getLong("id")) && entryTime != null && (executeTime == null || entryTime.after(executeTime))) {
                executeTime = entryTime;
            }
        }
        transferBill.set("draftbilltranstatus", tranStatus(entries.size(), successCount, failCount).getValue());
        // If no entry of this run has a time, the header keeps its previous execute time.
        if (executeTime != null) {
            transferBill.set("executetime", executeTime);
        }
    }

    private static DraftTranStatusEnum tranStatus(int count, int successCount, int failCount) {
        // With 3 entries: 3 successes give SUCCESS, 1 success and 2 fails give PORSUCCESS, and 0
        // successes with 1 fail give FAILING. No entries at all give PENDING.
        if (count > 0 && successCount == count) {
            return DraftTranStatusEnum.SUCCESS;
        }
        if (successCount > 0) {
            return DraftTranStatusEnum.PORSUCCESS;
        }
        if (failCount > 0) {
            return DraftTranStatusEnum.FAILING;
        }
        return DraftTranStatusEnum.PENDING;
    }
}
