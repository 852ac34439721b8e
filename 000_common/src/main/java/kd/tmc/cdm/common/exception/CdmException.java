/*
 * Business exception for draft operations that carries an ErrorCode and passes it straight to the
 * platform KDBizException constructor.
 */
package kd.tmc.cdm.common.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

/**
 * 票据业务异常：带错误码的业务异常，消息为错误码的消息
 */
public class CdmException extends KDBizException {
    private static final long serialVersionUID = 1L;

    public CdmException(ErrorCode errorCode) {
        super(errorCode);
    }
}
