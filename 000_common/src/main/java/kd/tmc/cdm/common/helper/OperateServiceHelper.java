/*
 * Thin pass-through to TmcOperateServiceHelper for running a bill operation and reading its
 * errors. Failures come back in the OperationResult instead of as exceptions.
 */
package kd.tmc.cdm.common.helper;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;

/**
 * 执行单据操作，返回操作结果（不抛出操作的错误）
 */
public class OperateServiceHelper {

    public static OperationResult execOperate(String opKey, String entityName, Object[] idsOrBills, OperateOption option) {
        return TmcOperateServiceHelper.execOperateWithoutThrow(opKey, entityName, idsOrBills, option);
    }

    /**
     * 操作结果的错误信息，一条一行
     */
    public static String decodeErrorMsg(OperationResult result) {
        return TmcOperateServiceHelper.decodeMultiErrorMsg(result);
    }
}
