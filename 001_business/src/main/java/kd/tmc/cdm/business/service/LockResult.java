/*
 * Holds the result of locking bills: the source bill, a success flag, and per-bill maps from bill
 * id to the occupation log id and to the earlier log's trade amount. Both maps start empty. The
 * diff-amount map has no setter, so callers fill it through its getter.
 */
package kd.tmc.cdm.business.service;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * 票据锁定结果：来源单据、是否成功、票据与占用日志的对应关系
 */
public class LockResult {

    /**
     * 来源单据ID，未处理任何票据时为0
     */
    private long sourceBillId;

    /**
     * 是否成功
     */
    private boolean success;

    /**
     * 票据ID与占用日志ID
     */
    private Map<Long, Long> billIdLogIdMap = new HashMap<>();

    /**
     * 票据ID与原占用日志的交易金额（新建日志为0）
     */
    private Map<Long, BigDecimal> billIdDiffAmountMap = new HashMap<>();

    public Long getSourceBillId() {
        return sourceBillId;
    }

    public void setSourceBillId(Long sourceBillId) {
        // A null id is stored as 0, so getSourceBillId never returns null.
        this.sourceBillId = sourceBillId == null ? 0L : sourceBillId;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public Map<Long, Long> getBillIdLogIdMap() {
        return billIdLogIdMap;
    }

    public void setBillIdLogIdMap(Map<Long, Long> billIdLogIdMap) {
        this.billIdLogIdMap = billIdLogIdMap;
    }

    public Map<Long, BigDecimal> getBillIdDiffAmountMap() {
        return billIdDiffAmountMap;
    }
}
