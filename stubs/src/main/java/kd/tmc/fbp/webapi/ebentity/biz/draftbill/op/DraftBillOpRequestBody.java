// Replacement for the treasury base library's kd.tmc.fbp.webapi.ebentity.biz.draftbill.op.DraftBillOpRequestBody: the request body of a receivable-side draft operation (sign, endorse, discount, pledge, ...).
// A plain message bean, sent and read as JSON; every value is text as in the bank's messages.
// The fields it shares with DraftPayBillOpRequestBody are in DraftOpRequestBodyBase.
package kd.tmc.fbp.webapi.ebentity.biz.draftbill.op;

public class DraftBillOpRequestBody extends DraftOpRequestBodyBase {
    private java.util.List<DraftRecBillNoteDetail> details = new java.util.ArrayList<>();

    public java.util.List<DraftRecBillNoteDetail> getDetails() {
        return details;
    }

    public void setDetails(java.util.List<DraftRecBillNoteDetail> details) {
        this.details = details;
    }
}
