// Stand-in for the platform's kd.bos.report.plugin.AbstractReportFormPlugin: the base of a report form's view
// plug-ins: the form events, then the query events (initDefaultQueryParam, verifyQuery, beforeQuery,
// afterCreateColumn, setTreeReportList, afterQuery).
package kd.bos.report.plugin;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.events.TreeReportListEvent;

public class AbstractReportFormPlugin extends AbstractFormPlugin {

    public void initDefaultQueryParam(ReportQueryParam queryParam) {
    }

    /** False stops the query. */
    public boolean verifyQuery(ReportQueryParam queryParam) {
        return true;
    }

    public void beforeQuery(ReportQueryParam queryParam) {
    }

    public void afterCreateColumn(CreateColumnEvent event) {
    }

    public void setTreeReportList(TreeReportListEvent event) {
    }

    public void afterQuery(ReportQueryParam queryParam) {
    }
}
