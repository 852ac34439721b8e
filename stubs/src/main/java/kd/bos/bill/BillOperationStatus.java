// Stand-in for the platform's kd.bos.bill.BillOperationStatus: what a bill form does with its bill (a new bill,
// or one opened to edit or view).
package kd.bos.bill;

public enum BillOperationStatus {
    ADDNEW,
    EDIT,
    VIEW
}
