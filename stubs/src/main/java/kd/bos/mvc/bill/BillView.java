// Stand-in for the platform's kd.bos.mvc.bill.BillView: the view of a bill form, a form view that also keeps the
// status its bill is shown in (written to the form log when a plug-in sets it).
package kd.bos.mvc.bill;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.host.Forms;
import kd.bos.mvc.form.FormView;

public class BillView extends FormView implements IBillView {

    public BillView(String id, String entity, BillShowParameter parameter, FormView parent) {
        super("form", id, entity, parameter, parent);
    }

    @Override
    public void setBillStatus(BillOperationStatus status) {
        ((BillShowParameter) getFormShowParameter()).setBillStatus(status);
        Forms.log(this, "bill shown as " + status);
    }

    public BillOperationStatus getBillStatus() {
        return ((BillShowParameter) getFormShowParameter()).getBillStatus();
    }
}
