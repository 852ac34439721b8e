// Stand-in for the platform's kd.bos.bill.AbstractBillPlugIn: the base of bill form plug-ins, with the bill's
// own events (copy, load, entry rows added or deleted), which do nothing unless a plug-in overrides them.
package kd.bos.bill;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractBillPlugIn extends AbstractFormPlugin {

    public void afterCopyData(EventObject e) {
    }

    public void afterLoadData(EventObject e) {
    }

    public void afterAddRow(AfterAddRowEventArgs e) {
    }

    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
    }
}
