// Replacement for the treasury base library's kd.tmc.fbp.webapi.ebentity.biz.draftbill.sync.DraftBillSyncResponseBody: the bank's results of a batch of receivable-side operations.
// A plain message bean, sent and read as JSON; every value is text as in the bank's messages.
package kd.tmc.fbp.webapi.ebentity.biz.draftbill.sync;

public class DraftBillSyncResponseBody {
    private String batchSeqId;
    private java.util.List<DraftBillSyncDetail> details = new java.util.ArrayList<>();

    public String getBatchSeqId() {
        return batchSeqId;
    }

    public void setBatchSeqId(String batchSeqId) {
        this.batchSeqId = batchSeqId;
    }

    public java.util.List<DraftBillSyncDetail> getDetails() {
        return details;
    }

    public void setDetails(java.util.List<DraftBillSyncDetail> details) {
        this.details = details;
    }
}
