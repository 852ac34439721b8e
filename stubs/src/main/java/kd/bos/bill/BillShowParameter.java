// Stand-in for the platform's kd.bos.bill.BillShowParameter: a bill form to show (its id and status).
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {
    private Object pkId;
    private String billTypeId;
    private String parentFormId;
    private OperationStatus status;
    private BillOperationStatus billStatus;

    /** The bill type (form) the bill is shown with. */
    public void setBillTypeId(String billTypeId) {
        this.billTypeId = billTypeId;
    }

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public void setParentFormId(String parentFormId) {
        this.parentFormId = parentFormId;
    }

    public OperationStatus getStatus() {
        return status == null ? OperationStatus.ADDNEW : status;
    }

    /** What the bill form shows its bill for: as set (IBillView.setBillStatus), else after the status it opens in. */
    public BillOperationStatus getBillStatus() {
        if (billStatus != null) {
            return billStatus;
        }
        return getStatus() == OperationStatus.VIEW ? BillOperationStatus.VIEW
                : getStatus() == OperationStatus.EDIT ? BillOperationStatus.EDIT : BillOperationStatus.ADDNEW;
    }

    public void setBillStatus(BillOperationStatus billStatus) {
        this.billStatus = billStatus;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    @Override
    public String toString() {
        return getFormId() + " " + pkId + (status == null ? "" : " " + status) + (getCustomParams().isEmpty() ? "" : " " + getCustomParams());
    }
}
