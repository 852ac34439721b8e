// Stand-in for the platform's kd.bos.print.core.data.datasource.CustomDataSource: a custom data source of a print
// template: its name, the page it prints from and the fields the template shows.
package kd.bos.print.core.data.datasource;

import java.util.ArrayList;
import java.util.List;

public class CustomDataSource {
    private final String dsName;
    private final String pageId;
    private final List<String> queryField;

    public CustomDataSource(String dsName, String pageId, List<String> queryField) {
        this.dsName = dsName;
        this.pageId = pageId;
        this.queryField = new ArrayList<>(queryField);
    }

    public String getDsName() {
        return dsName;
    }

    public String getPageId() {
        return pageId;
    }

    public List<String> getQueryField() {
        return queryField;
    }
}
