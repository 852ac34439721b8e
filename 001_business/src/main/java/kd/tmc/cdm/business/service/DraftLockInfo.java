/*
 * Describes a lock or release of drafts between a source bill and a target bill: the two bill
 * types and ids, the linked business bill number, an on-way flag, the trade, trade status and
 * operation type, and the drafts involved. Drafts are carried as DraftAmountLockSubInfo lines in
 * lockSubInfoList, while the two deprecated lists hold bare draft ids. All three lists start
 * empty, while every scalar field, including the Boolean on-way flag, is null until set.
 */
package kd.tmc.cdm.business.service;

import java.util.ArrayList;
import java.util.List;

/**
 * 票据锁定元数据
 */
public class DraftLockInfo {

    /**
     * 来源单据类型
     */
    private String sourceBillType;

    /**
     * 来源单据ID
     */
    private Long sourceBillId;

    /**
     * 目标单据类型
     */
    private String targetBillType;

    /**
     * 目标单据ID
     */
    private Long targetBillId;

    /**
     * 在途数据
     */
    private Boolean isOnwayData;

    /**
     * 关联业务单据编号
     */
    private String bizBillNo;

    /**
     * 待锁票据表体信息
     */
    private List<DraftAmountLockSubInfo> lockSubInfoList = new ArrayList<>();

    /**
     * 待锁票据id集合
     */
    @Deprecated
    private List<Long> lockBillIdList = new ArrayList<>();

    /**
     * 待释放票据id集合
     */
    @Deprecated
    private List<Long> releaseBillIdList = new ArrayList<>();

    /**
     * 票据事项状态
     */
    private String billTradeStatus;

    /**
     * 票据事项
     */
    private String billTrade;
    /**
     * 操作类型
     */
    private String operateType;

    public String getSourceBillType() {
        return sourceBillType;
    }

    public void setSourceBillType(String sourceBillType) {
        this.sourceBillType = sourceBillType;
    }

    public Long getSourceBillId() {
        return sourceBillId;
    }

    public void setSourceBillId(Long sourceBillId) {
        this.sourceBillId = sourceBillId;
    }

    public String getTargetBillType() {
        return targetBillType;
    }

    public void setTargetBillType(String targetBillType) {
        this.targetBillType = targetBillType;
    }

    public Long getTargetBillId() {
        return targetBillId;
    }

    public void setTargetBillId(Long targetBillId) {
        this.targetBillId = targetBillId;
    }

    /**
     * Deprecated id-only list of drafts to lock; it holds no amounts, which only the
     * lockSubInfoList lines carry.
     */
    @Deprecated
    public List<Long> getLockBillIdList() {
        return lockBillIdList;
    }

    @Deprecated
    public void setLockBillIdList(List<Long> lockBillIdList) {
        this.lockBillIdList = lockBillIdList;
    }

    @Deprecated
    public List<Long> getReleaseBillIdList() {
        return releaseBillIdList;
    }

    @Deprecated
    public void setReleaseBillIdList(List<Long> releaseBillIdList) {
        this.releaseBillIdList = releaseBillIdList;
    }

    /**
     * Returns the live list, so adding to it changes this object; setLockSubInfoList swaps the
     * reference as given, null included.
     */
    public List<DraftAmountLockSubInfo> getLockSubInfoList() {
        return lockSubInfoList;
    }

    public void setLockSubInfoList(List<DraftAmountLockSubInfo> lockSubInfoList) {
        this.lockSubInfoList = lockSubInfoList;
    }

    /**
     * Returns the wrapper Boolean, which is null when setOnwayData was never called, so unboxing
     * it directly in a condition would throw NullPointerException.
     */
    public Boolean getOnwayData() {
        return isOnwayData;
    }

    public void setOnwayData(Boolean onwayData) {
        isOnwayData = onwayData;
    }

    public String getBizBillNo() {
        return bizBillNo;
    }

    public void setBizBillNo(String bizBillNo) {
        this.bizBillNo = bizBillNo;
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
}
