// Replacement for the treasury base library's kd.tmc.fbp.webapi.ebentity.biz.draftbill.op.DraftRecBillNoteDetail: one draft of a receivable-side operation and the bank's answer for it.
// A plain message bean, sent and read as JSON; every value is text as in the bank's messages.
// The fields it shares with DraftPayBillNoteDetail are in DraftNoteDetailBase.
package kd.tmc.fbp.webapi.ebentity.biz.draftbill.op;

public class DraftRecBillNoteDetail extends DraftNoteDetailBase {
    private String addDate;
    private String operationCode;
    private String oppAmount;
    private String acceptorBankAddr;
    private String acceptorCity;
    private String acceptorCnapsCode;
    private String acceptorCountry;
    private String acceptorProvince;
    private String clearType;
    private String disCountRate;
    private String discountAccName;
    private String discountAccNo;
    private String discountAmount;
    private String discountRate;
    private String discountType;
    private String increaseRate;
    private String interest;
    private String invcAmt;
    private String invcChkNo;
    private String invcCode;
    private String invcDate;
    private String invcNo;
    private String invcType;
    private String issueDate;
    private String oppAccName;
    private String oppAccNo;
    private String oppBankAddr;
    private String oppBankName;
    private String oppCity;
    private String oppCnapsCode;
    private String oppCountry;
    private String oppProvince;
    private String otherInfo;
    private String registerAcno;
    private String registerBankName;
    private String registerName;
    private String settleWay;

    public String getAddDate() {
        return addDate;
    }

    public void setAddDate(String addDate) {
        this.addDate = addDate;
    }

    public String getOperationCode() {
        return operationCode;
    }

    public void setOperationCode(String operationCode) {
        this.operationCode = operationCode;
    }

    public String getOppAmount() {
        return oppAmount;
    }

    public void setOppAmount(String oppAmount) {
        this.oppAmount = oppAmount;
    }

    public void setAcceptorBankAddr(String acceptorBankAddr) {
        this.acceptorBankAddr = acceptorBankAddr;
    }

    public void setAcceptorCity(String acceptorCity) {
        this.acceptorCity = acceptorCity;
    }

    public String getAcceptorCnapsCode() {
        return acceptorCnapsCode;
    }

    public void setAcceptorCnapsCode(String acceptorCnapsCode) {
        this.acceptorCnapsCode = acceptorCnapsCode;
    }

    public void setAcceptorCountry(String acceptorCountry) {
        this.acceptorCountry = acceptorCountry;
    }

    public void setAcceptorProvince(String acceptorProvince) {
        this.acceptorProvince = acceptorProvince;
    }

    public String getClearType() {
        return clearType;
    }

    public void setClearType(String clearType) {
        this.clearType = clearType;
    }

    public String getDisCountRate() {
        return disCountRate;
    }

    public void setDisCountRate(String disCountRate) {
        this.disCountRate = disCountRate;
    }

    public void setDiscountAccName(String discountAccName) {
        this.discountAccName = discountAccName;
    }

    public void setDiscountAccNo(String discountAccNo) {
        this.discountAccNo = discountAccNo;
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

    public String getIncreaseRate() {
        return increaseRate;
    }

    public void setIncreaseRate(String increaseRate) {
        this.increaseRate = increaseRate;
    }

    public String getInterest() {
        return interest;
    }

    public void setInterest(String interest) {
        this.interest = interest;
    }

    public void setInvcAmt(String invcAmt) {
        this.invcAmt = invcAmt;
    }

    public void setInvcChkNo(String invcChkNo) {
        this.invcChkNo = invcChkNo;
    }

    public void setInvcCode(String invcCode) {
        this.invcCode = invcCode;
    }

    public void setInvcDate(String invcDate) {
        this.invcDate = invcDate;
    }

    public void setInvcNo(String invcNo) {
        this.invcNo = invcNo;
    }

    public void setInvcType(String invcType) {
        this.invcType = invcType;
    }

    public String getIssueDate() {
        return issueDate;
    }

    public void setIssueDate(String issueDate) {
        this.issueDate = issueDate;
    }

    public String getOppAccName() {
        return oppAccName;
    }

    public void setOppAccName(String oppAccName) {
        this.oppAccName = oppAccName;
    }

    public String getOppAccNo() {
        return oppAccNo;
    }

    public void setOppAccNo(String oppAccNo) {
        this.oppAccNo = oppAccNo;
    }

    public void setOppBankAddr(String oppBankAddr) {
        this.oppBankAddr = oppBankAddr;
    }

    public void setOppBankName(String oppBankName) {
        this.oppBankName = oppBankName;
    }

    public void setOppCity(String oppCity) {
        this.oppCity = oppCity;
    }

    public String getOppCnapsCode() {
        return oppCnapsCode;
    }

    public void setOppCnapsCode(String oppCnapsCode) {
        this.oppCnapsCode = oppCnapsCode;
    }

    public void setOppCountry(String oppCountry) {
        this.oppCountry = oppCountry;
    }

    public void setOppProvince(String oppProvince) {
        this.oppProvince = oppProvince;
    }

    public String getOtherInfo() {
        return otherInfo;
    }

    public void setOtherInfo(String otherInfo) {
        this.otherInfo = otherInfo;
    }

    public void setRegisterAcno(String registerAcno) {
        this.registerAcno = registerAcno;
    }

    public void setRegisterBankName(String registerBankName) {
        this.registerBankName = registerBankName;
    }

    public void setRegisterName(String registerName) {
        this.registerName = registerName;
    }

    public String getSettleWay() {
        return settleWay;
    }

    public void setSettleWay(String settleWay) {
        this.settleWay = settleWay;
    }
}
