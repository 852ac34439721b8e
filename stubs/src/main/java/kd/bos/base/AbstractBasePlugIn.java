// Stand-in for the platform's kd.bos.base.AbstractBasePlugIn: the base of base data edit form plug-ins (a bill
// form plug-in of a base data entity).
package kd.bos.base;

import kd.bos.bill.AbstractBillPlugIn;

public class AbstractBasePlugIn extends AbstractBillPlugIn {
}
