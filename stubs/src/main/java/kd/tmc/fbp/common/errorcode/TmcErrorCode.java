// Replacement for the treasury base library's kd.tmc.fbp.common.errorcode.TmcErrorCode: the treasury's
// error codes; COMMON carries the message given with it.
package kd.tmc.fbp.common.errorcode;

import kd.bos.exception.ErrorCode;

public class TmcErrorCode {
    public static final ErrorCode COMMON = new ErrorCode("tmc.common", "%s");
}
