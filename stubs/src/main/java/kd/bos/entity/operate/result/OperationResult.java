// Stand-in for the platform's kd.bos.entity.operate.result.OperationResult: the ids an operation saved,
// the validators' messages and the errors the services added.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.IOperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;

public class OperationResult implements IOperationResult {
    private List<Object> successPkIds = new ArrayList<>();
    private final List<OperateErrorInfo> errors = new ArrayList<>();
    private final ValidateResultCollection validateResult = new ValidateResultCollection();
    private String message;
    private int billCount;
    private boolean success = true;

    public boolean isSuccess() {
        return success && errors.stream().noneMatch(e -> e.getLevel() != ErrorLevel.Warning) && getValidateErrorCount() == 0;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    private long getValidateErrorCount() {
        return validateResult.getValidateErrors().stream().flatMap(v -> v.getAllErrorInfo().stream())
                .filter(e -> e.getLevel() != ErrorLevel.Warning).count();
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public void setSuccessPkIds(List<Object> successPkIds) {
        this.successPkIds = successPkIds;
    }

    public void addErrorInfo(OperateErrorInfo info) {
        errors.add(info);
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return errors;
    }

    /** Replaces the errors the services added. */
    public void setAllErrorInfo(List<OperateErrorInfo> infos) {
        errors.clear();
        errors.addAll(infos);
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        List<IOperateInfo> all = new ArrayList<>(errors);
        for (ValidateResult v : validateResult.getValidateErrors()) {
            all.addAll(v.getAllErrorInfo());
        }
        return all;
    }

    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }

    /** Adds the messages of one validator. */
    public void addValidateResult(ValidateResult result) {
        if (!result.getAllErrorInfo().isEmpty()) {
            validateResult.getValidateErrors().add(result);
        }
    }

    public String getMessage() {
        if (message != null) {
            return message;
        }
        StringBuilder s = new StringBuilder();
        for (IOperateInfo info : getAllErrorOrValidateInfo()) {
            s.append(s.length() == 0 ? "" : "\n").append(info.getMessage());
        }
        return s.toString();
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setBillCount(int billCount) {
        this.billCount = billCount;
    }

    /** Whether the operation waits for a digital signature: none is configured on this host. */
    public boolean isNeedSign() {
        return false;
    }
}
