// Stand-in for the platform's kd.bos.entity.plugin.AbstractPrintServicePlugin: the base of print service plug-ins;
// customPrintDataEntities fills the rows of a custom print data source.
package kd.bos.entity.plugin;

import kd.bos.entity.plugin.args.CustomPrintDataEntitiesArgs;

public class AbstractPrintServicePlugin {

    public void customPrintDataEntities(CustomPrintDataEntitiesArgs args) {
    }
}
