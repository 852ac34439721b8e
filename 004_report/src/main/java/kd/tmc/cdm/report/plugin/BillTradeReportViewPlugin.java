/*
 * Drives the filter form of a bill trade report. When the form opens, it attaches selection
 * filters to the organisation, bill type base and period pickers. Before data binding, it fills
 * default organisation, exchange rate table, period and statistics currency values when no
 * organisation is chosen yet. Before a query runs, it checks that the filter is complete and
 * copies the currency settings into the query filter. When columns are built, it shows only the
 * column groups that match the chosen data type. All methods share state only through the model's
 * filter_* fields.
 */
package kd.tmc.cdm.report.plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.report.helper.BillTradeConstant;
import kd.tmc.cdm.report.helper.OrgHelper;
import kd.tmc.fbp.common.enums.ReportOrgQueryWayEnum;
import kd.tmc.fbp.common.helper.SystemStatusCtrolHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * Hooks into the report form lifecycle: registerListener, beforeBindData, afterBindData, then
 * verifyQuery and beforeQuery on each query, and afterCreateColumn when the result columns are
 * built.
 */
public class BillTradeReportViewPlugin extends AbstractReportFormPlugin {

    private static final Log log = LogFactory.getLog(BillTradeReportViewPlugin.class);

    /**
     * Checks the filters in a fixed order and stops at the first failure, showing a three-second
     * tip and returning false, so the user sees one message at a time. Only if every check passes
     * does the base class get the final say.
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        FilterInfo filterInfo = queryParam.getFilter();
        // With no filter info, every check below is skipped and the result comes only from the
        // base class.
        if (filterInfo != null) {
            // The organisation is required only when the query way equals the ORG enum value; any
            // other query way lets an empty organisation through.
            String queryWay = (String) this.getModel().getValue("filter_queryway");
            //资金组织
            if (ReportOrgQueryWayEnum.ORG.getValue().equals(queryWay)) {
                Object org = filterInfo.getValue("filter_org");
                if (null == org) {
                    this.getView().showTipNotification(ResManager.loadKDString("资金组织不能为空。", "BillTradeQueryQingViewPlugin11", "tmc-cdm-report", new Object[0]), 3000);
                    return false;
                }
            }

            //业务类别
            Object date = filterInfo.getValue("filter_billtype");
            if (date == null) {
                this.getView().showTipNotification(ResManager.loadKDString("业务类别不能为空。", "BillTradeQueryQingViewPlugin5", "tmc-cdm-report", new Object[0]), 3000);
                return false;
            }

            //数据分类
            Object billType = filterInfo.getValue("filter_datatype");
            if (billType == null) {
                this.getView().showTipNotification(ResManager.loadKDString("数据分类不能为空！", "BillTradeQueryQingViewPlugin4", "tmc-cdm-report", new Object[0]), 3000);
                return false;
            }

            //汇率表
            Object exratetable = filterInfo.getValue("filter_exratetable");
            if (exratetable == null) {
                this.getView().showTipNotification(ResManager.loadKDString("汇率表条件不能为空！", "BillTradeQueryQingViewPlugin0", "tmc-cdm-report", new Object[0]), 3000);
                return false;
            }

            //统计币别
            DynamicObject statCurrency = (DynamicObject) this.getModel().getValue("filter_statcurrency");
            if (statCurrency == null) {
                this.getView().showTipNotification(ResManager.loadKDString("统计币别不能为空！", "BillTradeQueryQingViewPlugin1", "tmc-cdm-report", new Object[0]), 3000);
                return false;
            }

            //查询方式
            Object rangeQueryWay = filterInfo.getValue("filter_rangequeryway");
            if (rangeQueryWay == null) {
                this.getView().showTipNotification(ResManager.loadKDString("查询方式不能为空。", "BillTradeQueryQingViewPlugin13", "tmc-cdm-report", new Object[0]), 3000);
                return false;
            }

            // Range checks run only for the two known modes, "A" and "B", compared ignoring case;
            // any other value passes without date or period checks.
            if (rangeQueryWay.toString().equalsIgnoreCase("A")) {
                //日期范围的情况
                Date dateStart = (Date) filterInfo.getValue("filter_startdate");
                Date dateEnd = (Date) filterInfo.getValue("filter_enddate");
                if (dateStart == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("开始日期不能为空。", "BillTradeQueryQingViewPlugin2", "tmc-cdm-report", new Object[0]), 3000);
                    return false;
                }

                if (dateEnd == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("结束日期不能为空！", "BillTradeQueryQingViewPlugin6", "tmc-cdm-report", new Object[0]), 3000);
                    return false;
                }

                // after is strict, so equal start and end dates are accepted as a one-day range.
                if (dateStart.after(dateEnd)) {
                    this.getView().showTipNotification(ResManager.loadKDString("开始日期不能晚于结束日期！", "BillTradeQueryQingViewPlugin9", "tmc-cdm-report", new Object[0]), 3000);
                    return false;
                }
            } else if (rangeQueryWay.toString().equalsIgnoreCase("B")) {
                //期间范围的情况
                DynamicObject dateStart = (DynamicObject) filterInfo.getValue("filter_startperiod");
                DynamicObject dateEnd = (DynamicObject) filterInfo.getValue("filter_endperiod");
                if (dateStart == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("开始期间不能为空！", "BillTradeQueryQingViewPlugin7", "tmc-cdm-report", new Object[0]), 3000);
                    return false;
                }

                if (dateEnd == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("结束期间不能为空！", "BillTradeQueryQingViewPlugin8", "tmc-cdm-report", new Object[0]), 3000);
                    return false;
                }

                // The start period's begin date is compared with the end period's end date, so
                // picking the same period for both always passes.
                Date dateStartOfPerid = dateStart.getDate("begindate");
                Date dateEndOfPerid = dateEnd.getDate("enddate");
                if (dateStartOfPerid.after(dateEndOfPerid)) {
                    this.getView().showTipNotification(ResManager.loadKDString("开始期间的开始日期不能晚于结束期间的结束日期！", "BillTradeQueryQingViewPlugin10", "tmc-cdm-report", new Object[0]), 3000);
                    return false;
                }
            }
        }

        return super.verifyQuery(queryParam);
    }

    /**
     * The currency and its unit live on the model, so they are added to the filter after the base
     * class has prepared it, for the query side to read.
     */
    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        DynamicObject currency = (DynamicObject) getModel().getValue("filter_statcurrency");
        queryParam.getFilter().addFilterItem("filter_statcurrency", currency);

        //添加单位
        String currencyUnit = (String) getModel().getValue("filter_currencyunit");
        queryParam.getFilter().addFilterItem("filter_currencyunit", currencyUnit);
    }

    /**
     * initBillTypeF7 and initPeriodF7 read the model at registration time; if their source field
     * is empty then, they return without attaching a picker filter.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //设置资金组织过滤[只能选择银行组织]
        this.initCompanyF7();

        //初始化业务类别
        this.initBillTypeF7();

        //设置期间过滤
        this.initPeriodF7();
    }

    /**
     * Only the first entry of the change set is inspected, so for multi-row changes just the first
     * old and new values matter.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String pro = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        Object oldValue = changeSet[0].getOldValue();
        Object newValue = changeSet[0].getNewValue();
        switch (pro) {
            case "filter_billtype":
                // Clearing the bill type base keeps it from pointing at a base that no longer fits
                // the new business category.
                if (newValue != oldValue) {
                    this.getModel().setValue("filter_billtypebase", null);
                }
                break;
            // This only warns; the chosen base value is left in place even when no business
            // category is set.
            case "filter_billtypebase":
                Object billType = this.getModel().getValue("filter_billtype");
                if (null == billType || "".equalsIgnoreCase(billType.toString())) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择业务类别！", "BillPoolTradeReportViewPlugin2", "tmc-cdm-report", new Object[0]), 3000);
                    return;
                }
                break;
            case "filter_org":
                // Both periods are cleared because the period pickers are filtered by the period
                // types of the selected organisations.
                if (newValue != oldValue) {
                    this.getModel().setValue("filter_startperiod", null);
                    this.getModel().setValue("filter_endperiod", null);
                }
                break;
            // Switching query way re-evaluates whether the organisation field is mandatory.
            case "filter_queryway":
                setOrgPropMustInput();
                break;
            default:
                break;
        }
    }

    /**
     * Runs only when no organisation is selected. It picks a preferred bank organisation, defaults
     * to the first authorized one, and prefers an organisation whose cash management
     * initialisation is finished. It then derives the statistics currency from whichever
     * organisation was chosen.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        DynamicObjectCollection companyList = (DynamicObjectCollection) this.getModel().getValue("filter_org");
        //如果用户选择了资金组织，那么什么都不用做了
        if (null != companyList && 0 != companyList.size()) {
            return;
        }

        Long fisBankRollOrg = getFisBankRollOrg();
        log.info("fisBankRollOrg:" + fisBankRollOrg);
        DynamicObjectCollection orgList = OrgHelper.getAuthorizedBankOrg(RequestContext.get().getCurrUserId(), "cdm_report_billstrade", "47150e89000000ac");
        // An empty array means no default organisation was found, which skips the currency step at
        // the end.
        Object[] arrObj = new Object[]{};
        //判断orgList是否有记录,如果有就必定有一条组织id记录
        if (orgList.size() > 0) {
            log.info("orgList size > 0:");
            arrObj = new Object[]{((DynamicObject) orgList.get(0)).getPkValue()};
            getModel().setValue("filter_org", arrObj);
            // coll holds the authorized organisations whose cas_cashmgtinit record has
            // isfinishinit "1", the fallback when the preferred organisation is not initialised.
            DynamicObjectCollection coll = QueryServiceHelper.query("queryCashInit"
                    , "cas_cashmgtinit"
                    , "org as id"
                    , new QFilter[]{
                            new QFilter("org", "in", OrgHelper.getIdList(orgList)),
                            new QFilter("isfinishinit", "=", "1")
                    }, null);

            // If no preferred organisation exists, the first authorized organisation stays
            // selected but no exchange rate table or period defaults are set.
            if (fisBankRollOrg != null) {
                DynamicObjectCollection queryFisBankRollOrg = QueryServiceHelper.query("queryCashInit"
                        , "cas_cashmgtinit"
                        , "org as id"
                        , new QFilter[]{
                                new QFilter("org", "in", new Long[]{fisBankRollOrg}),
                                new QFilter("isfinishinit", "=", "1")
                        }, null);
                if (queryFisBankRollOrg.size() > 0) {
                    getModel().setValue("filter_org", new Object[]{fisBankRollOrg});
                    arrObj = new Object[]{fisBankRollOrg};
                    DynamicObject initObj = getCasInitInfo(fisBankRollOrg);
                    // Both start and end period take the organisation's current period, so the
                    // default range covers exactly one period.
                    getModel().setValue("filter_exratetable", initObj.getDynamicObject("exratetable").getPkValue());
                    getModel().setValue("filter_endperiod", initObj.getDynamicObject("currentperiod").getPkValue());
                    getModel().setValue("filter_startperiod", initObj.getDynamicObject("currentperiod").getPkValue());
                } else if (null != coll && coll.size() > 0) {
                    log.info(fisBankRollOrg + " is not in casInit!");
                    // The first finished organisation in coll replaces the earlier default; its
                    // initialisation record supplies the table and period.
                    long orgId = ((DynamicObject) coll.get(0)).getLong("id");
                    arrObj = new Object[]{orgId};
                    getModel().setValue("filter_org", arrObj);
                    DynamicObject initObj = getCasInitInfo(orgId);
                    getModel().setValue("filter_exratetable", initObj.getDynamicObject("exratetable").getPkValue());
                    getModel().setValue("filter_endperiod", initObj.getDynamicObject("currentperiod").getPkValue());
                    getModel().setValue("filter_startperiod", initObj.getDynamicObject("currentperiod").getPkValue());
                } else {
                    log.info(fisBankRollOrg + " is not in casInit and coll is null!");
                }
            }
        }

        // arrObj[0] is the organisation id chosen above, either the first authorized one, the
        // preferred one, or the first initialised one.
        if (!EmptyUtil.isEmpty(arrObj)) {
            DynamicObject baseCurrency = OrgHelper.getBaseCurrency((Long) arrObj[0]);
            if (baseCurrency != null) {
                getModel().setValue("filter_statcurrency", baseCurrency.getPkValue());
            } else {
                // With no base currency from OrgHelper, the accounting system base row keyed by
                // baseacctorg supplies both currency and exchange rate table; if no row exists,
                // neither is set.
                String select = "basecurrrency,exratetable";
                Long org = (Long) arrObj[0];
                DynamicObject base = QueryServiceHelper.queryOne("bd_accountingsys_base", select, new QFilter("baseacctorg", "=", org).toArray());
                if (null != base) {
                    getModel().setValue("filter_statcurrency", base.getLong("basecurrrency"));
                    getModel().setValue("filter_exratetable", base.getLong("exratetable"));
                }
            }
        }
    }

    /**
     * Runs after the defaults are bound so the mandatory flag reflects the bound query way.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        setOrgPropMustInput();
    }

    /**
     * Marks filter_org mandatory only when the query way is ORG; called after binding and on every
     * query way change.
     */
    private void setOrgPropMustInput() {
        boolean isMustInput = ReportOrgQueryWayEnum.ORG.getValue().equals(getModel().getValue("filter_queryway"));
        TmcViewInputHelper.registerMustInput(getView(), isMustInput, "filter_org");
    }

    /**
     * Callers read exratetable and currentperiod from the returned status record without a null
     * check.
     */
    private DynamicObject getCasInitInfo(long orgId) {
        return SystemStatusCtrolHelper.getSystemStatusCtrol(orgId);
    }

    /**
     * 初始化组织选择过滤
     */
    private void initCompanyF7() {
        BasedataEdit acctbankF7 = this.getControl("filter_org");
        // The filter is rebuilt each time the picker opens, so it follows the user's current
        // authorisations. It lists authorized bank organisations that have any cas_cashmgtinit
        // record, finished or not, unlike the finished-only check in beforeBindData.
        acctbankF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {

            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();

            String appId = this.getView().getFormShowParameter().getAppId();
            List<Long> authOrgList = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId()
                    , appId, "cdm_report_billstrade", "47150e89000000ac");

            DynamicObjectCollection coll = QueryServiceHelper.query("queryCashInit"
                    , "cas_cashmgtinit"
                    , "org as id"
                    , new QFilter[]{
                            new QFilter("org", "in", authOrgList)
                    }, null);

            QFilter qFilterOfBank = new QFilter("id", "in", OrgHelper.getIdList(coll));
            showParameter.getListFilterParameter().setFilter(qFilterOfBank);
        });
    }

    /**
     * 初始化期间的F7的过滤
     */
    private void initPeriodF7() {

        // Reads the organisations once at registration; the period type set built here is captured
        // by both picker listeners and is not refreshed when the organisation changes later.
        DynamicObjectCollection company = (DynamicObjectCollection) this.getModel().getValue("filter_org");

        if (null == company || 0 == company.size()) {
            return;
        }

        //组织id集合
        Set<Long> companyIds = company.stream().map(e -> e.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());

        QFilter[] qFilters = new QFilter[]{
                new QFilter("org", "in", companyIds)
        };

        Map<Object, DynamicObject> values = BusinessDataServiceHelper.loadFromCache("cas_cashmgtinit", qFilters);

        Set<Long> periodTypeIds = new HashSet<>(16);
        Set<String> emptyPeriodTypeIds = new HashSet<>(16);
        // Initialisation records without a period type add nothing to the filter; their
        // organisation names are only logged.
        for (DynamicObject data : values.values()) {
            DynamicObject periodtypeObj = data.getDynamicObject("periodtype");
            if (EmptyUtil.isNoEmpty(periodtypeObj)) {
                periodTypeIds.add(periodtypeObj.getLong("id"));
            } else {
                emptyPeriodTypeIds.add(data.getDynamicObject("org").getString("name"));
            }
        }
        if (emptyPeriodTypeIds.size() > 0) {
            log.info("this org has no periodtype:" + SerializationUtils.toJsonString(emptyPeriodTypeIds));
        }

        BasedataEdit startbasedataEditF7 = this.getControl("filter_startperiod");
        startbasedataEditF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // Start and end pickers get the same period type filter, so both offer only periods of
            // the selected organisations' period types.
            QFilter qFilterOfPeriod = new QFilter("periodtype", "in", periodTypeIds);
            showParameter.getListFilterParameter().setFilter(qFilterOfPeriod);
        });

        BasedataEdit endbasedataEditF7 = this.getControl("filter_endperiod");
        endbasedataEditF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            QFilter qFilterOfPeriod = new QFilter("periodtype", "in", periodTypeIds);
            showParameter.getListFilterParameter().setFilter(qFilterOfPeriod);
        });
    }

    /**
     * 初始化业务类别过滤
     */
    private void initBillTypeF7() {
        // The business category is stored as a comma-separated string; with none chosen at
        // registration, no filter is attached to the base picker.
        Object billType = this.getModel().getValue("filter_billtype");
        if (null == billType || "".equalsIgnoreCase(billType.toString())) {
            return;
        }

        // A limit of -1 keeps empty tokens, which the loop then drops: ",A,B," splits into "",
        // "A", "B", "" and yields the set {A, B}.
        String[] arr = billType.toString().split(",", -1);
        Set<String> billTypeSet = new HashSet<String>();
        for (int i = 0; i < arr.length; i++) {
            String billTypeStr = arr[i];
            if (null != billTypeStr && !"".equalsIgnoreCase(billTypeStr)) {
                billTypeSet.add(billTypeStr);
            }
        }

        BasedataEdit basedataEditF7 = this.getControl("filter_billtypebase");
        basedataEditF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // Offered bases are limited to those whose settlementtype is among the chosen
            // categories.
            QFilter qFilterOfBillType = new QFilter("settlementtype", "in", billTypeSet);
            showParameter.getListFilterParameter().setFilter(qFilterOfBillType);
        });
    }


    /**
     * Collects the ids of a multi-select basedata collection by reading each row's fbasedataid
     * primary key, assumed to be a Long.
     */
    private List<Long> getIdList(DynamicObjectCollection coll) {
        List<Long> idList = new ArrayList(coll.size());

        for (int i = 0; i < coll.size(); i++) {
            idList.add((Long) ((DynamicObject) coll.get(i)).getDynamicObject("fbasedataid").getPkValue());
        }

        return idList;
    }

    /**
     * Prefers the current organisation when it is a bankroll organisation; otherwise it takes the
     * first bank organisation authorized for this form's entity, or returns null when there is
     * none.
     */
    public Long getFisBankRollOrg() {
        RequestContext requestContext = RequestContext.get();
        DynamicObject currentOrg = checkCurrentBankOrg();

        //如果不为空且isbankroll为true的，那么将返回
        if (currentOrg != null && currentOrg.getBoolean("fisbankroll")) {
            return currentOrg.getLong("id");
        }

        // The entity name of the model serves as the form id for the permission lookup, and the
        // user id string is parsed with Long.valueOf.
        List<Long> authorizedBankOrgId = OrgHelper
                .getAuthorizedBankOrgId(Long.valueOf(requestContext.getUserId()),
                        getModel().getDataEntityType().getName(), "47150e89000000ac");
        if (authorizedBankOrgId != null && authorizedBankOrgId.size() > 0) {
            return authorizedBankOrgId.get(0);
        }

        //如果 authorizedBankOrgId 为空
        return null;
    }

    /**
     * Loads the request's current organisation from the bos_org cache and returns it only when its
     * fisbankroll flag is true, otherwise null.
     */
    public DynamicObject checkCurrentBankOrg() {
        RequestContext requestContext = RequestContext.get();

        long orgId = requestContext.getOrgId();

        DynamicObjectType orgType = EntityMetadataCache.getDataEntityType("bos_org");
        DynamicObject currentOrg = BusinessDataServiceHelper.loadSingleFromCache(orgId, orgType);
        // 判断当前组织是否为银行组织
        if (currentOrg.getBoolean("fisbankroll")) {
            return currentOrg;
        }

        return null;
    }

    /**
     * Column visibility is decided per group: every child of a group takes the visibility of the
     * group's own field key, and top-level plain columns are left untouched.
     */
    @Override
    public void afterCreateColumn(CreateColumnEvent event) {
        super.afterCreateColumn(event);
        //获取过滤条件
        FilterInfo filter = event.getQueryParam().getFilter();
        //获取其数据分类
        String dataType = filter.getString("filter_datatype");

        List<AbstractReportColumn> columns = event.getColumns();
        for (AbstractReportColumn column : columns) {
            // 列组
            if (column instanceof ReportColumnGroup) {
                ReportColumnGroup cols = (ReportColumnGroup) column;
                // 列
                List<AbstractReportColumn> children = cols.getChildren();
                for (AbstractReportColumn column1 : children) {
                    String key = cols.getFieldKey();
                    ReportColumn col = (ReportColumn) column1;
                    // Data type "A" shows only groups listed in fieldArr_rec_key; any other value,
                    // compared ignoring case, shows only groups in fieldArr_pay_key.
                    if (dataType.equalsIgnoreCase("A")) {
                        //A：只显示收票字段
                        List<String> payList = Arrays.asList(BillTradeConstant.fieldArr_rec_key);
                        if (payList.contains(key)) {
                            col.setHide(false);
                        } else {
                            col.setHide(true);
                        }
                    } else {
                        //其他：只显示付票字段
                        List<String> recList = Arrays.asList(BillTradeConstant.fieldArr_pay_key);
                        if (recList.contains(key)) {
                            col.setHide(false);
                        } else {
                            col.setHide(true);
                        }
                    }
                }
            }
        }
    }
}
