/*
 * Carries the data for locking an amount on one draft bill: the source bill type, id and linked
 * business bill number, the draft and its log id, the amount to lock, the trade, trade status and
 * operation type, plus two flags. Every field is set and read through plain accessors with no
 * validation, so each object field stays null until set, while the two boolean flags start as
 * false.
 */
package kd.tmc.cdm.business.service;

import java.math.BigDecimal;

/**
 * 票据锁定元数据
 */
public class DraftAmountLockInfo {

    /**
     * 来源单据类型
     */
    private String sourceBillType;

    /**
     * 关联业务单据编号
     */
    private String bizBillNo;

    /**
     * 来源单据ID
     */
    private Long sourceBillId;

    /**
     * 汇票ID
     */
    private Long billId;

    /**
     * 锁定金额
     */
    private BigDecimal dealAmount;

    /**
     * 汇票日志ID
     */
    private Long billLogId;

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
    
    
    /**
     * 是否重新生成
     */
    private boolean isReGenerate;
    
    /**
     * 是否历史数据
     */
    private boolean isHistoryData;

    public String getBizBillNo() {
        return bizBillNo;
    }

    public void setBizBillNo(String bizBillNo) {
        this.bizBillNo = bizBillNo;
    }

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

	/**
	 * The getter is named getIsReGenerate while the setter is setReGenerate; callers must use
	 * these exact names, and JavaBeans introspection sees them as two different properties.
	 */
	public boolean getIsReGenerate() {
		return isReGenerate;
	}

	public void setReGenerate(boolean isReGenerate) {
		this.isReGenerate = isReGenerate;
	}

	/**
	 * Unlike the regenerate flag, the history flag uses the standard is/set accessor pair.
	 */
	public boolean isHistoryData() {
		return isHistoryData;
	}

	public void setHistoryData(boolean isHistoryData) {
		this.isHistoryData = isHistoryData;
	}

}
