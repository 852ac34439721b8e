/*
 * Drives the filter panel of a bill report: on a new form it fills the fund-organization filter
 * with a default org and copies that org's exchange-rate table and standard currency from its
 * cas_cashmgtinit record. The org picker offers only authorized orgs that have such a record. The
 * filter_queryway value decides whether filter_org is required; this is re-evaluated after binding
 * and on every change of that field. Before a query runs, verifyQuery checks the org or org-view
 * choice, rate table, statistics currency and currency unit, and beforeQuery applies common
 * filters passed in serialized through the show parameters.
 */
package kd.tmc.cdm.report.plugin.view;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.tmc.cdm.report.helper.OrgHelper;
import kd.tmc.cdm.report.helper.ReportDataHelper;
import kd.tmc.fbp.common.enums.ReportOrgQueryWayEnum;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class BillBaseViewPlugin extends AbstractReportFormPlugin {


    /**
     * Query parameters converted by ReportDataHelper; built from the first ReportQueryParam seen
     * and returned unchanged on later calls (see getParamMap).
     */
    private Map<String, Object> paramMap = null;
    private static final String SYSTEM_TYPE = "tmc-cdm-report";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The picker filter is attached here so that it is in place before the user can open the
        // filter_org selector.
        this.initCompanyF7();
    }

    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //默认组织
        defaultOrg();
    }

    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Runs after binding so the required flag matches the query way loaded into the model, not
        // only later user changes.
        this.setOrgPropMustInput();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String pro = e.getProperty().getName();
        // Only a change of the query way can change whether filter_org is required.
        if ("filter_queryway".equals(pro)) {
            this.setOrgPropMustInput();
        }
    }

    /**
     * 设置组织是否必录
     */
    private void setOrgPropMustInput() {
        // True only when the query way equals the ORG enum value; any other value, including null,
        // leaves filter_org optional.
        boolean isMustInput = ReportOrgQueryWayEnum.ORG.getValue().equals(this.getModel().getValue("filter_queryway"));
        TmcViewInputHelper.registerMustInput(this.getView(), isMustInput, new String[]{"filter_org"});

    }

    @Override
    public boolean verifyQuery(ReportQueryParam param) {
        // The query way comes from the converted parameters, while the org list is read straight
        // from the model.
        Map<String, Object> paramMap = this.getParamMap(param);
        MulBasedataDynamicObjectCollection companyList = (MulBasedataDynamicObjectCollection)this.getModel().getValue("filter_org");
        String queryType = (String)paramMap.get("filter_queryway");
        // Query ways other than "org" and "orgview" skip all org checks and go on to the
        // rate-table check.
        if ("org".equals(queryType)) {
            if (EmptyUtil.isEmpty(companyList)) {
                this.getView().showTipNotification(ResManager.loadKDString("资金组织不能为空。", "BillBaseViewPlugin0", "tmc-cdm-report", new Object[0]));
                return false;
            }
        } else if ("orgview".equals(queryType)) {
            DynamicObject companyView = (DynamicObject)paramMap.get("filter_orgview");
            if (EmptyUtil.isEmpty(companyView)) {
                this.getView().showTipNotification(ResManager.loadKDString("资金组织视图不能为空。", "BillBaseViewPlugin1", "tmc-cdm-report", new Object[0]));
                return false;
            } else {
                String companyViewNum = companyView.getString("number");
                // The view's primary key is added to the filter before the root and org checks, so
                // it stays on param even if one of those checks then returns false.
                param.getFilter().addFilterItem("companyviewnum", companyView.getPkValue());
                // An org view without a resolvable root node is reported as a configuration
                // problem.
                String orgRootId = getOrgRootId(companyViewNum);
                if (EmptyUtil.isEmpty(orgRootId)) {
                    this.getView().showTipNotification(ResManager.loadKDString("资金组织视图[%s]配置异常，请检查。", "BillBaseViewPlugin4", "tmc-cdm-report", new Object[]{companyViewNum}));
                    return false;
                } else {
                    // The org id list is used here only to reject a view that has no orgs.
                    List<Long> allOrgIds = OrgUnitServiceHelper.getAllOrg(companyViewNum);
                    if (EmptyUtil.isEmpty(allOrgIds)) {
                        this.getView().showTipNotification(ResManager.loadKDString("资金组织视图对应的组织为空。", "BillBaseViewPlugin5", "tmc-cdm-report", new Object[0]));
                        return false;
                    }
                }
            }
        }

        // The rate table is read from the query filter, while the statistics currency and currency
        // unit below are read from the model.
        DynamicObject rateTable = (DynamicObject)param.getFilter().getFilterItem("filter_exratetable").getValue();
        if (EmptyUtil.isEmpty(rateTable)) {
            this.getView().showTipNotification(ResManager.loadKDString("汇率表条件不能为空。", "BillBaseViewPlugin2", "tmc-cdm-report", new Object[0]));
            return false;
        } else {
            DynamicObject reportCurrency = (DynamicObject)this.getModel().getValue("filter_statcurrency");
            if (EmptyUtil.isEmpty(reportCurrency)) {
                this.getView().showTipNotification(ResManager.loadKDString("统计币别条件不能为空。", "BillBaseViewPlugin3", "tmc-cdm-report", new Object[0]));
                return false;
            } else {
                Object unit = this.getModel().getValue("filter_currencyunit");
                // The currency unit is checked only for null, not with EmptyUtil like the other
                // conditions.
                if (unit == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("货币单位不能为空。", "BillBaseViewPlugin6", "tmc-cdm-report", new Object[0]));
                    return false;
                } else {
                    return true;
                }
            }
        }
    }

    public void beforeQuery(ReportQueryParam param) {
        ReportShowParameter formShowParameter = (ReportShowParameter)this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        Map<String, QFilter> commFilters = null;
        // Common filters arrive as a Base64 string in the custom params; an empty or missing value
        // leaves the query's common filter untouched.
        if (!EmptyUtil.isEmpty(customParams.get("commFilters"))) {
            commFilters = (Map)SerializationUtils.deSerializeFromBase64((String)customParams.get("commFilters"));
        }

        if (null != commFilters) {
            param.getFilter().setCommFilter(commFilters);
        }

        // The superclass runs after the common filter is set, so it sees the updated param.
        super.beforeQuery(param);
    }


    private void initCompanyF7() {
        BasedataEdit companyF7 = (BasedataEdit)this.getControl("filter_org");
        companyF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            // Authorized bank orgs for the current user, this app and this form's entity under the
            // given permission item id.
            List<Long> authOrgList = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), this.getView().getFormShowParameter().getAppId(), this.getModel().getDataEntityType().getName(), "47150e89000000ac");
            // Keeps only authorized orgs that have a cas_cashmgtinit record; e.g. authorized orgs
            // 1, 2 and 3 with cash-init records for 2 and 3 make the picker list only 2 and 3.
            DynamicObjectCollection coll = QueryServiceHelper.query("queryCashInit", "cas_cashmgtinit", "org as id", new QFilter[]{new QFilter("org", "in", authOrgList)}, null);
            QFilter qFilterOfBank = new QFilter("id", "in", OrgHelper.getIdList(coll));
            showParameter.getListFilterParameter().setFilter(qFilterOfBank);
        });
    }
    private void defaultOrg(){
        Long org = RequestContext.get().getOrgId();
        String appId =this.getView().getFormShowParameter().getAppId();
        List<Long> authOrgIds = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), appId, this.getModel().getDataEntityType().getName(), "47150e89000000ac");
        DynamicObjectCollection orgDy = (DynamicObjectCollection)this.getModel().getValue("filter_org");
        DynamicObject dynamicObjects;
        // Defaults are applied only when the user has authorized orgs and no org is already
        // selected, so existing selections are never overwritten.
        if (authOrgIds!=null&&!authOrgIds.isEmpty()&&orgDy.size()==0){
            // The current org is preferred if it is authorized; otherwise the first authorized org
            // is used.
            if (authOrgIds.contains(org)){
                // Unlike the other branch, the loaded org is placed in the filter without an
                // emptiness check.
                dynamicObjects =  BusinessDataServiceHelper.loadSingle(org, EntityMetadataCache.getDataEntityType("bos_org"));
                DynamicObjectCollection dynamicObjects1=new DynamicObjectCollection();
                dynamicObjects1.add(dynamicObjects);
                getModel().setValue("filter_org",dynamicObjects1);
            }else{
                dynamicObjects = BusinessDataServiceHelper.loadSingle(authOrgIds.get(0), EntityMetadataCache.getDataEntityType("bos_org"));
                if (EmptyUtil.isNoEmpty(dynamicObjects)){
                    DynamicObjectCollection dynamicObjects1=new DynamicObjectCollection();
                    dynamicObjects1.add(dynamicObjects);
                    getModel().setValue("filter_org",dynamicObjects1);
                }
            }
            // Rate table and currency are defaulted only once an org object was loaded.
            if (dynamicObjects!=null){
                DynamicObjectCollection coll = QueryServiceHelper.query("queryCashInit", "cas_cashmgtinit", "exratetable,standardcurrency", new QFilter[]{new QFilter("org", "=", dynamicObjects.getPkValue())}, null);
                if (coll!=null&&!coll.isEmpty()){
                    // Values are taken from the first matching cash-init record and set by id into
                    // the two basedata filters.
                    getModel().setValue("filter_statcurrency",((DynamicObject)coll.get(0)).getLong("standardcurrency"));
                    getModel().setValue("filter_exratetable",((DynamicObject)coll.get(0)).getLong("exratetable"));
                }
            }
        }

    }

    /**
     * Returns the root node id of the org tree for the given view number, or null when no root
     * node is found.
     */
    private static String getOrgRootId(String orgViewNumber) {
        OrgTreeParam param = new OrgTreeParam();
        param.setOrgViewNumber(orgViewNumber);
        TreeNode rootNode = OrgUnitServiceHelper.getTreeRootNodeById(param);
        return rootNode != null ? rootNode.getId() : null;
    }

    /**
     * Converts the parameters only on the first call; later calls return the stored map even if a
     * different param is passed.
     */
    private Map<String, Object> getParamMap(ReportQueryParam param) {
        if (this.paramMap == null) {
            this.paramMap = ReportDataHelper.transQueryParam(param);
        }

        return this.paramMap;
    }


}
