// Replacement for the treasury base library's kd.tmc.fbp.business.opservice.AbstractTmcBizOppService:
// maps the platform's operation events to getSelector, beforeProcess, process (with handlerException
// on failure), beforeCommit and afterProcess.
package kd.tmc.fbp.business.opservice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.exception.KDException;

public abstract class AbstractTmcBizOppService extends AbstractOperationServicePlugIn {
    protected Map<String, String> operationVariable;

    public List<String> getSelector() {
        return new ArrayList<>();
    }

    public Map<String, String> getOperationVariable() {
        if (operationVariable == null) {
            operationVariable = getOption().getVariables();
        }
        return operationVariable;
    }

    public void beforeProcess(List<ExtendedDataEntity> dataEntities) throws KDException {
    }

    public abstract void process(DynamicObject[] dataEntities) throws KDException;

    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
    }

    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
    }

    public void handlerException(DynamicObject[] dataEntities) throws KDException {
    }

    @Override
    public void onPreparePropertys(List<String> fieldKeys) {
        fieldKeys.addAll(getSelector());
    }

    @Override
    public void beforeExecuteOperationTransaction(List<ExtendedDataEntity> dataEntities) {
        operationVariable = getOption().getVariables();
        beforeProcess(dataEntities);
    }

    @Override
    public void beginOperationTransaction(DynamicObject[] dataEntities) {
        try {
            process(dataEntities);
        } catch (RuntimeException e) {
            handlerException(dataEntities);
            throw e;
        }
    }

    @Override
    public void endOperationTransaction(DynamicObject[] dataEntities) {
        beforeCommit(dataEntities);
    }

    @Override
    public void afterExecuteOperationTransaction(DynamicObject[] dataEntities) {
        afterProcess(dataEntities);
    }
}
