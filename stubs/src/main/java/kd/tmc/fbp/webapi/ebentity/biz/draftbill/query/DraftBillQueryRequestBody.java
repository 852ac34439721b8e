// Replacement for the treasury base library's kd.tmc.fbp.webapi.ebentity.biz.draftbill.query.DraftBillQueryRequestBody: the request body of the bank's draft query.
// A plain message bean, sent and read as JSON; every value is text as in the bank's messages.
package kd.tmc.fbp.webapi.ebentity.biz.draftbill.query;

public class DraftBillQueryRequestBody {
    private String draftType;
    private String endDueDate;
    private String endIssueDate;
    private String isNewECDS;
    private String pageNum;
    private String startDueDate;
    private String startIssueDate;
    private String tranType;
    /** One draft asked for by its number (a query of draft information). */
    private String noteNo;

    public String getDraftType() {
        return draftType;
    }

    public void setDraftType(String draftType) {
        this.draftType = draftType;
    }

    public String getEndDueDate() {
        return endDueDate;
    }

    public void setEndDueDate(String endDueDate) {
        this.endDueDate = endDueDate;
    }

    public String getEndIssueDate() {
        return endIssueDate;
    }

    public void setEndIssueDate(String endIssueDate) {
        this.endIssueDate = endIssueDate;
    }

    public String getIsNewECDS() {
        return isNewECDS;
    }

    public void setIsNewECDS(String isNewECDS) {
        this.isNewECDS = isNewECDS;
    }

    public String getPageNum() {
        return pageNum;
    }

    public void setPageNum(String pageNum) {
        this.pageNum = pageNum;
    }

    public String getStartDueDate() {
        return startDueDate;
    }

    public void setStartDueDate(String startDueDate) {
        this.startDueDate = startDueDate;
    }

    public String getStartIssueDate() {
        return startIssueDate;
    }

    public void setStartIssueDate(String startIssueDate) {
        this.startIssueDate = startIssueDate;
    }

    public String getTranType() {
        return tranType;
    }

    public void setTranType(String tranType) {
        this.tranType = tranType;
    }

    public String getNoteNo() {
        return noteNo;
    }

    public void setNoteNo(String noteNo) {
        this.noteNo = noteNo;
    }
}
