// Stand-in for the platform's kd.bos.form.operate.AbstractOperate: the base of the operations a form runs
// (the source of BeforeDoOperationEventArgs): its key and the option it runs with.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

public abstract class AbstractOperate {
    private OperateOption option = OperateOption.create();

    public abstract String getOperateKey();

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option == null ? OperateOption.create() : option;
    }
}
