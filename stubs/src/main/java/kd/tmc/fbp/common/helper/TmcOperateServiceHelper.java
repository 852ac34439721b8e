// Replacement for the treasury base library's kd.tmc.fbp.common.helper.TmcOperateServiceHelper: runs
// operations through the platform's executor, throwing their errors as one message where asked.
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class TmcOperateServiceHelper {

    public static OperationResult execOperate(String opKey, String entityName, Object[] idsOrBills, OperateOption option) {
        return execOperate(opKey, entityName, idsOrBills, option, true);
    }

    public static OperationResult execOperate(String opKey, String entityName, Object[] idsOrBills, OperateOption option, boolean throwOnError) {
        OperationResult result = OperationServiceHelper.executeOperate(opKey, entityName, idsOrBills, option);
        if (throwOnError && !result.isSuccess()) {
            throw new KDBizException(decodeErrorMsg(result));
        }
        return result;
    }

    public static OperationResult execOperateWithoutThrow(String opKey, String entityName, Object[] idsOrBills, OperateOption option) {
        return execOperate(opKey, entityName, idsOrBills, option, false);
    }

    public static OperationResult executeOperate(String opKey, String entityName, Object[] idsOrBills, OperateOption option) {
        return execOperate(opKey, entityName, idsOrBills, option, false);
    }

    /** The first error of the result. */
    public static String decodeErrorMsg(OperationResult result) {
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            return info.getMessage();
        }
        return result.getMessage();
    }

    /** All errors of the result, one a line. */
    public static String decodeMultiErrorMsg(OperationResult result) {
        StringBuilder s = new StringBuilder();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            s.append(s.length() == 0 ? "" : "\r\n").append(info.getMessage());
        }
        return s.toString();
    }
}
