// Replacement for the treasury base library's kd.tmc.fbp.report.form.AbstractTmcOrgViewRptFormPlugin: the view
// plug-in base of the treasury reports that are queried by organization or by organization view: the query
// needs the organizations (or the view), and the organization filter reaches the data plug-in as a list of ids.
package kd.tmc.fbp.report.form;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.host.Values;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.tmc.fbp.common.enums.ReportOrgQueryWayEnum;

public abstract class AbstractTmcOrgViewRptFormPlugin extends AbstractReportFormPlugin {

    protected abstract String getFilterOrgField();

    protected abstract String getFilterOrgViewField();

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        Object queryWay = getModel().getValue("filter_queryway");
        if (ReportOrgQueryWayEnum.ORGVIEW.getValue().equals(queryWay)) {
            if (getModel().getValue(getFilterOrgViewField()) == null) {
                getView().showTipNotification(ResManager.loadKDString("请选择组织视图。", "AbstractTmcOrgViewRptFormPlugin_0", "tmc-fbp-report"));
                return false;
            }
        } else if (orgIds(getModel().getValue(getFilterOrgField())).isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请选择资金组织。", "AbstractTmcOrgViewRptFormPlugin_1", "tmc-fbp-report"));
            return false;
        }
        return super.verifyQuery(queryParam);
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        queryParam.getFilter().addFilterItem(getFilterOrgField(), orgIds(queryParam.getFilter().getValue(getFilterOrgField())));
    }

    private static List<Long> orgIds(Object value) {
        List<Long> ids = new ArrayList<>();
        if (value instanceof Collection) {
            for (Object o : (Collection<?>) value) {
                if (o instanceof DynamicObject && ((DynamicObject) o).containsProperty("fbasedataid")) {
                    o = ((DynamicObject) o).get("fbasedataid");
                }
                if (o != null) {
                    ids.add(Values.decimal(Values.key(o)).longValue());
                }
            }
        }
        return ids;
    }
}
