/*
 * Copies a confirmed trade bill's number, trade status and finish date back onto the allocation
 * detail entry it came from. The wrapped trade bill supplies the allocation id (sourcebillid) and
 * the entry id (allocbillentryid). sync loads that allocation, searches its entries for the id,
 * and saves the whole allocation once the first match is updated. A missing allocation or entry is
 * logged and reported as false, with nothing saved.
 */
package kd.tmc.cdm.business.pool.sync;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 票据调度单同步：调度推出的业务处理单（来源 cdm_draftallocation，分录 allocbillentryid）确认完成后，
 * 把业务处理单的编号、交易状态和完成日期写回调度单对应的明细行
 */
public class TradeBillSyncTransBillService {

    private static final Log logger = LogFactory.getLog(TradeBillSyncTransBillService.class);

    private final DynamicObject tradeBill;

    public TradeBillSyncTransBillService(DynamicObject tradeBill) {
        this.tradeBill = tradeBill;
    }

    /**
     * @return 调度单及其明细行存在并已写回时为true
     */
    public boolean sync() {
        long allocationId = tradeBill.getLong("sourcebillid");
        long entryId = tradeBill.getLong("allocbillentryid");
        // A source id of 0 skips the lookup and is treated the same as an allocation that was not
        // found.
        DynamicObject allocation = allocationId == 0L ? null : BusinessDataServiceHelper.loadSingle(allocationId, "cdm_draftallocation");
        if (allocation == null) {
            logger.info("draft allocation " + allocationId + " of trade bill " + tradeBill.getPkValue() + " not found");
            return false;
        }
        for (DynamicObject entry : allocation.getDynamicObjectCollection("entryentity")) {
            // The search is linear over entryentity. Only the first entry whose id matches is
            // updated, and the method returns right after the save.
            if (entry.getLong("id") == entryId) {
                entry.set("e_tradebillid", tradeBill.getPkValue());
                entry.set("e_tradebillno", tradeBill.getString("billno"));
                entry.set("e_tradestatus", tradeBill.getString("draftbilltranstatus"));
                entry.set("e_bizfinishdate", tradeBill.getDate("bizfinishdate"));
                // The entire allocation object is saved, not just the changed entry.
                SaveServiceHelper.save(new DynamicObject[]{allocation});
                return true;
            }
        }
        logger.info("entry " + entryId + " of draft allocation " + allocationId + " not found");
        return false;
    }
}
