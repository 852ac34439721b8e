package kd.tmc.cdm.common.helper;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 执行单据操作，返回操作结果（不抛出操作的错误）
 */
public class OperateServiceHelper {

    public static OperationResult execOperate(String opKey, String entityName, Object[] idsOrBills, OperateOption option) {
        return OperationServiceHelper.executeOperate(opKey, entityName, idsOrBills, option == null ? OperateOption.create() : option);
    }

    /**
     * 操作结果的错误信息，一条一行
     */
    public static String decodeErrorMsg(OperationResult result) {
        StringBuilder msg = new StringBuilder();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            msg.append(msg.length() == 0 ? "" : "\r\n").append(info.getMessage());
        }
        return msg.length() == 0 ? result.getMessage() : msg.toString();
    }
}
