// Stand-in for the platform's kd.bos.servicehelper.operation.OperationServiceHelper: runs an operation
// through the host's operation executor.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Operations;

public final class OperationServiceHelper {
    private OperationServiceHelper() {
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] idsOrBills, OperateOption option) {
        return Operations.execute(operationKey, entityNumber, idsOrBills, option);
    }
}
