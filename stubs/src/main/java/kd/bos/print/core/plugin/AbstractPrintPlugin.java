// Stand-in for the platform's kd.bos.print.core.plugin.AbstractPrintPlugin: the base of print template plug-ins;
// loadCustomData fills the rows of a custom data source.
package kd.bos.print.core.plugin;

import kd.bos.print.core.plugin.event.CustomDataLoadEvent;

public class AbstractPrintPlugin {

    public void loadCustomData(CustomDataLoadEvent evt) {
    }
}
