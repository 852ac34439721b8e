/*
 * One line of a lock request: a draft bill id, the amount to lock on it, the draft log id, a
 * regenerate flag, and the trade, trade status and operation type for that draft. Instances are
 * held in the lockSubInfoList of DraftAmountLockNewInfo and DraftLockInfo.
 */
package kd.tmc.cdm.business.service;

import java.math.BigDecimal;

public class DraftAmountLockSubInfo {
    private Long billId;

    private BigDecimal dealAmount;

    private Long billLogId;

    /**
     * Primitive flag, so it reads false until setReGenerate(true) is called; here the accessor
     * pair is isReGenerate and setReGenerate.
     */
    private boolean isReGenerate;

    private String billTradeStatus;

    private String billTrade;

    private String operateType;

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public BigDecimal getDealAmount() {
        return dealAmount;
    }

    public void setDealAmount(BigDecimal dealAmount) {
        this.dealAmount = dealAmount;
    }

    public Long getBillLogId() {
        return billLogId;
    }

    public void setBillLogId(Long billLogId) {
        this.billLogId = billLogId;
    }

    public boolean isReGenerate() {
        return isReGenerate;
    }

    public void setReGenerate(boolean reGenerate) {
        isReGenerate = reGenerate;
    }

    public String getOperateType() {
        return operateType;
    }

    public void setOperateType(String operateType) {
        this.operateType = operateType;
    }

    public String getBillTrade() {
        return billTrade;
    }

    public void setBillTrade(String billTrade) {
        this.billTrade = billTrade;
    }

    public String getBillTradeStatus() {
        return billTradeStatus;
    }

    public void setBillTradeStatus(String billTradeStatus) {
        this.billTradeStatus = billTradeStatus;
    }
}
