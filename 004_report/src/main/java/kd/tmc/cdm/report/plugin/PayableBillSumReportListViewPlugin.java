/*
 * Drives the filter panel of a payable-bill summary report. Before binding, it presets the query
 * organization, statistics currency and exchange rate table, and hides the fields that depend on
 * other choices. After binding, and whenever the query way changes, it sets whether the
 * organization is required. Field changes show, hide or clear the dependent fields. Before each
 * query, verifyQuery checks the filters, beforeQuery copies the currency settings into the filter,
 * and afterCreateColumn hides the columns of the summary dimensions that were not chosen.
 */
package kd.tmc.cdm.report.plugin;

import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.ReportOrgQueryWayEnum;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class PayableBillSumReportListViewPlugin extends AbstractReportFormPlugin {


    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        defaultOrg();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //设置查询组织是否必录
        setOrgPropMustInput();
    }

    /**
     * 设置查询组织是否必录
     */
    private void setOrgPropMustInput() {
        // Only the ORG query way makes the organization required; any other value, including null,
        // registers filter_org as optional.
        boolean isMustInput = ReportOrgQueryWayEnum.ORG.getValue().equals(getModel().getValue("filter_queryway"));
        TmcViewInputHelper.registerMustInput(this.getView(), isMustInput, new String[]{"filter_org"});
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // Checks run in a fixed order, and the first failure shows a three-second tip and returns
        // false. If the filter is null, every check is skipped and the superclass alone decides.
        FilterInfo filterInfo = queryParam.getFilter();

        if (filterInfo != null) {
            Object sumType = filterInfo.getValue("filter_sumtype");
            if (sumType == null) {
                this.getView().showTipNotification(ResManager.loadKDString("汇总方式不能为空", "PayableBillSumReportListViewPlugin_0", "tmc-cdm-report", new Object[0]), 3000);
                return false;
            }

            //验证组织
            String queryWay = (String)this.getModel().getValue("filter_queryway");
            if (ReportOrgQueryWayEnum.ORG.getValue().equals(queryWay)) {
                Object org = filterInfo.getValue("filter_org");
                if (null == org) {
                    this.getView().showTipNotification(ResManager.loadKDString("资金组织不能为空。", "PayableBillSumReportListViewPlugin_2", "tmc-cdm-report", new Object[0]), 3000);
                    return false;
                }
            }

            //验证承兑人
            Object acceptorType = filterInfo.getValue("filter_acceptortype");
            // A null acceptor type, or a type other than finorg or nonfinorginfo, passes with no
            // acceptor check.
            if (acceptorType != null) {
                if ("finorg".equals(String.valueOf(acceptorType))) {
                    Object acceptorOrg = filterInfo.getValue("filter_acceptororg");
                    if (acceptorOrg == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("承兑人不能为空", "PayableBillSumReportListViewPlugin_4", "tmc-cdm-report", new Object[0]), 3000);
                        return false;
                    }
                } else if ("nonfinorginfo".equals(String.valueOf(acceptorType))) {
                    Object acceptorText = filterInfo.getValue("filter_acceptortext");
                    // ObjectUtils.isEmpty is used here rather than a null check, so an empty text
                    // value is rejected as well.
                    if (ObjectUtils.isEmpty(acceptorText)) {
                        this.getView().showTipNotification(ResManager.loadKDString("承兑人不能为空", "PayableBillSumReportListViewPlugin_5", "tmc-cdm-report", new Object[0]), 3000);
                        return false;
                    }
                }
            }

            //验证汇率表
            Object exRateTable = filterInfo.getValue("filter_exratetable");
            if (exRateTable == null) {
                this.getView().showTipNotification(ResManager.loadKDString("汇率表不能为空。", "PayableBillSumReportListViewPlugin_7", "tmc-cdm-report", new Object[0]), 3000);
                return false;
            }

            //验证统计币别
            Object reportCurrency = this.getModel().getValue("filter_statcurrency");
            if (reportCurrency == null) {
                this.getView().showTipNotification(ResManager.loadKDString("统计币别不能为空。", "PayableBillSumReportListViewPlugin_8", "tmc-cdm-report", new Object[0]), 3000);
                return false;
            }

            //验证查询日期
            String dateRanges = (String)filterInfo.getValue("filter_dateranges");
            Object queryDateStart = filterInfo.getValue("filter_querydate_start");
            Object queryDateEnd = filterInfo.getValue("filter_querydate_end");
            // Only the custom range needs both the start and end dates; the other ranges pass even
            // when the dates are empty.
            if ("custom".equals(dateRanges) && (queryDateStart == null || queryDateEnd == null)) {
                this.getView().showTipNotification(ResManager.loadKDString("自定义日期范围不能为空", "PayableBillSumReportListViewPlugin_9", "tmc-cdm-report", new Object[0]), 3000);
                return false;
            }

        }


        // This is reached only after every check above has passed.
        return super.verifyQuery(queryParam);
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);

        //设置查询时使用的参数
        DynamicObject currency = (DynamicObject)this.getModel().getValue("filter_statcurrency");
        queryParam.getFilter().addFilterItem("filter_statcurrency", currency);
        String currencyUnit = (String)this.getModel().getValue("filter_currencyunit");
        queryParam.getFilter().addFilterItem("filter_currencyunit", currencyUnit);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first entry of the change set is read, which is the field that just changed.
        String property = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        changeSet[0].getOldValue();
        Object newValue = changeSet[0].getNewValue();
        switch (property) {
            case "filter_acceptortype":
                //设置承兑人
                this.getModel().setValue("filter_acceptororg", (Object)null);
                this.getModel().setValue("filter_acceptortext", (Object)null);
                if ("finorg".equals(newValue)) {
                    this.getView().setVisible(Boolean.TRUE, new String[]{"filter_acceptororg"});
                    this.getView().setVisible(Boolean.FALSE, new String[]{"filter_acceptortext"});
                } else if ("nonfinorginfo".equals(newValue)) {
                    this.getView().setVisible(Boolean.FALSE, new String[]{"filter_acceptororg"});
                    this.getView().setVisible(Boolean.TRUE, new String[]{"filter_acceptortext"});
                } else {
                    this.getView().setVisible(Boolean.FALSE, new String[]{"filter_acceptororg"});
                    this.getView().setVisible(Boolean.FALSE, new String[]{"filter_acceptortext"});
                }
                break;
            case "filter_dateranges":
                //自定义日期范围时显示查询日期
                if ("custom".equals(newValue)) {
                    this.getView().setVisible(Boolean.TRUE, new String[]{"filter_querydate"});
                } else {
                    // When the range is not custom, the dates are hidden and also cleared, so
                    // stale custom dates are not carried into the query.
                    this.getView().setVisible(Boolean.FALSE, new String[]{"filter_querydate"});
                    this.getModel().setValue("filter_querydate_start", (Object)null);
                    this.getModel().setValue("filter_querydate_end", (Object)null);
                }
                break;
            case "filter_queryway":
                //设置查询组织是否必录
                this.setOrgPropMustInput();
                break;
        }

    }

    @Override
    public void afterCreateColumn(CreateColumnEvent event) {
        super.afterCreateColumn(event);
        // The summary type picks which dimension columns stay visible. For example, "currency"
        // hides the company, acceptername and paybilltype columns, while "company" hides
        // acceptername and paybilltype. An unknown summary type hides nothing.
        FilterInfo filter = event.getQueryParam().getFilter();
        String sumType = filter.getString("filter_sumtype");
        List<AbstractReportColumn> columns = event.getColumns();
        //按汇总方式隐藏其他汇总维度的列
        for (AbstractReportColumn column : columns) {
            // Only ReportColumn instances are checked; other column kinds are left untouched.
            if (column instanceof ReportColumn) {
                ReportColumn reportColumn = (ReportColumn)column;
                String fieldKey = reportColumn.getFieldKey();
                if ("company".equals(sumType) && ("acceptername".equals(fieldKey) || "paybilltype".equals(fieldKey))) {
                    reportColumn.setHide(true);
                    // Once a column is hidden, the remaining summary-type checks are skipped for
                    // it.
                    continue;
                }
                if ("acceptername".equals(sumType) && ("company".equals(fieldKey) || "paybilltype".equals(fieldKey))) {
                    reportColumn.setHide(true);
                    continue;
                }
                if ("currency".equals(sumType) && ("company".equals(fieldKey) || "acceptername".equals(fieldKey) || "paybilltype".equals(fieldKey))) {
                    reportColumn.setHide(true);
                    continue;
                }
                if ("paybilltype".equals(sumType) && ("company".equals(fieldKey) || "acceptername".equals(fieldKey))) {
                    reportColumn.setHide(true);
                }
            }
        }
    }

    /**
     * 设置默认查询组织、隐藏字段
     */
    private void defaultOrg() {
        // The login organization is used as the default when the user is authorized for it;
        // otherwise the first authorized organization is used.
        Long org = RequestContext.get().getOrgId();
        String appId = this.getView().getFormShowParameter().getAppId();
        List<Long> authOrgIds = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), appId, this.getModel().getDataEntityType().getName(), "47150e89000000ac");
        DynamicObjectCollection orgDy = (DynamicObjectCollection)this.getModel().getValue("filter_org");
        DynamicObject dynamicObjects;
        // Defaults are set only when there are authorized organizations and filter_org is still
        // empty, so an organization that is already selected is not overwritten.
        if (authOrgIds != null && !authOrgIds.isEmpty() && orgDy.size() == 0) {
            if (authOrgIds.contains(org)) {
                dynamicObjects = BusinessDataServiceHelper.loadSingle(org, EntityMetadataCache.getDataEntityType("bos_org"));
                DynamicObjectCollection orgDyCollection = new DynamicObjectCollection();
                orgDyCollection.add(dynamicObjects);
                this.getModel().setValue("filter_org", orgDyCollection);
            } else {
                dynamicObjects = BusinessDataServiceHelper.loadSingle(authOrgIds.get(0), EntityMetadataCache.getDataEntityType("bos_org"));
                if (EmptyUtil.isNoEmpty(dynamicObjects)) {
                    DynamicObjectCollection orgDyCollection = new DynamicObjectCollection();
                    orgDyCollection.add(dynamicObjects);
                    this.getModel().setValue("filter_org", orgDyCollection);
                }
            }
            if (dynamicObjects != null) {
                // The chosen organization's cas_cashmgtinit record supplies the default standard
                // currency and exchange rate table. If no record exists, both stay empty and
                // verifyQuery will ask the user to fill them.
                DynamicObjectCollection coll = QueryServiceHelper.query("queryCashInit", "cas_cashmgtinit", "exratetable,standardcurrency", new QFilter[]{new QFilter("org", "=", dynamicObjects.getPkValue())}, (String)null);
                if (coll != null && !coll.isEmpty()) {
                    this.getModel().setValue("filter_statcurrency", ((DynamicObject)coll.get(0)).getLong("standardcurrency"));
                    this.getModel().setValue("filter_exratetable", ((DynamicObject)coll.get(0)).getLong("exratetable"));
                }
            }
        }
        // These fields are hidden every time, whether or not a default organization was found, to
        // match the initial state with no acceptor type and no custom range.
        this.getView().setVisible(Boolean.FALSE, new String[]{"filter_acceptororg"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"filter_acceptortext"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"filter_querydate"});
    }




}
