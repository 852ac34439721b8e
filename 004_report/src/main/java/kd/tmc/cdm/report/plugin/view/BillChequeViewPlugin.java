/*
 * Filter panel of a cheque bill report shown as a tree whose rows expand on the company column.
 * The account-bank picker is limited to the orgs in scope and, when banks are chosen, to those
 * banks; the org scope comes from the query way, the org view and the selected orgs, falling back
 * to the user's authorized orgs. Changing the bank, company or org view clears the chosen account
 * bank, and leaving the custom date range clears its start and end dates. verifyQuery only checks
 * the custom date range.
 */
package kd.tmc.cdm.report.plugin.view;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.TreeReportListEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.tmc.cdm.report.helper.ReportDataHelper;
import kd.tmc.fbp.common.enums.ReportOrgQueryWayEnum;
import kd.tmc.fbp.common.enums.RptDateRangeEnum;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class BillChequeViewPlugin extends AbstractReportFormPlugin {
    private static final String SYSTEM_TYPE = "tmc-cdm-report";
    private Map<String, Object> paramMap = null;

    public void setTreeReportList(TreeReportListEvent event) {
        super.setTreeReportList(event);
        // Enables tree display with "company" as the column whose cells expand and collapse.
        event.setTreeReportList(true);
        event.setTreeExpandColId("company");
    }

    public void initialize() {
        super.initialize();
    }

    public void initDefaultQueryParam(ReportQueryParam queryParam) {
        super.initDefaultQueryParam(queryParam);
    }

    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.initAccountBankF7();
        this.initBillTypeF7();

    }

    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        switch(name) {
            case "filter_bank":
            case "filter_company":
            case "filter_orgview":
                // The account-bank choices depend on these fields, so a previous selection may no
                // longer fit and is cleared.
                this.getModel().setValue("filter_accountbank", null);
                break;
            case "filter_dateranges":
                // Only the first change in the change set is examined; any range other than
                // "custom" discards stale custom dates.
                if (!"custom".equals(e.getChangeSet()[0].getNewValue())) {
                    this.getModel().setValue("filter_dateranges_startdate", null);
                    this.getModel().setValue("filter_dateranges_enddate", null);
                }
            // The date-range case has no break and falls into this empty default, which does
            // nothing.
            default:
        }

    }

    public boolean verifyQuery(ReportQueryParam param) {
        Map<String, Object> paramMap = this.getParamMap(param);
        // The range type is read from the model, while the dates themselves come from the
        // converted parameters.
        String dateRange = (String)this.getModel().getValue("filter_dateranges");
        if (RptDateRangeEnum.CUSTOM.getValue().equals(dateRange)) {
            if (!EmptyUtil.isEmpty(paramMap.get("filter_dateranges_startdate")) && !EmptyUtil.isEmpty(paramMap.get("filter_dateranges_enddate"))) {
                // Equal start and end dates pass, since only a start strictly after the end is
                // rejected.
                if (((Date)paramMap.get("filter_dateranges_startdate")).after((Date)paramMap.get("filter_dateranges_enddate"))) {
                    this.getView().showTipNotification(ResManager.loadKDString("开始日期不能大于结束日期", "BillChequeViewPlugin1", "tmc-cdm-report", new Object[0]));
                    return false;
                }
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("自定义日期范围不能为空", "BillChequeViewPlugin0", "tmc-cdm-report", new Object[0]));
                return false;
            }
        }

        return true;
    }

    public void beforeQuery(ReportQueryParam param) {
        super.beforeQuery(param);
    }

    private void initAccountBankF7() {
        BasedataEdit f7 = (BasedataEdit)this.getControl("filter_accountbank");
        f7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            MulBasedataDynamicObjectCollection bank = (MulBasedataDynamicObjectCollection)this.getModel().getValue("filter_bank");
            List<Long> bankIdList = new ArrayList<>();

            // Each entry of the multi-basedata collection holds the selected bank under
            // fbasedataid.
            for (DynamicObject obj : bank) {
                long id = obj.getDynamicObject("fbasedataid").getLong("id");
                bankIdList.add(id);
            }

            QFilter bankFilter = null;
            // With no banks selected, only the org filter limits the picker.
            if (!bankIdList.isEmpty()) {
                bankFilter = new QFilter("bank.id", "in", bankIdList);
            }

            // the org filter is combined with the selected banks, if any
            QFilter orgFilter = new QFilter("org.id", "in", this.getOrgIds());
            showParameter.getListFilterParameter().setFilter(bankFilter == null ? orgFilter : bankFilter.and(orgFilter));
        });
    }

    private void initBillTypeF7() {
        BasedataEdit f7 = (BasedataEdit)this.getControl("filter_billtypebase");
        f7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            // Both conditions compare against the string "1", and both must match.
            QFilter filter = (new QFilter("settlementtype", "=", "1")).and(new QFilter("enable", "=", "1"));
            showParameter.getListFilterParameter().setFilter(filter);
        });
    }

    /**
     * In org-view mode, selected orgs are expanded to their subordinates within the view, or with
     * none selected the user's authorized orgs in the view and their subordinates are used; with
     * no view chosen the list stays empty. In any other mode the selected orgs are used, or, when
     * none are selected, the authorized bank orgs. E.g. query way org with nothing in filter_org
     * returns the authorized bank org ids.
     */
    private List<Long> getOrgIds() {
        ReportShowParameter parameter = (ReportShowParameter)this.getView().getFormShowParameter();
        List<Long> orgIds = new ArrayList<>(10);
        Long userId = RequestContext.get().getCurrUserId();
        String formId = parameter.getFormId();
        String appId = parameter.getAppId();
        String queryWay = (String)this.getModel().getValue("filter_queryway");
        if (ReportOrgQueryWayEnum.ORGVIEW.getValue().equals(queryWay)) {
            DynamicObject orgView = (DynamicObject)this.getModel().getValue("filter_orgview");
            if (EmptyUtil.isNoEmpty(orgView)) {
                orgIds = this.getOrgPropValues();
                if (EmptyUtil.isEmpty(orgIds)) {
                    orgIds = TmcOrgDataHelper.getAuthorizedAndSubordinateOrgByView(orgView.getLong("id"), userId, appId, formId, "47150e89000000ac", true, true);
                } else {
                    orgIds = TmcOrgDataHelper.getAllSubordinateOrgs(orgView.getLong("id"), orgIds, true, true);
                }
            }
        } else {
            orgIds = this.getOrgPropValues();
            if (EmptyUtil.isEmpty(orgIds)) {
                orgIds = TmcOrgDataHelper.getAuthorizedBankOrgId(userId, appId, formId, "47150e89000000ac");
            }
        }

        return orgIds;
    }

    private List<Long> getOrgPropValues() {
        DynamicObjectCollection orgs = (DynamicObjectCollection)this.getModel().getValue("filter_org");
        // Returns the shared Collections.EMPTY_LIST when nothing is selected; otherwise the
        // primary key of each selected org, cast to Long.
        return EmptyUtil.isEmpty(orgs) ? Collections.EMPTY_LIST : (List)orgs.stream().map((v) -> {
            return (Long)v.getDynamicObject("fbasedataid").getPkValue();
        }).collect(Collectors.toList());
    }

    /**
     * Converts the parameters only on the first call and reuses that map afterward, even for a
     * different param.
     */
    private Map<String, Object> getParamMap(ReportQueryParam param) {
        if (this.paramMap == null) {
            this.paramMap = ReportDataHelper.transQueryParam(param);
        }

        return this.paramMap;
    }
}
