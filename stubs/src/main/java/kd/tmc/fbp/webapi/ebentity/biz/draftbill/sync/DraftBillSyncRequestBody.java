// Replacement for the treasury base library's kd.tmc.fbp.webapi.ebentity.biz.draftbill.sync.DraftBillSyncRequestBody: the request body of the result query (sync) of a batch of receivable-side operations.
// A plain message bean, sent and read as JSON; every value is text as in the bank's messages.
package kd.tmc.fbp.webapi.ebentity.biz.draftbill.sync;

public class DraftBillSyncRequestBody {
    private String batchSeqId;

    public String getBatchSeqId() {
        return batchSeqId;
    }

    public void setBatchSeqId(String batchSeqId) {
        this.batchSeqId = batchSeqId;
    }
}
