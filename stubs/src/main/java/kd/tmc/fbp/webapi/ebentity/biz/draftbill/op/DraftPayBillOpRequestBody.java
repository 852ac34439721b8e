// Replacement for the treasury base library's kd.tmc.fbp.webapi.ebentity.biz.draftbill.op.DraftPayBillOpRequestBody: the request body of a payable-side draft operation.
// A plain message bean, sent and read as JSON; every value is text as in the bank's messages.
// The fields it shares with DraftBillOpRequestBody are in DraftOpRequestBodyBase.
package kd.tmc.fbp.webapi.ebentity.biz.draftbill.op;

public class DraftPayBillOpRequestBody extends DraftOpRequestBodyBase {
    private java.util.List<DraftPayBillNoteDetail> details = new java.util.ArrayList<>();

    public java.util.List<DraftPayBillNoteDetail> getDetails() {
        return details;
    }

    public void setDetails(java.util.List<DraftPayBillNoteDetail> details) {
        this.details = details;
    }
}
