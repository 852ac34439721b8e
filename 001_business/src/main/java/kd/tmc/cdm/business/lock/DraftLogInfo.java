/*
 * Mutable holder for one log record that ties an id to a source bill type and id, an amount, and a
 * log given both as an id and as a loaded DynamicObject; it only stores and returns values, with
 * no checks.
 */
package kd.tmc.cdm.business.lock;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

public class DraftLogInfo {
    /** 提票id */
    private Long draftId;
    /** 来源单据类型 */
    private String sourceType;
    /** 来源单据id */
    private Long sourceId;
    /** 日志id */
    private Long billLog;
    /** 处理金额 */
    private BigDecimal dealAmount;
    /** 日志动态对象 */
    private DynamicObject billLogDy;

    /**
     * The id fields are boxed Long, so each getter returns null until its setter has been called,
     * not 0.
     */
    public Long getDraftId() {
        return draftId;
    }

    public void setDraftId(Long draftId) {
        this.draftId = draftId;
    }

    public String getSourceType() {
        return sourceType;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public Long getSourceId() {
        return sourceId;
    }

    public void setSourceId(Long sourceId) {
        this.sourceId = sourceId;
    }

    public Long getBillLog() {
        return billLog;
    }

    public void setBillLog(Long billLog) {
        this.billLog = billLog;
    }

    public BigDecimal getDealAmount() {
        return dealAmount;
    }

    public void setDealAmount(BigDecimal dealAmount) {
        this.dealAmount = dealAmount;
    }

    /**
     * The log entity and the billLog id are set separately, and nothing here keeps the id equal to
     * the entity's own id.
     */
    public DynamicObject getBillLogDy() {
        return billLogDy;
    }

    public void setBillLogDy(DynamicObject billLogDy) {
        this.billLogDy = billLogDy;
    }
}
