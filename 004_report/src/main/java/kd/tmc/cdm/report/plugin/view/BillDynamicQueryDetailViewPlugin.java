/*
 * Drives a report form that lists bill status up to a cut-off date. On creation it fills in the
 * organization, exchange-rate table and report currency, then shows either the org or the org-view
 * filter depending on the query way, and blocks queries that lack the cut-off date, business
 * category, rate table or report currency. Lookup listeners narrow the org choices to the user's
 * authorized fund orgs that have cash-management initialization, and narrow the bill-type choices
 * to the chosen business categories. After the columns are built, the column for the chosen
 * statistic dimension is hidden and lends its caption to the shared "statcoltext" column. Clicking
 * a bill number opens that receivable or payable bill read-only in a new tab.
 */
package kd.tmc.cdm.report.plugin.view;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.report.helper.OrgHelper;
import kd.tmc.fbp.common.enums.ReportOrgQueryWayEnum;
import kd.tmc.fbp.common.helper.SystemStatusCtrolHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.report.form.AbstractTmcOrgViewRptFormPlugin;

/**
 * @Description 汇票动态状态查询表
 */
public class BillDynamicQueryDetailViewPlugin extends AbstractTmcOrgViewRptFormPlugin implements HyperLinkClickListener {

    private static final Log log = LogFactory.getLog(BillDynamicQueryDetailViewPlugin.class);

    /**
     * Resource group passed to ResManager.loadKDString for every localized error message in this
     * form.
     */
    private static final String SYSTEM_TYPE = "tmc-cdm-report";

    @Override
    protected String getFilterOrgField() {
        return "filter_org";
    }

    @Override
    protected String getFilterOrgViewField() {
        return "filter_orgview";
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Both lookup listeners are attached once here, but they read the model only when a lookup
        // opens, so later filter edits still take effect.
        orgF7();
        billTypeF7();

        ReportList reportList = this.getControl("reportlistap");
        // Sends hyperlink clicks from the report grid to hyperLinkClick below.
        reportList.addHyperClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 默认组织，并按组织带出汇率表和报告币
        Long orgId = getOrgId();
        log.info("[BillDynamicQueryDetailViewPlugin]orgId: {}", orgId);
        // getOrgId returns null when neither the request org nor any authorized fund org
        // qualifies; then all three filters stay empty and verifyQuery stops the query until the
        // user fills in the rate table and the currency.
        if(EmptyUtil.isNoEmpty(orgId)) {
            // The org filter takes an array of ids, so the single default goes in as a one-element
            // array.
            this.getModel().setValue("filter_org", new Object[]{ orgId });
            // The rate table and the currency are each set only when their helper finds a value,
            // so one can be filled while the other stays empty.
            DynamicObject standardExRateTable = SystemStatusCtrolHelper.getStandardExRateTable(orgId);
            if(EmptyUtil.isNoEmpty(standardExRateTable)) {
                this.getModel().setValue("filter_exratetable", standardExRateTable.getPkValue());
            }
            DynamicObject baseCurrency = OrgHelper.getBaseCurrency(orgId);
            if(EmptyUtil.isNoEmpty(baseCurrency)) {
                this.getModel().setValue("filter_reportcurrency", baseCurrency.getPkValue());
            }
        }
    }

    @Override
    public void beforeBindData(EventObject e) {

    }

    @Override
    public void afterBindData(EventObject e) {
        //如果查询方式是按组织,显示组织，隐藏组织视图
        if (ReportOrgQueryWayEnum.ORG.getValue().equals(this.getModel().getValue("filter_queryway"))) {
            this.getView().setVisible(Boolean.FALSE, new String[]{getFilterOrgViewField()});
            this.getView().setVisible(Boolean.TRUE, new String[]{getFilterOrgField()});
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[]{getFilterOrgViewField()});
            this.getView().setVisible(Boolean.FALSE, new String[]{getFilterOrgField()});
        }
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        FilterInfo filter = queryParam.getFilter();
        // With a null filter none of these checks run, and only the parent's verifyQuery decides.
        if (filter != null) {
            // 查询截止期不能为空
            Date queryEndDate = (Date) filter.getDate("filter_queryenddate");
            // The checks run in a fixed order and stop at the first missing value, so the user
            // sees one error at a time.
            if(queryEndDate == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("查询截止日期不能为空。", "BillDynamicQueryDetailPlugin_1", SYSTEM_TYPE));
                return false;
            }
            Object billType = filter.getValue("filter_billtype");
            if(billType == null){
                this.getView().showErrorNotification(ResManager.loadKDString("业务类别不能为空。", "BillDynamicQueryDetailPlugin_2", SYSTEM_TYPE));
                return false;
            }
            // 汇率表不能为空
            Object exRateTable = filter.getValue("filter_exratetable");
            if (exRateTable == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("汇率表不能为空。", "BillDynamicQueryDetailPlugin_3", SYSTEM_TYPE));
                return false;
            }
            // 报告币不能为空
            Object reportCurrency = filter.getValue("filter_reportcurrency");
            if (reportCurrency == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("报告币不能为空。", "BillDynamicQueryDetailPlugin_4", SYSTEM_TYPE));
                return false;
            }
        }
        return super.verifyQuery(queryParam);
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String pro = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // Only the first entry of the change set is read.
        Object oldValue = changeSet[0].getOldValue();
        Object newValue = changeSet[0].getNewValue();
        switch (pro) {
            case "filter_billtype":
                // 当业务类别变更时需同时清空票据类型
                if(newValue != oldValue) {
                    // billTypeF7 limits bill types to the selected business categories, so a bill
                    // type kept from the old categories could fall outside the new ones.
                    this.getModel().setValue("filter_billtypebase", null);
                }
                break;
            case "filter_queryway":
                // Only the org field is toggled here; afterBindData sets the visibility of both
                // fields when data is bound.
                if(ReportOrgQueryWayEnum.ORGVIEW.getValue().equals(this.getModel().getValue("filter_queryway"))) {
                    this.getView().setVisible(Boolean.FALSE, new String[]{getFilterOrgField()});
                } else {
                    this.getView().setVisible(Boolean.TRUE, new String[]{getFilterOrgField()});
                }
                break;
        }

    }

    @Override
    public void afterCreateColumn(CreateColumnEvent event) {
        super.afterCreateColumn(event);
        FilterInfo filter = event.getQueryParam().getFilter();
        // filter_statdim holds the field key of the column that the chosen dimension is shown in.
        String statDim = filter.getString("filter_statdim");
        List<AbstractReportColumn> columns = event.getColumns();
        // Every column is cast to ReportColumn, and the first column keyed "statcoltext" is taken
        // as the shared dimension column.
        ReportColumn dimColumn = columns.stream()
                .map(c->(ReportColumn) c)
                .filter(c-> StringUtils.equals(c.getFieldKey(),"statcoltext"))
                .findAny()
                .orElse(null);
        // Without a "statcoltext" column the layout is left unchanged.
        if (EmptyUtil.isEmpty(dimColumn)){
            return;
        }
        for (AbstractReportColumn column : columns) {
            ReportColumn reportColumn = (ReportColumn) column;
            String key = reportColumn.getFieldKey();
            // For example, if filter_statdim is "org", the "org" column is hidden and
            // "statcoltext" takes its caption, so the dimension appears only once.
            if (StringUtils.equals(key, statDim)){
                reportColumn.setHide(true);
                dimColumn.setCaption(reportColumn.getCaption());
            }
        }
    }

    /**
     * 开户行过滤，基于用户授权的资金组织及现金管理初始化进行过滤
     */
    private void orgF7(){
        BasedataEdit org = this.getControl("filter_org");
        org.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            {
                RequestContext requestContext = RequestContext.get();
                String appId = this.getView().getFormShowParameter().getAppId();
                String entityName = this.getModel().getDataEntityType().getName();
                // 无授权的资金组织时只能为空
                List<Long> authorizedBankOrgId = TmcOrgDataHelper.getAuthorizedBankOrgId(requestContext.getCurrUserId(), appId ,entityName, "47150e89000000ac");
                QFilter qFilterOfBank;
                if(EmptyUtil.isEmpty(authorizedBankOrgId)) {
                    // With no authorized org the list is limited to id 0, so the lookup normally
                    // offers nothing.
                    qFilterOfBank =new QFilter("id", "=", 0L);
                } else {
                    // Unlike getCasInitData, this query does not require isfinishinit, so orgs
                    // whose initialization is unfinished are still offered.
                    DynamicObjectCollection coll = QueryServiceHelper.query("queryCashInit","cas_cashmgtinit", "org as id", new QFilter[]{new QFilter("org", "in", authorizedBankOrgId)}, null);
                    qFilterOfBank = new QFilter("id","in", EmptyUtil.isNoEmpty(coll) ? OrgHelper.getIdList(coll) : new Object[]{0L});
                }
                // setFilter sets this restriction on the lookup list each time it opens.
                showParameter.getListFilterParameter().setFilter(qFilterOfBank);
            }
        });
    }

    /**
     * 票据类型需基于业务类别进行过滤
     */
    private void billTypeF7(){
        BasedataEdit billTypeBase = this.getControl("filter_billtypebase");
        billTypeBase.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            // 业务类别为空时不用进行任何过滤
            String billType = (String)this.getModel().getValue("filter_billtype");
            if(EmptyUtil.isEmpty(billType)){
                return;
            }
            // The business-category value is a comma-separated string; empty pieces are dropped
            // and duplicates merge in the set, so ",1,2,1," becomes {"1","2"}.
            Set<String> billTypeSet = Arrays.stream(billType.split(",", -1)).filter(EmptyUtil::isNoEmpty).collect(Collectors.toSet());
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            QFilter qFilterOfBillType = new QFilter("settlementtype", "in", billTypeSet);
            showParameter.getListFilterParameter().setFilter(qFilterOfBillType);
        });
    }


    /**
     * Prefers the request org when it is enabled, is a fund org and has finished cash-management
     * initialization; otherwise it takes the first row of getCasInitData, and otherwise returns
     * null.
     */
    public Long getOrgId() {
        RequestContext requestContext = RequestContext.get();

        QFilter qFilter = new QFilter("id", "=", requestContext.getOrgId());
        QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
        QFilter functionFilter = new QFilter("fisbankroll", "=", Boolean.TRUE);

        // If no org matches all three filters, loadSingle finds nothing and the fallback path
        // runs.
        DynamicObject currentUserOrg = TmcDataServiceHelper.loadSingle("bos_org", new QFilter[]{qFilter,enableFilter,functionFilter});
        if(EmptyUtil.isNoEmpty(currentUserOrg)){
            DynamicObjectCollection col = QueryServiceHelper.query("queryCashInit","cas_cashmgtinit", "org as id", new QFilter[]{new QFilter("org", "=", currentUserOrg.getLong("id")), new QFilter("isfinishinit","=", "1")}, null);
            // 当前组织是否已完成现金管理初始化
            if(EmptyUtil.isNoEmpty(col)){
                return currentUserOrg.getLong("id");
            }
        }

        DynamicObjectCollection coll = getCasInitData();
        // Covers both a null result (no authorized orgs) and an empty result (none with finished
        // initialization).
        return (coll != null) && (coll.size() > 0) ? coll.get(0).getLong("id") : null;
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        int rowIndex = evt.getRowIndex();
        ReportList reportList = (ReportList)evt.getSource();
        IReportListModel reportModel = reportList.getReportModel();
        String fieldName = evt.getFieldName();
        // Only the billno column opens a form; clicks on other link fields do nothing.
        switch (fieldName) {
            case "billno":
                showBillDetail(rowIndex, reportModel);
                break;
        }
    }

    private void showBillDetail(int index, IReportListModel reportModel) {
        // The row must carry the bill's id and rptype, which select the record and the form to
        // open.
        DynamicObject rowData = reportModel.getRowData(index);
        String rpType = rowData.getString("rptype");
        IFormView view = this.getView();
        String formId = view.getFormShowParameter().getFormId();
        BillShowParameter parameter = new BillShowParameter();
        parameter.setPkId(rowData.getLong("id"));
        parameter.setAppId(view.getFormShowParameter().getAppId());
        parameter.setParentFormId(formId);
        parameter.setStatus(OperationStatus.VIEW);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // An rptype of "receivebill" opens the receivable bill; any other value, including null,
        // opens the payable bill.
        parameter.setFormId(StringUtils.equals(rpType, "receivebill") ? "cdm_receivablebill" : "cdm_payablebill");
        // Tells the opened bill form which report it was opened from.
        parameter.setCustomParam("sourceBill", "cdm_report_bill_dy_detail");
        view.showForm(parameter);
    }

    /**
     * Returns null when the user has no authorized fund org; otherwise it returns those orgs whose
     * cash-management initialization is finished, which may be an empty collection.
     */
    private DynamicObjectCollection getCasInitData() {
        RequestContext requestContext = RequestContext.get();
        String appId = this.getView().getFormShowParameter().getAppId();
        String entityName = this.getModel().getDataEntityType().getName();
        // 无授权的资金组织时只能为空
        List<Long> authorizedBankOrgId = TmcOrgDataHelper.getAuthorizedBankOrgId(requestContext.getCurrUserId(), appId ,entityName, "47150e89000000ac");
        if(EmptyUtil.isEmpty(authorizedBankOrgId)){
            return null;
        }
        DynamicObjectCollection coll = QueryServiceHelper.query("queryCashInit",
                "cas_cashmgtinit", "org as id",
                new QFilter[]{
                        new QFilter("org", "in", authorizedBankOrgId),
                        new QFilter("isfinishinit","=", "1")},
                null
        );
        return coll;
    }

}
