// Replacement for the treasury base library's kd.tmc.fbp.webapi.ebentity.biz.draftbill.sync.DraftBillSyncDetail: the bank's result of one receivable-side operation, with the draft's state after it.
// A plain message bean, sent and read as JSON; every value is text as in the bank's messages.
// The fields it shares with DraftPayBillSyncDetail are in DraftSyncDetailBase.
package kd.tmc.fbp.webapi.ebentity.biz.draftbill.sync;

public class DraftBillSyncDetail extends DraftSyncDetailBase {
    private String interest;
    private String isRefuse;
    private String operationName;
    private String oppAmount;
    private String otherInfo;

    public String getInterest() {
        return interest;
    }

    public void setInterest(String interest) {
        this.interest = interest;
    }

    public String getIsRefuse() {
        return isRefuse;
    }

    public void setIsRefuse(String isRefuse) {
        this.isRefuse = isRefuse;
    }

    public String getOperationName() {
        return operationName;
    }

    public void setOperationName(String operationName) {
        this.operationName = operationName;
    }

    public String getOppAmount() {
        return oppAmount;
    }

    public void setOppAmount(String oppAmount) {
        this.oppAmount = oppAmount;
    }

    public String getOtherInfo() {
        return otherInfo;
    }

    public void setOtherInfo(String otherInfo) {
        this.otherInfo = otherInfo;
    }
}
