/*
 * Report form plugin for endorsement detail. It narrows the bill-type lookup by business category,
 * and it refuses to query until a business category and at least one draft bill number are
 * entered. The lookup filter is rebuilt every time the lookup opens, so it always follows the
 * current category value.
 */
package kd.tmc.cdm.report.plugin.view;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.tmc.fbp.common.util.EmptyUtil;

public class BillEndorseDetailViewPlugin extends AbstractReportFormPlugin {

    private static final String SYSTEM_TYPE = "tmc-cdm-report";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void initDefaultQueryParam(ReportQueryParam queryParam) {
        super.initDefaultQueryParam(queryParam);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        billtypeBaseRegisterListener();
    }

    private void billtypeBaseRegisterListener() {
        // The listener is attached only when the model has the field and its control exists, so
        // forms without it are unaffected.
        if (getModel().getProperty("filter_billtypebase") != null) {
            BasedataEdit billtypeBase = this.getControl("filter_billtypebase");
            if (billtypeBase != null) {
                billtypeBase.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                    String settlementType = (String) this.getModel().getValue("filter_settlementtype");
                    ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                    // Edits the lookup's own filter list in place; clearing it first keeps filters
                    // from piling up when the lookup is opened again.
                    List<QFilter> qfilter = showParameter.getListFilterParameter().getQFilters();
                    qfilter.clear();
                    // Default restriction, used while no business category is chosen.
                    QFilter filter = new QFilter("settlementtype", "=", "5").or(
                            new QFilter("settlementtype", "=", "6")
                    );
                    qfilter.add(filter);
                    // When a category is set, the default is dropped and replaced by an in-list of
                    // its comma-separated codes, e.g. "5,6" gives ["5","6"].
                    if(EmptyUtil.isNoEmpty(settlementType)) {
                        List<String> settlementtypeList = Arrays.asList(settlementType.split(","));
                        qfilter.clear();
                        QFilter filter1 = new QFilter("settlementtype", "in", settlementtypeList);
                        qfilter.add(filter1);
                    }
                });
            }
        }
    }

    @Override
    public boolean verifyQuery(ReportQueryParam param) {
        // The values are read from the view's model, not from the query parameter's filter.
        String settlementtype = (String) getView().getModel().getValue("filter_settlementtype");
        if(EmptyUtil.isEmpty(settlementtype)){
            getView().showTipNotification(ResManager.loadKDString("业务类别不能为空", "BillEndorseDetailViewPlugin0", SYSTEM_TYPE));
            return Boolean.FALSE;
        }
        String draftBillNo = (String) getView().getModel().getValue("filter_draftbillno");
        if(EmptyUtil.isEmpty(draftBillNo)){
            getView().showTipNotification(ResManager.loadKDString("请至少填写一个票据号码再查询", "BillEndorseDetailViewPlugin1", SYSTEM_TYPE));
            return Boolean.FALSE;
        }
        // Returns true directly once both values are present, without calling the parent's
        // verifyQuery.
        return true;
    }

    @Override
    public void beforeQuery(ReportQueryParam param) {
        super.beforeQuery(param);
    }
}
