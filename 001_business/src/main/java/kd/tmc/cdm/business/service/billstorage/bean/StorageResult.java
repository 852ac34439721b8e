/*
 * Carries the outcome of storing an electronic bill: success (default FALSE), the id and number of
 * the stored bill, and an error code and message on failure.
 */
package kd.tmc.cdm.business.service.billstorage.bean;

/**
 * 电票入库（收票登记/应付票据）的结果：是否成功，入库生成或更新的票据id和单据编号，失败时的错误码和信息
 */
public class StorageResult {
    private Boolean success = Boolean.FALSE;
    private Long billId;
    private String billNo;
    private String errCode;
    private String errMsg;

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public void setErrCode(String errCode) {
        this.errCode = errCode;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }
}
