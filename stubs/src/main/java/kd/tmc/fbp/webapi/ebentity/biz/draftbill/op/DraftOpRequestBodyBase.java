// Part of the treasury base library replacement (kd.tmc.fbp), not a class of the library: the fields
// DraftBillOpRequestBody and DraftPayBillOpRequestBody share (all but their details), written once. A plain message
// bean part, sent as JSON through the public accessors of its two subclasses.
package kd.tmc.fbp.webapi.ebentity.biz.draftbill.op;

abstract class DraftOpRequestBodyBase {
    private String batchSeqId;
    private String totalAmount;
    private int totalCount;

    public String getBatchSeqId() {
        return batchSeqId;
    }

    public void setBatchSeqId(String batchSeqId) {
        this.batchSeqId = batchSeqId;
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
