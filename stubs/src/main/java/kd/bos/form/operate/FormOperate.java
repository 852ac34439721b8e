// Stand-in for the platform's kd.bos.form.operate.FormOperate: an operation a form runs (the source of
// BeforeDoOperationEventArgs); kd.bos.entity.operate.Save is the one of a save.
package kd.bos.form.operate;

public class FormOperate extends AbstractOperate {
    private final String operateKey;

    private String entityId;

    /** The entity of the bills the operation runs on (the form's). */
    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public FormOperate(String operateKey) {
        this.operateKey = operateKey;
    }

    @Override
    public String getOperateKey() {
        return operateKey;
    }
}
