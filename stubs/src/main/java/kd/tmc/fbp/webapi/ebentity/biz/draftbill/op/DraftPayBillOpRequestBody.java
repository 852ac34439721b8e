// Replacement for the treasury base library's kd.tmc.fbp.webapi.ebentity.biz.draftbill.op.DraftPayBillOpRequestBody: the request body of a payable-side draft operation.
// A plain message bean, sent and read as JSON; every value is text as in the bank's messages.
package kd.tmc.fbp.webapi.ebentity.biz.draftbill.op;

public class DraftPayBillOpRequestBody {
    private String batchSeqId;
    private java.util.List<DraftPayBillNoteDetail> details = new java.util.ArrayList<>();
    private String totalAmount;
    private int totalCount;

    public String getBatchSeqId() {
        return batchSeqId;
    }

    public void setBatchSeqId(String batchSeqId) {
        this.batchSeqId = batchSeqId;
    }

    public java.util.List<DraftPayBillNoteDetail> getDetails() {
        return details;
    }

    public void setDetails(java.util.List<DraftPayBillNoteDetail> details) {
        this.details = details;
    }

    public String getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(String totalAmount) {
        this.totalAmount = totalAmount;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }
}
