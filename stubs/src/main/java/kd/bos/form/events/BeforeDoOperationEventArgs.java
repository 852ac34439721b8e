// Stand-in for the platform's kd.bos.form.events.BeforeDoOperationEventArgs: an operation a form is about to run;
// the source is the operation (kd.bos.form.operate.FormOperate, a Save for a save). Cancelling it stops it.
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeDoOperationEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private boolean cancel;

    public BeforeDoOperationEventArgs(Object operate) {
        super(operate);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
