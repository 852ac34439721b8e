// Stand-in for the platform's kd.bos.entity.plugin.AbstractOperationServicePlugIn: the events of an
// operation, in the platform's order (arguments simplified to what the plug-ins here read).
package kd.bos.entity.plugin;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.entity.operate.result.OperationResult;

public abstract class AbstractOperationServicePlugIn {
    protected OperationResult operationResult;
    private OperateOption option = OperateOption.create();
    private String operateKey;

    public void setContext(String operateKey, OperateOption option, OperationResult operationResult) {
        this.operateKey = operateKey;
        this.option = option;
        this.operationResult = operationResult;
    }

    public OperateOption getOption() {
        return option;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void onPreparePropertys(List<String> fieldKeys) {
    }

    public void beforeExecuteOperationTransaction(List<ExtendedDataEntity> dataEntities) {
    }

    public void beginOperationTransaction(DynamicObject[] dataEntities) {
    }

    public void endOperationTransaction(DynamicObject[] dataEntities) {
    }

    public void rollbackOperation(DynamicObject[] dataEntities) {
    }

    public void afterExecuteOperationTransaction(DynamicObject[] dataEntities) {
    }

    public void onReturnOperation(IOperationResult result) {
    }
}
