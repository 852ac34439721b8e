// Replacement for the treasury base library's kd.tmc.fbp.webapi.ebentity.biz.draftbill.op.DraftPayBillNoteDetail: one draft of a payable-side operation (register, accept, receive, revoke, ...) and the bank's answer for it.
// A plain message bean, sent and read as JSON; every value is text as in the bank's messages.
// The fields it shares with DraftRecBillNoteDetail are in DraftNoteDetailBase.
package kd.tmc.fbp.webapi.ebentity.biz.draftbill.op;

public class DraftPayBillNoteDetail extends DraftNoteDetailBase {
    private String amount;
    private String reserved1;
    private String tranType;
    private String acceptorBankCnaps;
    private String acceptorOrg;
    private String acpFer;
    private String acpFlg;
    private String autoReceive;
    private String balEac;
    private String balTyp;
    private String drawerAccName;
    private String drawerAccNo;
    private String drawerCnapsCode;
    private String drawerCnapsName;
    private String payeeAccName;
    private String payeeAccNo;
    private String payeeBankAddr;
    private String payeeBankName;
    private String payeeCity;
    private String payeeCnapsCode;
    private String payeeCountry;
    private String payeeOrg;
    private String payeeProvince;

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getReserved1() {
        return reserved1;
    }

    public void setReserved1(String reserved1) {
        this.reserved1 = reserved1;
    }

    public String getTranType() {
        return tranType;
    }

    public void setTranType(String tranType) {
        this.tranType = tranType;
    }

    public String getAcceptorBankCnaps() {
        return acceptorBankCnaps;
    }

    public void setAcceptorBankCnaps(String acceptorBankCnaps) {
        this.acceptorBankCnaps = acceptorBankCnaps;
    }

    public void setAcceptorOrg(String acceptorOrg) {
        this.acceptorOrg = acceptorOrg;
    }

    public void setAcpFer(String acpFer) {
        this.acpFer = acpFer;
    }

    public void setAcpFlg(String acpFlg) {
        this.acpFlg = acpFlg;
    }

    public String getAutoReceive() {
        return autoReceive;
    }

    public void setAutoReceive(String autoReceive) {
        this.autoReceive = autoReceive;
    }

    public void setBalEac(String balEac) {
        this.balEac = balEac;
    }

    public void setBalTyp(String balTyp) {
        this.balTyp = balTyp;
    }

    public String getDrawerAccName() {
        return drawerAccName;
    }

    public void setDrawerAccName(String drawerAccName) {
        this.drawerAccName = drawerAccName;
    }

    public String getDrawerAccNo() {
        return drawerAccNo;
    }

    public void setDrawerAccNo(String drawerAccNo) {
        this.drawerAccNo = drawerAccNo;
    }

    public String getDrawerCnapsCode() {
        return drawerCnapsCode;
    }

    public void setDrawerCnapsCode(String drawerCnapsCode) {
        this.drawerCnapsCode = drawerCnapsCode;
    }

    public String getDrawerCnapsName() {
        return drawerCnapsName;
    }

    public void setDrawerCnapsName(String drawerCnapsName) {
        this.drawerCnapsName = drawerCnapsName;
    }

    public String getPayeeAccName() {
        return payeeAccName;
    }

    public void setPayeeAccName(String payeeAccName) {
        this.payeeAccName = payeeAccName;
    }

    public String getPayeeAccNo() {
        return payeeAccNo;
    }

    public void setPayeeAccNo(String payeeAccNo) {
        this.payeeAccNo = payeeAccNo;
    }

    public void setPayeeBankAddr(String payeeBankAddr) {
        this.payeeBankAddr = payeeBankAddr;
    }

    public String getPayeeBankName() {
        return payeeBankName;
    }

    public void setPayeeBankName(String payeeBankName) {
        this.payeeBankName = payeeBankName;
    }

    public void setPayeeCity(String payeeCity) {
        this.payeeCity = payeeCity;
    }

    public String getPayeeCnapsCode() {
        return payeeCnapsCode;
    }

    public void setPayeeCnapsCode(String payeeCnapsCode) {
        this.payeeCnapsCode = payeeCnapsCode;
    }

    public void setPayeeCountry(String payeeCountry) {
        this.payeeCountry = payeeCountry;
    }

    public void setPayeeOrg(String payeeOrg) {
        this.payeeOrg = payeeOrg;
    }

    public void setPayeeProvince(String payeeProvince) {
        this.payeeProvince = payeeProvince;
    }
}
