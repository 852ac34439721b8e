// Stand-in for the platform's kd.bos.form.operate.FormOperate: an operation a form runs (the source of
// BeforeDoOperationEventArgs); kd.bos.entity.operate.Save is the one of a save.
package kd.bos.form.operate;

public class FormOperate {
    private final String operateKey;

    public FormOperate(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getOperateKey() {
        return operateKey;
    }
}
