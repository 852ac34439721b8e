// Replacement for the treasury base library's kd.tmc.fbp.common.exception.TmcBizException: a business
// error whose message is the error code's text filled with the arguments.
package kd.tmc.fbp.common.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

public class TmcBizException extends KDBizException {
    private static final long serialVersionUID = 1L;

    public TmcBizException(ErrorCode errorCode, Object... args) {
        super(new ErrorCode(errorCode.getCode(), args == null || args.length == 0 ? errorCode.getMessage()
                : String.format(errorCode.getMessage(), args)), args);
    }
}
