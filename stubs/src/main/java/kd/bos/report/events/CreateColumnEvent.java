// Stand-in for the platform's kd.bos.report.events.CreateColumnEvent: the columns of a report list being built
// for a query, which the view plug-ins may hide or rename.
package kd.bos.report.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportQueryParam;

public class CreateColumnEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final ReportQueryParam queryParam;
    private final List<AbstractReportColumn> columns;

    public CreateColumnEvent(Object source, ReportQueryParam queryParam, List<AbstractReportColumn> columns) {
        super(source);
        this.queryParam = queryParam;
        this.columns = columns;
    }

    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    public List<AbstractReportColumn> getColumns() {
        return columns;
    }
}
