/*
 * Groups one source bill's lock request: header fields naming the source bill, its business
 * number, trade, trade status and operation type, plus a list of per-draft lines
 * (DraftAmountLockSubInfo) that each carry a draft id and amount. The list starts empty, so a new
 * instance can be filled by adding to getLockSubInfoList() without setting it first.
 */
package kd.tmc.cdm.business.service;

import java.util.ArrayList;
import java.util.List;

public class DraftAmountLockNewInfo {

    private String sourceBillType;

    private String bizBillNo;

    private Long sourceBillId;

    private String billTradeStatus;

    private String billTrade;

    private String operateType;

    List<DraftAmountLockSubInfo> lockSubInfoList = new ArrayList<>();

    public String getSourceBillType() {
        return sourceBillType;
    }

    public void setSourceBillType(String sourceBillType) {
        this.sourceBillType = sourceBillType;
    }

    public String getBizBillNo() {
        return bizBillNo;
    }

    public void setBizBillNo(String bizBillNo) {
        this.bizBillNo = bizBillNo;
    }

    public Long getSourceBillId() {
        return sourceBillId;
    }

    public void setSourceBillId(Long sourceBillId) {
        this.sourceBillId = sourceBillId;
    }

    public String getBillTradeStatus() {
        return billTradeStatus;
    }

    public void setBillTradeStatus(String billTradeStatus) {
        this.billTradeStatus = billTradeStatus;
    }

    public String getBillTrade() {
        return billTrade;
    }

    public void setBillTrade(String billTrade) {
        this.billTrade = billTrade;
    }

    public String getOperateType() {
        return operateType;
    }

    public void setOperateType(String operateType) {
        this.operateType = operateType;
    }

    public List<DraftAmountLockSubInfo> getLockSubInfoList() {
        return lockSubInfoList;
    }

    /**
     * Replaces the list reference as given; passing null makes getLockSubInfoList return null
     * afterwards.
     */
    public void setLockSubInfoList(List<DraftAmountLockSubInfo> lockSubInfoList) {
        this.lockSubInfoList = lockSubInfoList;
    }
}
