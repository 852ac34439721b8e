// Replacement for the treasury base library's kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit: the base of the
// treasury's bill form plug-ins; initControlEvi is where a plug-in adds its control listeners.
package kd.tmc.fbp.formplugin.edit;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;

public class AbstractTmcBillEdit extends AbstractBillPlugIn {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        initControlEvi();
    }

    protected void initControlEvi() {
    }
}
