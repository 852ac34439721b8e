// Replacement for the treasury base library's kd.tmc.fbp.webapi.ebentity.biz.draftbill.op.DraftRecBillNoteDetail: one draft of a receivable-side operation and the bank's answer for it.
// A plain message bean, sent and read as JSON; every value is text as in the bank's messages.
package kd.tmc.fbp.webapi.ebentity.biz.draftbill.op;

public class DraftRecBillNoteDetail {
    private String addDate;
    private String bankMsg;
    private String bankStatus;
    private String detailBizNo;
    private String detailSeqID;
    private String ebSeqID;
    private String ebStatus;
    private String ebStatusMsg;
    private String flowSerialNo;
    private String operationCode;
    private String oppAmount;
    private String rqstSerialNo;
    private String rspSerialNo;
    private String acceptorAccName;
    private String acceptorAccNo;
    private String acceptorBankAddr;
    private String acceptorBankName;
    private String acceptorCity;
    private String acceptorCnapsCode;
    private String acceptorCountry;
    private String acceptorProvince;
    private String autoAccept;
    private String bankRefDate;
    private String bankRefKey;
    private String billNo;
    private String bookingDate;
    private String cirStatus;
    private String clearType;
    private String contractNo;
    private String desc;
    private String disCountRate;
    private String discountAccName;
    private String discountAccNo;
    private String discountAmount;
    private String discountRate;
    private String discountType;
    private String draftAmount;
    private String draftType;
    private String dueDate;
    private String endNo;
    private String grdBag;
    private String increaseRate;
    private String interest;
    private String invcAmt;
    private String invcChkNo;
    private String invcCode;
    private String invcDate;
    private String invcNo;
    private String invcType;
    private String isNewECDS;
    private String issueDate;
    private String noteStatus;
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
    private String reserved2;
    private String reserved3;
    private String reserveds;
    private String settleWay;
    private String startNo;
    private String subRange;
    private String transferFlag;

    public String getAddDate() {
        return addDate;
    }

    public void setAddDate(String addDate) {
        this.addDate = addDate;
    }

    public String getBankMsg() {
        return bankMsg;
    }

    public void setBankMsg(String bankMsg) {
        this.bankMsg = bankMsg;
    }

    public String getBankStatus() {
        return bankStatus;
    }

    public void setBankStatus(String bankStatus) {
        this.bankStatus = bankStatus;
    }

    public String getDetailBizNo() {
        return detailBizNo;
    }

    public void setDetailBizNo(String detailBizNo) {
        this.detailBizNo = detailBizNo;
    }

    public String getDetailSeqID() {
        return detailSeqID;
    }

    public void setDetailSeqID(String detailSeqID) {
        this.detailSeqID = detailSeqID;
    }

    public String getEbSeqID() {
        return ebSeqID;
    }

    public void setEbSeqID(String ebSeqID) {
        this.ebSeqID = ebSeqID;
    }

    public String getEbStatus() {
        return ebStatus;
    }

    public void setEbStatus(String ebStatus) {
        this.ebStatus = ebStatus;
    }

    public String getEbStatusMsg() {
        return ebStatusMsg;
    }

    public void setEbStatusMsg(String ebStatusMsg) {
        this.ebStatusMsg = ebStatusMsg;
    }

    public String getFlowSerialNo() {
        return flowSerialNo;
    }

    public void setFlowSerialNo(String flowSerialNo) {
        this.flowSerialNo = flowSerialNo;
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

    public String getRqstSerialNo() {
        return rqstSerialNo;
    }

    public void setRqstSerialNo(String rqstSerialNo) {
        this.rqstSerialNo = rqstSerialNo;
    }

    public String getRspSerialNo() {
        return rspSerialNo;
    }

    public void setRspSerialNo(String rspSerialNo) {
        this.rspSerialNo = rspSerialNo;
    }

    public String getAcceptorAccName() {
        return acceptorAccName;
    }

    public void setAcceptorAccName(String acceptorAccName) {
        this.acceptorAccName = acceptorAccName;
    }

    public String getAcceptorAccNo() {
        return acceptorAccNo;
    }

    public void setAcceptorAccNo(String acceptorAccNo) {
        this.acceptorAccNo = acceptorAccNo;
    }

    public String getAcceptorBankAddr() {
        return acceptorBankAddr;
    }

    public void setAcceptorBankAddr(String acceptorBankAddr) {
        this.acceptorBankAddr = acceptorBankAddr;
    }

    public String getAcceptorBankName() {
        return acceptorBankName;
    }

    public void setAcceptorBankName(String acceptorBankName) {
        this.acceptorBankName = acceptorBankName;
    }

    public String getAcceptorCity() {
        return acceptorCity;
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

    public String getAcceptorCountry() {
        return acceptorCountry;
    }

    public void setAcceptorCountry(String acceptorCountry) {
        this.acceptorCountry = acceptorCountry;
    }

    public String getAcceptorProvince() {
        return acceptorProvince;
    }

    public void setAcceptorProvince(String acceptorProvince) {
        this.acceptorProvince = acceptorProvince;
    }

    public String getAutoAccept() {
        return autoAccept;
    }

    public void setAutoAccept(String autoAccept) {
        this.autoAccept = autoAccept;
    }

    public String getBankRefDate() {
        return bankRefDate;
    }

    public void setBankRefDate(String bankRefDate) {
        this.bankRefDate = bankRefDate;
    }

    public String getBankRefKey() {
        return bankRefKey;
    }

    public void setBankRefKey(String bankRefKey) {
        this.bankRefKey = bankRefKey;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getBookingDate() {
        return bookingDate;
    }

    public void setBookingDate(String bookingDate) {
        this.bookingDate = bookingDate;
    }

    public String getCirStatus() {
        return cirStatus;
    }

    public void setCirStatus(String cirStatus) {
        this.cirStatus = cirStatus;
    }

    public String getClearType() {
        return clearType;
    }

    public void setClearType(String clearType) {
        this.clearType = clearType;
    }

    public String getContractNo() {
        return contractNo;
    }

    public void setContractNo(String contractNo) {
        this.contractNo = contractNo;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getDisCountRate() {
        return disCountRate;
    }

    public void setDisCountRate(String disCountRate) {
        this.disCountRate = disCountRate;
    }

    public String getDiscountAccName() {
        return discountAccName;
    }

    public void setDiscountAccName(String discountAccName) {
        this.discountAccName = discountAccName;
    }

    public String getDiscountAccNo() {
        return discountAccNo;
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

    public String getDraftAmount() {
        return draftAmount;
    }

    public void setDraftAmount(String draftAmount) {
        this.draftAmount = draftAmount;
    }

    public String getDraftType() {
        return draftType;
    }

    public void setDraftType(String draftType) {
        this.draftType = draftType;
    }

    public String getDueDate() {
        return dueDate;
    }

    public void setDueDate(String dueDate) {
        this.dueDate = dueDate;
    }

    public String getEndNo() {
        return endNo;
    }

    public void setEndNo(String endNo) {
        this.endNo = endNo;
    }

    public String getGrdBag() {
        return grdBag;
    }

    public void setGrdBag(String grdBag) {
        this.grdBag = grdBag;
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

    public String getInvcAmt() {
        return invcAmt;
    }

    public void setInvcAmt(String invcAmt) {
        this.invcAmt = invcAmt;
    }

    public String getInvcChkNo() {
        return invcChkNo;
    }

    public void setInvcChkNo(String invcChkNo) {
        this.invcChkNo = invcChkNo;
    }

    public String getInvcCode() {
        return invcCode;
    }

    public void setInvcCode(String invcCode) {
        this.invcCode = invcCode;
    }

    public String getInvcDate() {
        return invcDate;
    }

    public void setInvcDate(String invcDate) {
        this.invcDate = invcDate;
    }

    public String getInvcNo() {
        return invcNo;
    }

    public void setInvcNo(String invcNo) {
        this.invcNo = invcNo;
    }

    public String getInvcType() {
        return invcType;
    }

    public void setInvcType(String invcType) {
        this.invcType = invcType;
    }

    public String getIsNewECDS() {
        return isNewECDS;
    }

    public void setIsNewECDS(String isNewECDS) {
        this.isNewECDS = isNewECDS;
    }

    public String getIssueDate() {
        return issueDate;
    }

    public void setIssueDate(String issueDate) {
        this.issueDate = issueDate;
    }

    public String getNoteStatus() {
        return noteStatus;
    }

    public void setNoteStatus(String noteStatus) {
        this.noteStatus = noteStatus;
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

    public String getOppBankAddr() {
        return oppBankAddr;
    }

    public void setOppBankAddr(String oppBankAddr) {
        this.oppBankAddr = oppBankAddr;
    }

    public String getOppBankName() {
        return oppBankName;
    }

    public void setOppBankName(String oppBankName) {
        this.oppBankName = oppBankName;
    }

    public String getOppCity() {
        return oppCity;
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

    public String getOppCountry() {
        return oppCountry;
    }

    public void setOppCountry(String oppCountry) {
        this.oppCountry = oppCountry;
    }

    public String getOppProvince() {
        return oppProvince;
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

    public String getRegisterAcno() {
        return registerAcno;
    }

    public void setRegisterAcno(String registerAcno) {
        this.registerAcno = registerAcno;
    }

    public String getRegisterBankName() {
        return registerBankName;
    }

    public void setRegisterBankName(String registerBankName) {
        this.registerBankName = registerBankName;
    }

    public String getRegisterName() {
        return registerName;
    }

    public void setRegisterName(String registerName) {
        this.registerName = registerName;
    }

    public String getReserved2() {
        return reserved2;
    }

    public void setReserved2(String reserved2) {
        this.reserved2 = reserved2;
    }

    public String getReserved3() {
        return reserved3;
    }

    public void setReserved3(String reserved3) {
        this.reserved3 = reserved3;
    }

    public String getReserveds() {
        return reserveds;
    }

    public void setReserveds(String reserveds) {
        this.reserveds = reserveds;
    }

    public String getSettleWay() {
        return settleWay;
    }

    public void setSettleWay(String settleWay) {
        this.settleWay = settleWay;
    }

    public String getStartNo() {
        return startNo;
    }

    public void setStartNo(String startNo) {
        this.startNo = startNo;
    }

    public String getSubRange() {
        return subRange;
    }

    public void setSubRange(String subRange) {
        this.subRange = subRange;
    }

    public String getTransferFlag() {
        return transferFlag;
    }

    public void setTransferFlag(String transferFlag) {
        this.transferFlag = transferFlag;
    }
}
