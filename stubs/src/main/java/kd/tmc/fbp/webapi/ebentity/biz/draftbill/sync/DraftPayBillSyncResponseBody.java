// Replacement for the treasury base library's kd.tmc.fbp.webapi.ebentity.biz.draftbill.sync.DraftPayBillSyncResponseBody: the bank's results of a batch of payable-side operations.
// A plain message bean, sent and read as JSON; every value is text as in the bank's messages.
package kd.tmc.fbp.webapi.ebentity.biz.draftbill.sync;

public class DraftPayBillSyncResponseBody {
    private String batchSeqId;
    private java.util.List<DraftPayBillSyncDetail> details = new java.util.ArrayList<>();

    public String getBatchSeqId() {
        return batchSeqId;
    }

    public void setBatchSeqId(String batchSeqId) {
        this.batchSeqId = batchSeqId;
    }

    public java.util.List<DraftPayBillSyncDetail> getDetails() {
        return details;
    }

    public void setDetails(java.util.List<DraftPayBillSyncDetail> details) {
        this.details = details;
    }
}
