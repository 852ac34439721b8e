// Replacement for the treasury base library's kd.tmc.fbp.service.ebservice.data.NoteResult: the result of an
// electronic-banking request for one bill.
package kd.tmc.fbp.service.ebservice.data;

public class NoteResult {
    private Long billId;
    private EBResultStatusCode statusCode;
    private String errCode;
    private String errMsg;

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public EBResultStatusCode getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(EBResultStatusCode statusCode) {
        this.statusCode = statusCode;
    }

    public String getErrCode() {
        return errCode;
    }

    public void setErrCode(String errCode) {
        this.errCode = errCode;
    }

    /** The code of a platform error code. */
    public void setErrCode(kd.bos.exception.ErrorCode errCode) {
        this.errCode = errCode == null ? null : errCode.getCode();
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }
}
