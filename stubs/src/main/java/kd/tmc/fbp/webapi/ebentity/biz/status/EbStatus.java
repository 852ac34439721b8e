// Replacement for the treasury base library's kd.tmc.fbp.webapi.ebentity.biz.status.EbStatus: the bank
// status of an electronic-banking transaction; getName() is the status code stored on bills (ebstatus).
package kd.tmc.fbp.webapi.ebentity.biz.status;

public enum EbStatus {
    EB_PROCESSING, BANK_PROCESSING, BANK_SUCCESS, BANK_FAIL, BANK_EXCEPTION;

    public String getName() {
        return name();
    }
}
