// Replacement for the treasury base library's kd.tmc.fbp.webapi.ebentity.biz.draftbill.query.DraftBillQueryResponseBody: the bank's answer to a draft query: one page of drafts; keepFlag 0 = more pages, 1 = last page.
// A plain message bean, sent and read as JSON; every value is text as in the bank's messages.
package kd.tmc.fbp.webapi.ebentity.biz.draftbill.query;

public class DraftBillQueryResponseBody {
    private java.util.List<DraftBillInfo> details = new java.util.ArrayList<>();
    private String keepFlag;

    public java.util.List<DraftBillInfo> getDetails() {
        return details;
    }

    public void setDetails(java.util.List<DraftBillInfo> details) {
        this.details = details;
    }

    public String getKeepFlag() {
        return keepFlag;
    }

    public void setKeepFlag(String keepFlag) {
        this.keepFlag = keepFlag;
    }
}
