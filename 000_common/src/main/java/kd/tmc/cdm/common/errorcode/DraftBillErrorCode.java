/*
 * Builds error codes for draft business. Each call creates a new ErrorCode whose message is loaded
 * from the tmc-cdm-common resource bundle.
 */
package kd.tmc.cdm.common.errorcode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * 票据业务的错误码
 */
public class DraftBillErrorCode {

    /** 业务处理单没有选择票据 */
    public ErrorCode ERRORMISSDRAFT() {
        return new ErrorCode("ERRORMISSDRAFT", ResManager.loadKDString("请选择票据。", "DraftBillErrorCode_0", "tmc-cdm-common"));
    }
}
