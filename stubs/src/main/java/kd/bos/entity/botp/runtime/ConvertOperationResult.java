// Stand-in for the platform's kd.bos.entity.botp.runtime.ConvertOperationResult: the outcome of a push, the
// target bills it made (not saved) and the reason when it made none.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;

public class ConvertOperationResult {
    private final List<DynamicObject> targets = new ArrayList<>();
    private boolean success = true;
    private String message = "";

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message == null ? "" : message;
    }

    public List<DynamicObject> getTargets() {
        return targets;
    }

    /** The target bills the push made, as bills of the given target type. */
    public DynamicObject[] loadTargetDataObjects(MainEntityType tgtMainType) {
        for (DynamicObject target : targets) {
            target.getDataEntityType().setName(tgtMainType.getName());
        }
        return targets.toArray(new DynamicObject[0]);
    }
}
