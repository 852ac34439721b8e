// Replacement for the treasury base library's kd.tmc.fbp.webapi.ebentity.biz.draftbill.query.ReciteInfo: one row of a draft's endorsement chain (who passed the draft to whom, with which business code).
// A plain message bean, sent and read as JSON; every value is text as in the bank's messages.
package kd.tmc.fbp.webapi.ebentity.biz.draftbill.query;

public class ReciteInfo {
    private String accountNo;
    private String acountBankCnaps;
    private String amount;
    private String businessCode;
    private String clearDate;
    private String contractNo;
    private String currency;
    private String dealNo;
    private String defaultFPCode;
    private String detailSeq;
    private String disRedAmount;
    private String disRedRate;
    private String discountAmount;
    private String discountRate;
    private String discountType;
    private String initiatorAcNo;
    private String initiatorBankCnaps;
    private String initiatorName;
    private String initiatorORG;
    private String invoiceNo;
    private String noteNo;
    private String olclearingFlag;
    private String opponentBankCnaps;
    private String opponentCL;
    private String opponentDueDate;
    private String opponentLORG;
    private String opponentName;
    private String opponentORG;
    private String paymentAccept;
    private String paymentOrder;
    private String pre4PayDate;
    private String redemptionSDate;
    private String remark;
    private String replyCode;
    private String resv1;
    private String signDate;
    private String subType;
    private String trackDate;
    private String trackType;
    private String transferFlag;

    public String getAccountNo() {
        return accountNo;
    }

    public void setAccountNo(String accountNo) {
        this.accountNo = accountNo;
    }

    public String getAcountBankCnaps() {
        return acountBankCnaps;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getBusinessCode() {
        return businessCode;
    }

    public void setBusinessCode(String businessCode) {
        this.businessCode = businessCode;
    }

    public String getClearDate() {
        return clearDate;
    }

    public String getContractNo() {
        return contractNo;
    }

    public void setContractNo(String contractNo) {
        this.contractNo = contractNo;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getDealNo() {
        return dealNo;
    }

    public String getDefaultFPCode() {
        return defaultFPCode;
    }

    public String getDetailSeq() {
        return detailSeq;
    }

    public void setDetailSeq(String detailSeq) {
        this.detailSeq = detailSeq;
    }

    public String getDisRedAmount() {
        return disRedAmount;
    }

    public String getDisRedRate() {
        return disRedRate;
    }

    public String getDiscountAmount() {
        return discountAmount;
    }

    public void setDiscountAmount(String discountAmount) {
        this.discountAmount = discountAmount;
    }

    public String getDiscountRate() {
        return discountRate;
    }

    public void setDiscountRate(String discountRate) {
        this.discountRate = discountRate;
    }

    public String getDiscountType() {
        return discountType;
    }

    public void setDiscountType(String discountType) {
        this.discountType = discountType;
    }

    public String getInitiatorAcNo() {
        return initiatorAcNo;
    }

    public void setInitiatorAcNo(String initiatorAcNo) {
        this.initiatorAcNo = initiatorAcNo;
    }

    public String getInitiatorBankCnaps() {
        return initiatorBankCnaps;
    }

    public void setInitiatorBankCnaps(String initiatorBankCnaps) {
        this.initiatorBankCnaps = initiatorBankCnaps;
    }

    public String getInitiatorName() {
        return initiatorName;
    }

    public void setInitiatorName(String initiatorName) {
        this.initiatorName = initiatorName;
    }

    public String getInitiatorORG() {
        return initiatorORG;
    }

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public String getNoteNo() {
        return noteNo;
    }

    public void setNoteNo(String noteNo) {
        this.noteNo = noteNo;
    }

    public String getOlclearingFlag() {
        return olclearingFlag;
    }

    public String getOpponentBankCnaps() {
        return opponentBankCnaps;
    }

    public void setOpponentBankCnaps(String opponentBankCnaps) {
        this.opponentBankCnaps = opponentBankCnaps;
    }

    public String getOpponentCL() {
        return opponentCL;
    }

    public String getOpponentDueDate() {
        return opponentDueDate;
    }

    public String getOpponentLORG() {
        return opponentLORG;
    }

    public String getOpponentName() {
        return opponentName;
    }

    public void setOpponentName(String opponentName) {
        this.opponentName = opponentName;
    }

    public String getOpponentORG() {
        return opponentORG;
    }

    public String getPaymentAccept() {
        return paymentAccept;
    }

    public String getPaymentOrder() {
        return paymentOrder;
    }

    public String getPre4PayDate() {
        return pre4PayDate;
    }

    public void setPre4PayDate(String pre4PayDate) {
        this.pre4PayDate = pre4PayDate;
    }

    public String getRedemptionSDate() {
        return redemptionSDate;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getReplyCode() {
        return replyCode;
    }

    public String getResv1() {
        return resv1;
    }

    public void setResv1(String resv1) {
        this.resv1 = resv1;
    }

    public String getSignDate() {
        return signDate;
    }

    public void setSignDate(String signDate) {
        this.signDate = signDate;
    }

    public String getSubType() {
        return subType;
    }

    public String getTrackDate() {
        return trackDate;
    }

    public String getTrackType() {
        return trackType;
    }

    public String getTransferFlag() {
        return transferFlag;
    }

    public void setTransferFlag(String transferFlag) {
        this.transferFlag = transferFlag;
    }
}
