// Replacement for the treasury base library's kd.tmc.fbp.common.errorcode.TmcErrorCode: the treasury's
// error codes; COMMON carries the message given with it.
package kd.tmc.fbp.common.errorcode;

import kd.bos.exception.ErrorCode;

public class TmcErrorCode {
    public static final ErrorCode COMMON = new ErrorCode("tmc.common", "%s");

    /** The bill (by its number) is locked by another operation. */
    public ErrorCode BILL_MUTEX_LOCK_WITH_NUMBER(String number) {
        return new ErrorCode("tmc.bill_mutex_lock", String.format("单据%s正在被其他操作锁定，请稍后再试。", number));
    }
}
