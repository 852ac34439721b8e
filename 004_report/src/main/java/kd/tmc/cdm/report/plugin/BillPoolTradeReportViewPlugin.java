/*
 * Drives the filter form of a bill pool trade report. registerListener attaches the F7 picker
 * filters, and beforeBindData fills in a default organization, exchange rate table, periods and
 * statistic currency. afterBindData then sets whether the organization is required, and
 * propertyChanged clears fields that depend on a changed one. Before a query runs, verifyQuery
 * checks the filters in a fixed order and beforeQuery copies the currency settings into the query
 * filter. afterCreateColumn shows or hides the child columns of each column group by the chosen
 * data type.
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
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.enums.ReportOrgQueryWayEnum;
import kd.tmc.fbp.common.helper.SystemStatusCtrolHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * <p>票据池交易报表 - 查询界面插件</p>
 */
public class BillPoolTradeReportViewPlugin extends AbstractReportFormPlugin {
    /**
     * Used only for tracing how beforeBindData picks the default organization and which
     * organizations lack a period type.
     */
    private static final Log log = LogFactory.getLog(BillPoolTradeReportViewPlugin.class);

    /**
     * Form field keys. BILLTYPEBASE depends on BILLTYPE: its picker is filtered by the category,
     * and it is cleared when the category changes.
     */
    private final static String BILLTYPE = "filter_billtype";
    private final static String BILLTYPEBASE = "filter_billtypebase";
    private final static String QUERY_WAY = "filter_queryway";
    private final static String ORG = "filter_org";

    /**
     * Runs the checks in a fixed order and stops at the first failure, showing a three-second tip
     * and returning false. Only when every check passes does it defer to the superclass. A null
     * filter skips all checks.
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        FilterInfo filterInfo = queryParam.getFilter();
        if (filterInfo == null)
            return super.verifyQuery(queryParam);
        // The query way is read from the model, not from filterInfo. The organization is mandatory
        // only when this value equals the ORG enum value.
        String queryWay = (String) this.getModel().getValue(QUERY_WAY);
        if (ReportOrgQueryWayEnum.ORG.getValue().equals(queryWay)) {
            Object org_ = filterInfo.getValue("filter_org");
            if (null == org_) {
                this.getView().showTipNotification(ResManager.loadKDString("资金组织不能为空。", "BillTradeQueryQingViewPlugin11", "tmc-cdm-report"), 3000);
                return false;
            }
        }
        // Despite its name, this variable holds the business category value.
        Object date = filterInfo.getValue(BILLTYPE);
        if (date == null) {
            this.getView().showTipNotification(ResManager.loadKDString("业务类别不能为空。", "BillTradeQueryQingViewPlugin5", "tmc-cdm-report"), 3000);
            return false;
        }
        Object exratetable = filterInfo.getValue("filter_exratetable");
        if (exratetable == null) {
            this.getView().showTipNotification(ResManager.loadKDString("汇率表条件不能为空！", "BillTradeQueryQingViewPlugin0", "tmc-cdm-report"), 3000);
            return false;
        }
        // The statistic currency is read from the model rather than from the filter; beforeQuery
        // copies it into the filter for the same reason.
        DynamicObject statCurrency = (DynamicObject) this.getModel().getValue("filter_statcurrency");
        if (statCurrency == null) {
            this.getView().showTipNotification(ResManager.loadKDString("统计币别不能为空！", "BillTradeQueryQingViewPlugin1", "tmc-cdm-report"), 3000);
            return false;
        }
        Object rangeQueryWay = filterInfo.getValue("filter_rangequeryway");
        if (rangeQueryWay == null) {
            this.getView().showTipNotification(ResManager.loadKDString("查询方式不能为空。", "BillTradeQueryQingViewPlugin13", "tmc-cdm-report"), 3000);
            return false;
        }
        // "A" selects a date range and "B" a period range, both compared case-insensitively. Any
        // other value skips the range checks entirely.
        if (rangeQueryWay.toString().equalsIgnoreCase("A")) {
            Date dateStart = (Date) filterInfo.getValue("filter_startdate");
            Date dateEnd = (Date) filterInfo.getValue("filter_enddate");
            if (dateStart == null) {
                this.getView().showTipNotification(ResManager.loadKDString("开始日期不能为空。", "BillTradeQueryQingViewPlugin2", "tmc-cdm-report"), 3000);
                return false;
            }
            if (dateEnd == null) {
                this.getView().showTipNotification(ResManager.loadKDString("结束日期不能为空！", "BillTradeQueryQingViewPlugin6", "tmc-cdm-report"), 3000);
                return false;
            }
            // after() is strict, so a start date equal to the end date passes.
            if (dateStart.after(dateEnd)) {
                this.getView().showTipNotification(ResManager.loadKDString("开始日期不能晚于结束日期！", "BillTradeQueryQingViewPlugin9", "tmc-cdm-report"), 3000);
                return false;
            }
        } else if (rangeQueryWay.toString().equalsIgnoreCase("B")) {
            DynamicObject dateStart = (DynamicObject) filterInfo.getValue("filter_startperiod");
            DynamicObject dateEnd = (DynamicObject) filterInfo.getValue("filter_endperiod");
            if (dateStart == null) {
                this.getView().showTipNotification(ResManager.loadKDString("开始期间不能为空！", "BillTradeQueryQingViewPlugin7", "tmc-cdm-report"), 3000);
                return false;
            }
            if (dateEnd == null) {
                this.getView().showTipNotification(ResManager.loadKDString("结束期间不能为空！", "BillTradeQueryQingViewPlugin8", "tmc-cdm-report"), 3000);
                return false;
            }
            // Compares the begin date of the start period with the end date of the end period, so
            // choosing the same period for both always passes.
            Date dateStartOfPerid = (Date) dateStart.getDate("begindate");
            Date dateEndOfPerid = (Date) dateEnd.getDate("enddate");
            if (dateStartOfPerid.after(dateEndOfPerid)) {
                this.getView().showTipNotification(ResManager.loadKDString("开始期间的开始日期不能晚于结束期间的结束日期！", "BillTradeQueryQingViewPlugin10", "tmc-cdm-report"), 3000);
                return false;
            }
        }
        return super.verifyQuery(queryParam);
    }

    /**
     * The superclass runs first. Then the statistic currency and the currency unit are added from
     * the model to the query filter, so the query side receives them even though verifyQuery reads
     * the currency from the model.
     */
    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        DynamicObject currency = (DynamicObject) this.getModel().getValue("filter_statcurrency");
        queryParam.getFilter().addFilterItem("filter_statcurrency", currency);
        String currencyUnit = (String) this.getModel().getValue("filter_currencyunit");
        queryParam.getFilter().addFilterItem("filter_currencyunit", currencyUnit);
    }

    /**
     * Each helper reads model values at registration time. The period and category pickers
     * therefore filter by whatever values exist then, and get no listener if those values are
     * empty.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 注册F7选择事件
        initCompanyF7();
        initBillTypeF7();
        initPeriodF7();
        initPoolF7();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first entry of the change set is read for the old and new values.
        String pro = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // 旧值
        Object oldValue = changeSet[0].getOldValue();
        // 新值
        Object newValue = changeSet[0].getNewValue();
        switch (pro) {

            // Clears the dependent base data field, because its picker is restricted to the old
            // category.
            case BILLTYPE:
                if (newValue != oldValue) {
                    this.getModel().setValue(BILLTYPEBASE, null);
                }
                break;
            // Choosing this field with no category set only shows a tip; the chosen value is kept.
            case BILLTYPEBASE:
                Object billType = this.getModel().getValue(BILLTYPE);
                if (null == billType || "".equalsIgnoreCase(billType.toString())) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择业务类别！", "BillPoolTradeReportViewPlugin2", "tmc-cdm-report"), 3000);
                }
                break;
            // Clears both periods, because the valid periods depend on the period types of the
            // selected organizations.
            case ORG:
                if (newValue != oldValue) {
                    this.getModel().setValue("filter_startperiod", null);
                    this.getModel().setValue("filter_endperiod", null);
                }
                break;
            // Switching the query way turns the requirement on filter_org on or off.
            case QUERY_WAY:
                this.setOrgPropMustInput();
                break;
        }
    }

    /**
     * Fills defaults only when filter_org is empty. It first takes the first authorized
     * organization. If getFisBankRollOrg finds an organization with finished cash initialization,
     * that one is used instead; otherwise the first initialized authorized organization is used.
     * Either of these also sets the exchange table and both periods. Last, the statistic currency
     * is filled in from the chosen organization.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        DynamicObjectCollection companyList = (DynamicObjectCollection) this.getModel().getValue("filter_org");
        if ((companyList != null) && (companyList.size() != 0))
            return;
        // 默认资金组织
        Long fisBankRollOrg = getFisBankRollOrg();
        log.info("fisBankRollOrg:" + fisBankRollOrg);
        DynamicObjectCollection orgList = (DynamicObjectCollection) OrgHelper.getAuthorizedBankOrg(
                RequestContext.get().getCurrUserId(), "cdm_report_billpooltrade", "47150e89000000ac");
        // Stays empty when no organization is authorized, which skips the currency defaults below.
        Object[] arrObj = new Object[] {};
        if (orgList.size() > 0) {
            log.info("orgList size > 0:");
            // The first authorized organization becomes the default even if its cash
            // initialization is not finished.
            arrObj = new Object[] {((DynamicObject) orgList.get(0)).getPkValue()};
            this.getModel().setValue("filter_org", arrObj);
            // coll holds the authorized organizations whose cash initialization record has
            // isfinishinit = "1".
            DynamicObjectCollection coll = QueryServiceHelper.query("queryCashInit", "cas_cashmgtinit",
                                                                    "org as id",
                                                                    new QFilter[] {
                                                                            new QFilter("org", "in",
                                                                                        OrgHelper.getIdList(orgList)),
                                                                            new QFilter(
                                                                                    "isfinishinit", "=",
                                                                                    "1")},
                                                                    null);
            // When no fund organization is found, the first authorized organization stays selected
            // and no exchange table or period default is set.
            if (fisBankRollOrg != null) {
                DynamicObjectCollection queryFisBankRollOrg = QueryServiceHelper
                        .query("queryCashInit", "cas_cashmgtinit", "org as id",
                               new QFilter[] {new QFilter("org", "in", new Long[] {fisBankRollOrg}),
                               new QFilter("isfinishinit", "=", "1")}, null);
                if (queryFisBankRollOrg.size() > 0) {
                    this.getModel().setValue("filter_org", new Object[] {fisBankRollOrg});
                    arrObj = new Object[] {fisBankRollOrg};
                    // The status control record supplies the exchange table and the current
                    // period. Both period fields get the current period, giving a one-period
                    // range.
                    DynamicObject initObj = getCasInitInfo(fisBankRollOrg.longValue());
                    this.getModel().setValue("filter_exratetable",
                                             initObj.getDynamicObject("exratetable").getPkValue());
                    this.getModel().setValue("filter_endperiod",
                                             initObj.getDynamicObject("currentperiod").getPkValue());
                    this.getModel().setValue("filter_startperiod",
                                             initObj.getDynamicObject("currentperiod").getPkValue());
                } else {
                    // Fallback: the first authorized organization that has finished cash
                    // initialization.
                    if (null != coll && coll.size() > 0) {
                        log.info(fisBankRollOrg + " is not in casInit!");
                        long orgId = ((DynamicObject) coll.get(0)).getLong("id");
                        arrObj = new Object[] {Long.valueOf(orgId)};
                        this.getModel().setValue("filter_org", arrObj);
                        DynamicObject initObj = getCasInitInfo(orgId);
                        this.getModel().setValue("filter_exratetable",
                                                 initObj.getDynamicObject("exratetable").getPkValue());
                        this.getModel().setValue("filter_endperiod",
                                                 initObj.getDynamicObject("currentperiod").getPkValue());
                        this.getModel().setValue("filter_startperiod",
                                                 initObj.getDynamicObject("currentperiod").getPkValue());

                    } else {
                        // Leaves the first authorized organization selected, without exchange
                        // table or period defaults.
                        log.info(fisBankRollOrg + " is not in casInit and coll is null!");
                    }
                }
            }
        }

        // arrObj[0] is whichever organization was finally chosen above.
        if (!EmptyUtil.isEmpty(arrObj)) {

            // Prefers the organization's base currency. Otherwise it uses the accounting system
            // record where the organization is baseacctorg, which also overwrites the exchange
            // table. For example, org 100 has no base currency, and its accounting system has
            // basecurrrency 1 and exratetable 2: the statistic currency becomes 1 and the exchange
            // table becomes 2.
            DynamicObject baseCurrency = OrgHelper.getBaseCurrency((Long) arrObj[0]);
            if (baseCurrency != null) {
                this.getModel().setValue("filter_statcurrency", baseCurrency.getPkValue());
            } else {
                String select = "basecurrrency,exratetable";
                Long org = (Long) arrObj[0];
                DynamicObject base = QueryServiceHelper.queryOne("bd_accountingsys_base", select,
                                                                 new QFilter("baseacctorg", "=", org).toArray());
                if (null != base) {
                    this.getModel().setValue("filter_statcurrency", Long.valueOf(base.getLong("basecurrrency")));
                    this.getModel().setValue("filter_exratetable", Long.valueOf(base.getLong("exratetable")));
                }
            }
        }
    }

    /**
     * Applies the required state after the defaults are bound, so the initial query way is
     * honored.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.setOrgPropMustInput();
    }

    /**
     * filter_org is required only when the query way equals the ORG enum value. The flag is
     * applied through the helper on every call, so it also turns the requirement off.
     */
    private void setOrgPropMustInput() {
        boolean isMustInput = ReportOrgQueryWayEnum.ORG.getValue().equals(this.getModel().getValue("filter_queryway"));
        TmcViewInputHelper.registerMustInput(this.getView(), isMustInput, new String[] {"filter_org"});
    }

    /**
     * Passes the organization id to the system status helper, boxed as a Long.
     */
    private DynamicObject getCasInitInfo(long orgId) {
        return SystemStatusCtrolHelper.getSystemStatusCtrol(Long.valueOf(orgId));
    }

    /**
     * 资金组织 F7
     *
     */
    private void initCompanyF7() {
        // The filter is built each time the picker opens. It takes the organizations authorized
        // for the current app and the cdm_report_billstrade entity, keeps only those that have a
        // cash initialization record, and lists only those. Unlike beforeBindData, no isfinishinit
        // condition is applied here.
        BasedataEdit acctbankF7 = (BasedataEdit) this.getControl(ORG);
        acctbankF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            String appId = this.getView().getFormShowParameter().getAppId();
            List<Long> authOrgList =
                    (List<Long>) TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), appId,
                                                                         "cdm_report_billstrade",
                                                                         "47150e89000000ac");
            DynamicObjectCollection coll = QueryServiceHelper.query("queryCashInit", "cas_cashmgtinit", "org as id",
                                                                    new QFilter[] {
                                                                            new QFilter("org", "in", authOrgList)},
                                                                    null);
            QFilter qFilterOfBank = new QFilter("id", "in", OrgHelper.getIdList(coll));
            showParameter.getListFilterParameter().setFilter(qFilterOfBank);
        });

    }

    /**
     * 开始期间,结束期间 F7事件
     */
    private void initPeriodF7() {
        // Each row of the multi-select organization value holds its organization in fbasedataid.
        // With no organization at registration, no period listener is added.
        DynamicObjectCollection company = (DynamicObjectCollection) this.getModel().getValue("filter_org");
        if ((null == company) || (0 == company.size()))
            return;
        Set<Long> companyIds =
                (Set<Long>) company.stream().map(e -> e.getDynamicObject("fbasedataid").getLong("id"))
                        .collect(Collectors.toSet());
        QFilter[] filters = {new QFilter("org", "in", companyIds)};
        // Loads the cash initialization records of the selected organizations from cache. Each
        // record with a period type adds that type's id. Records without one add their
        // organization's name to a set that is only logged.
        Map<Object, DynamicObject> values = BusinessDataServiceHelper.loadFromCache("cas_cashmgtinit", filters);
        Set<Long> periodTypeIds = new HashSet<>(16);
        Set<String> emptyPeriodTypeIds = new HashSet<>(16);
        for (DynamicObject data : values.values()) {
            DynamicObject periodtypeObj = data.getDynamicObject("periodtype");
            if (EmptyUtil.isNoEmpty(periodtypeObj)) {
                periodTypeIds.add(data.getDynamicObject("periodtype").getLong("id"));
            } else {
                emptyPeriodTypeIds.add(data.getDynamicObject("org").getString("name"));
            }
        }
        if (emptyPeriodTypeIds.size() > 0) {
            log.info("this org has no periodtype:" + SerializationUtils.toJsonString(emptyPeriodTypeIds));
        }
        BasedataEdit startbasedataEditF7 = (BasedataEdit) this.getControl("filter_startperiod");
        startbasedataEditF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // Both period pickers share one periodTypeIds set, captured once when the listeners
            // are registered.
            QFilter qFilterOfPeriod = new QFilter("periodtype", "in", periodTypeIds);
            showParameter.getListFilterParameter().setFilter(qFilterOfPeriod);
        });
        BasedataEdit endbasedataEditF7 = (BasedataEdit) this.getControl("filter_endperiod");
        endbasedataEditF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            QFilter qFilterOfPeriod = new QFilter("periodtype", "in", periodTypeIds);
            showParameter.getListFilterParameter().setFilter(qFilterOfPeriod);
        });
    }

    /**
     * 业务类别F7关联
     *
     */
    private void initBillTypeF7() {
        // The category is a comma-separated string. split with -1 keeps empty pieces, and these
        // are then skipped; for example "X,,Y," yields {X, Y}.
        Object billType = this.getModel().getValue(BILLTYPE);
        if (null == billType || "".equalsIgnoreCase(billType.toString()))
            return;

        String[] arr = billType.toString().split(",", -1);
        Set<String> billTypeSet = new HashSet<>();
        for (int i = 0; i < arr.length; i++) {
            String billTypeStr = arr[i];
            if (null == billTypeStr || "".equalsIgnoreCase(billTypeStr))
                continue;
            billTypeSet.add(billTypeStr);
        }

        BasedataEdit basedataEditF7 = (BasedataEdit) this.getControl(BILLTYPEBASE);
        basedataEditF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // Base data is restricted to entries whose settlementtype is one of the selected
            // categories.
            QFilter qFilterOfBillType = new QFilter("settlementtype", "in", billTypeSet);
            showParameter.getListFilterParameter().setFilter(qFilterOfBillType);
        });
    }

    /**
     * 商业汇票池
     */
    private void initPoolF7() {
        // Evaluated each time the picker opens. It lists only enabled pools whose company is among
        // the organizations authorized for the current app and the cdm_billpool entity.
        BasedataEdit billPool = (BasedataEdit) this.getControl("filter_billtradepool");
        billPool.addBeforeF7SelectListener(evt -> {
            ListShowParameter parameter = (ListShowParameter) evt.getFormShowParameter();
            String appId = this.getView().getFormShowParameter().getAppId();
            Long userId = RequestContext.get().getCurrUserId();
            List<Long> authOrgIds = TmcOrgDataHelper.getAuthorizedBankOrgId(userId, appId, "cdm_billpool",
                                                                            "47150e89000000ac");
            QFilter companyFilter = new QFilter("company.id", "in", authOrgIds);
            QFilter enableFilter = new QFilter("enable", "=", BaseEnableEnum.ENABLE.getValue());
            parameter.getListFilterParameter().setFilter(companyFilter.and(enableFilter));
        });
    }

    /**
     * Maps each row's fbasedataid primary key to a Long, keeping the row order. The cast requires
     * Long keys.
     */
    private List<Long> getIdList(DynamicObjectCollection coll) {
        List<Long> idList = new ArrayList<Long>(coll.size());
        for (int i = 0; i < coll.size(); i++) {
            idList.add((Long) ((DynamicObject) coll.get(i)).getDynamicObject("fbasedataid").getPkValue());
        }
        return idList;
    }

    /**
     * Returns the current organization when it is flagged fisbankroll. Otherwise it returns the
     * first authorized bank organization for the model's entity name, or null if there is none.
     */
    public Long getFisBankRollOrg() {
        RequestContext requestContext = RequestContext.get();

        DynamicObject currentOrg = checkCurrentBankOrg();
        // checkCurrentBankOrg already returns only flagged organizations, so the flag is checked a
        // second time here.
        if (currentOrg != null && currentOrg.getBoolean("fisbankroll")) {
            return currentOrg.getLong("id");
        }
        List<Long> authorizedBankOrgId =
                OrgHelper.getAuthorizedBankOrgId(Long.valueOf(requestContext.getUserId()),
                                                 this.getModel().getDataEntityType().getName(),
                                                 "47150e89000000ac");
        if (authorizedBankOrgId != null && authorizedBankOrgId.size() > 0) {
            return authorizedBankOrgId.get(0);
        }
        return null;
    }

    /**
     * Loads the organization from the request context out of the bos_org cache, and returns it
     * only when its fisbankroll flag is true; otherwise it returns null.
     */
    public DynamicObject checkCurrentBankOrg() {
        RequestContext requestContext = RequestContext.get();
        long orgId = requestContext.getOrgId();
        DynamicObjectType orgType = EntityMetadataCache.getDataEntityType("bos_org");
        DynamicObject currentOrg = BusinessDataServiceHelper.loadSingleFromCache(orgId, orgType);
        if (currentOrg.getBoolean("fisbankroll")) {
            return currentOrg;
        }
        return null;
    }

    /**
     * Only children of a ReportColumnGroup are changed; top-level plain columns keep their
     * visibility. The decision uses the group's field key, so all children of a group are shown or
     * hidden together. dataType "A" checks fieldArr_rec_key, any other non-empty value checks
     * fieldArr_pay_key, and null or empty checks fieldArr_pool_key.
     */
    @Override
    public void afterCreateColumn(CreateColumnEvent event) {
        super.afterCreateColumn(event);
        FilterInfo filter = event.getQueryParam().getFilter();
        String dataType = filter.getString("filter_datatype");
        List<AbstractReportColumn> columns = event.getColumns();
        
        for (AbstractReportColumn column : columns) {
            if (column instanceof ReportColumnGroup) {
                ReportColumnGroup cols = (ReportColumnGroup) column;
                List<AbstractReportColumn> children = cols.getChildren();
                for (AbstractReportColumn childColumn : children) {
                    String key = cols.getFieldKey(); 
                    // Each child of a group is cast to ReportColumn, so group children are
                    // expected to be plain columns.
                    ReportColumn col = (ReportColumn) childColumn;
                    if (null != dataType && !"".equalsIgnoreCase(dataType)) {
                        if (dataType.equalsIgnoreCase("A")) {//应付
                            List<String> payList = Arrays.asList(BillTradeConstant.fieldArr_rec_key);
                            if (payList.contains(key)) {
                                //需要展示
                                col.setHide(false);
                            } else {
                                //隐藏
                                col.setHide(true);
                            }
                        } else {//应收
                            List<String> recList = Arrays.asList(BillTradeConstant.fieldArr_pay_key);
                            if (recList.contains(key)) {
                                //需要展示
                                col.setHide(false);
                            } else {
                                //隐藏
                                col.setHide(true);
                            }
                        }
                    } else {//票据池总览表
                        // With no data type chosen, only groups listed in the pool key array stay
                        // visible.
                        List<String> poolList = Arrays.asList(BillTradeConstant.fieldArr_pool_key);
                        if (poolList.contains(key)) {
                            //需要展示
                            col.setHide(false);
                        } else {
                            //隐藏
                            col.setHide(true);
                        }
                    }
                }
            }
        }
    }
}
