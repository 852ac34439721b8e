// Replacement for the treasury base library's kd.tmc.fbp.webapi.ebentity.biz.draftbill.op.DraftBillOpResponseBody: the bank's answer to a receivable-side draft operation, one detail per draft.
// A plain message bean, sent and read as JSON; every value is text as in the bank's messages.
package kd.tmc.fbp.webapi.ebentity.biz.draftbill.op;

public class DraftBillOpResponseBody {
    private java.util.List<DraftRecBillNoteDetail> details = new java.util.ArrayList<>();
    private String batchSeqId;

    public java.util.List<DraftRecBillNoteDetail> getDetails() {
        return details;
    }

    public void setDetails(java.util.List<DraftRecBillNoteDetail> details) {
        this.details = details;
    }

    public String getBatchSeqId() {
        return batchSeqId;
    }

    public void setBatchSeqId(String batchSeqId) {
        this.batchSeqId = batchSeqId;
    }
}
