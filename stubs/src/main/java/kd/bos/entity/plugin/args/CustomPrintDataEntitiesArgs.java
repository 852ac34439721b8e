// Stand-in for the platform's kd.bos.entity.plugin.args.CustomPrintDataEntitiesArgs: a custom print data source
// to fill: its name, where the print comes from (e.g. a ReportDataProvider) and the rows to add to.
package kd.bos.entity.plugin.args;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class CustomPrintDataEntitiesArgs {
    private final String dataSourceName;
    private final Object source;
    private final List<DynamicObject> dataEntities = new ArrayList<>();

    public CustomPrintDataEntitiesArgs(String dataSourceName, Object source) {
        this.dataSourceName = dataSourceName;
        this.source = source;
    }

    public String getDataSourceName() {
        return dataSourceName;
    }

    public Object getSource() {
        return source;
    }

    public List<DynamicObject> getDataEntities() {
        return dataEntities;
    }
}
