// Stand-in for the platform's kd.bos.servicehelper.print.dataprovider.ReportDataProvider: the data source of a
// report's print: the report (its entity) and the query it was run with.
package kd.bos.servicehelper.print.dataprovider;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.report.ReportQueryParam;

public class ReportDataProvider {
    private final MainEntityType mainEntityType;
    private final ReportQueryParam queryParam;

    public ReportDataProvider(String formId, ReportQueryParam queryParam) {
        this.mainEntityType = new MainEntityType(formId);
        this.queryParam = queryParam;
    }

    public MainEntityType getMainEntityType() {
        return mainEntityType;
    }

    public ReportQueryParam getQueryParam() {
        return queryParam;
    }
}
