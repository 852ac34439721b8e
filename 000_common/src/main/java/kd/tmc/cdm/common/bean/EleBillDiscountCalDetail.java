/*
 * Carries one draft's discount trial data, from draft number, amount, type, currency and dates
 * through payment type, sub-ticket range, interest days, rate and receiving bank code to the
 * interest result. The same type fills both the request body's details and the result's details.
 * Every field is a String, so parsing amounts, rates and yyyyMMdd dates is left to whoever writes
 * or reads them.
 */
package kd.tmc.cdm.common.bean;

/**
 * 电票贴现试算明细：请求的票据要素与银行返回的贴现利息，金额、利率、日期均为报文文本
 */
public class EleBillDiscountCalDetail {
    /** 票据号 */
    private String noteNo;
    /** 贴现金额 */
    private String amount;
    /** 票据类型 */
    private String draftType;
    /** 币种编码 */
    private String currency;
    /** 出票日 yyyyMMdd */
    private String issueDate;
    /** 到期日 yyyyMMdd */
    private String dueDate;
    /** 实付金额 */
    private String discountAmount;
    /** 付息方式：1预扣息 2贴现后付息 3协议付息 */
    private String payRateType;
    /** 协议付息比例 */
    private String increaseRate;
    /** 子票区间起 */
    private String startNo;
    /** 子票区间止 */
    private String endNo;
    /** 调整天数 */
    private String intDaysAdjust;
    /** 计息天数 */
    private String intDays;
    /** 贴现利率（年，%） */
    private String discountRate;
    /** 贴入行行号 */
    private String payeeCnapsCode;
    /** 贴现利息 */
    private String recInt;

    public String getNoteNo() {
        return noteNo;
    }

    public void setNoteNo(String noteNo) {
        this.noteNo = noteNo;
    }

    /**
     * Kept as text exactly as given; no rounding or scale is applied here, so any fixed format
     * must be applied before the value is set.
     */
    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getDraftType() {
        return draftType;
    }

    public void setDraftType(String draftType) {
        this.draftType = draftType;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getIssueDate() {
        return issueDate;
    }

    public void setIssueDate(String issueDate) {
        this.issueDate = issueDate;
    }

    public String getDueDate() {
        return dueDate;
    }

    public void setDueDate(String dueDate) {
        this.dueDate = dueDate;
    }

    public String getDiscountAmount() {
        return discountAmount;
    }

    public void setDiscountAmount(String discountAmount) {
        this.discountAmount = discountAmount;
    }

    /**
     * Meant to hold one of the codes 1, 2 or 3 listed on the field, but nothing here checks it, so
     * any other text is stored as is.
     */
    public String getPayRateType() {
        return payRateType;
    }

    public void setPayRateType(String payRateType) {
        this.payRateType = payRateType;
    }

    /**
     * Agreed interest-sharing ratio, read together with payRateType code 3; the setter stores it
     * whatever payment type is set.
     */
    public String getIncreaseRate() {
        return increaseRate;
    }

    public void setIncreaseRate(String increaseRate) {
        this.increaseRate = increaseRate;
    }

    /**
     * startNo and endNo bound the sub-ticket range that the new-generation interface (type 0)
     * uses; both are plain text, and nothing checks that the start is not after the end.
     */
    public String getStartNo() {
        return startNo;
    }

    public void setStartNo(String startNo) {
        this.startNo = startNo;
    }

    public String getEndNo() {
        return endNo;
    }

    public void setEndNo(String endNo) {
        this.endNo = endNo;
    }

    public String getIntDaysAdjust() {
        return intDaysAdjust;
    }

    public void setIntDaysAdjust(String intDaysAdjust) {
        this.intDaysAdjust = intDaysAdjust;
    }

    /**
     * intDays and intDaysAdjust are separate fields; this class never adds the adjustment into the
     * interest days.
     */
    public String getIntDays() {
        return intDays;
    }

    public void setIntDays(String intDays) {
        this.intDays = intDays;
    }

    public String getDiscountRate() {
        return discountRate;
    }

    public void setDiscountRate(String discountRate) {
        this.discountRate = discountRate;
    }

    public String getPayeeCnapsCode() {
        return payeeCnapsCode;
    }

    public void setPayeeCnapsCode(String payeeCnapsCode) {
        this.payeeCnapsCode = payeeCnapsCode;
    }

    /**
     * Stays null until a response value is copied in, so a request-side detail normally carries no
     * interest.
     */
    public String getRecInt() {
        return recInt;
    }

    public void setRecInt(String recInt) {
        this.recInt = recInt;
    }
}
