// Stand-in for the platform's kd.bos.bill.IBillView: the view of a bill form, whose bill status says what the
// form shows its bill for.
package kd.bos.bill;

import kd.bos.form.IFormView;

public interface IBillView extends IFormView {
    void setBillStatus(BillOperationStatus status);
}
