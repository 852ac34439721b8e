/*
 * Builds a maturity summary of draft bills, grouped by company, expiry date, acceptor and
 * currency. reDealResultDataSet reads the query parameters and builds one shared filter through
 * initExpiredSumFilter. It then takes either the receivable path (data type "A") or the payable
 * path; each attaches fee totals from fee bills, and the payable path also attaches paid discount
 * interest, before grouping. The grouped amounts are converted into the chosen report currency,
 * optionally placed into an organisation tree, and sorted. The instance field radixStr carries the
 * chosen amount unit into the query select strings, so it must be set before either query method
 * runs.
 */
package kd.tmc.cdm.report.plugin.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.report.helper.BillExpireCurrencyEnum;
import kd.tmc.cdm.report.helper.ReportDataHelper;
import kd.tmc.cdm.report.helper.RptFilterParamHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.report.data.AbstractTmcTreeReportDataPlugin;

public class BillExpiredSumDataListPlugin extends AbstractTmcTreeReportDataPlugin {

    private static final String ENABLE = "enable";
    /**
     * Maps report column names to the tree helper's names; getTreeDataSet passes it to
     * ReportDataHelper so the company name and id line up with orgname and rowid.
     */
    private static final Map<String, String> V_TREE_BASE_COMPANY_MAP = new HashMap<>(3);
    /**
     * Divisor suffix appended to each amount expression in the select strings, so "amount" becomes
     * "amount/1 as totalamount" by default. As an instance field it keeps whatever value the last
     * call set.
     */
    private String radixStr = "/1";

    static {

        // 内部结构树属性映射关系设置
        V_TREE_BASE_COMPANY_MAP.put("company", "orgname");
        V_TREE_BASE_COMPANY_MAP.put("companyid", "rowid");
    }

    /**
     * Keys are report filter parameter names and values are the entity properties that the
     * RptFilterParamHelper methods build conditions on. The same filter is applied to both
     * receivable and payable bill queries, so each property must exist on both entities.
     */
    private static final Map<String, String> PROPERTY_MAPPING_MAP = new HashMap<>(1);

    static {
        // 外部字段、账期参数与查询实体属性的对应关系设置
        PROPERTY_MAPPING_MAP.put("filter_org", "company.id");
        PROPERTY_MAPPING_MAP.put("filter_dateranges", "draftbillexpiredate");
        PROPERTY_MAPPING_MAP.put("filter_billtypebase", "draftbilltype.id");
        PROPERTY_MAPPING_MAP.put("filter_billmedium", "draftbilltype.billmedium");
    }

    /**
     * reDealResultDataSet copies this map on each call, so the payable branch can add its interest
     * column without altering the shared static map.
     */
    private static final Map<String, String> AMOUNT_MAPPING_MAP = new HashMap<>(1);//源表金额字段与计算后字段的关系

    static {
        // 源表金额字段与计算后字段的关系
        AMOUNT_MAPPING_MAP.put("totalamount", "report_totalamount"); // 汇票面额
        AMOUNT_MAPPING_MAP.put("totalfeeamount", "report_totalfeeamount");  // 需要支付手续费总金额
    }

    public static final String SELECT = "id,company.id as companyid,company.name as company, draftbillexpiredate as expiredate, "
            + "acceptercompany.name as acceptername,currency, amount as totalamount";

    // 币种单位Map
    private static final Map<String, BillExpireCurrencyEnum> CURRENCY_UNIT_MAP;

    static {
        // Lookup from a unit's radix string back to its enum constant; reDealResultDataSet
        // resolves the selected unit through it and rereads the radix for radixStr.
        CURRENCY_UNIT_MAP = Collections.unmodifiableMap(new HashMap<String, BillExpireCurrencyEnum>(8) {
            {
                put(BillExpireCurrencyEnum.BILLION.getRadix(), BillExpireCurrencyEnum.BILLION);
                put(BillExpireCurrencyEnum.MILLION.getRadix(), BillExpireCurrencyEnum.MILLION);
                put(BillExpireCurrencyEnum.TENTHOUSAND.getRadix(), BillExpireCurrencyEnum.TENTHOUSAND);
                put(BillExpireCurrencyEnum.THOUSAND.getRadix(), BillExpireCurrencyEnum.THOUSAND);
                put(BillExpireCurrencyEnum.ORIGINAL.getRadix(), BillExpireCurrencyEnum.ORIGINAL);
            }
        });
    }

    @Override
    public DataSet queryDataSet(ReportQueryParam reportQueryParam) {
        // Returns no data here; the report rows are produced entirely in reDealResultDataSet,
        // which replaces the data set it is given.
        return null;
    }

    /**
     * Ignores the incoming dataSet and rebuilds it in this order: filter, unit divisor, receivable
     * or payable query, currency conversion, optional tree, then sort.
     */
    @Override
    public DataSet reDealResultDataSet(DataSet dataSet, ReportQueryParam reportQueryParam) {

        Map<String, Object> paramMap = ReportDataHelper.transQueryParam(reportQueryParam);
        // These org ids become the first condition of the shared filter, restricting bills to
        // these companies.
        List<Long> orgIds = this.getQueryOrgIds(reportQueryParam);

        QFilter filter = initExpiredSumFilter(paramMap, PROPERTY_MAPPING_MAP, orgIds);
        List<QFilter> filters = new ArrayList<>();
        filters.add(filter);
        // When a unit is chosen, radixStr is replaced before the queries below build their select
        // strings; the unit value serves as a key into CURRENCY_UNIT_MAP.
        String currencyUnit  = (String) paramMap.get("filter_currencyunit");
        if (StringUtils.isNotEmpty(currencyUnit)) {
            radixStr = "/" + CURRENCY_UNIT_MAP.get(currencyUnit).getRadix();
        }
        String filterDatatype = (String) paramMap.get("filter_datatype");
        // Report columns that the tree step sums. The receivable branch keeps these two, while the
        // payable branch replaces the list with three columns that include the interest column.
        List<String> statList = new ArrayList<>(
                Arrays.asList(
                        "report_totalamount", "report_totalfeeamount"
                )
        );

        Map<String, String> amountMapping = new HashMap<>(AMOUNT_MAPPING_MAP);
        // Data type "A" selects receivable bills; any other value, including none, takes the
        // payable branch, which also converts the paid discount interest.
        if (StringUtils.equals(filterDatatype,"A")) {
            amountMapping.remove("ispayinterest_amount");
            dataSet = receivableBillExpiredSum(paramMap,filters);
        }else {
            amountMapping.put("ispayinterest_amount", "report_ispayinterest");
            statList = new ArrayList<>(
                    Arrays.asList(
                            "report_totalamount", "report_ispayinterest", "report_totalfeeamount"
                    )
            );
            dataSet = payableBillExpiredSum(paramMap,filters);
        }

        DynamicObjectCollection filterCurrencies;

        // Without a currency selection, every currency flagged enabled in bd_currency is passed to
        // the conversion.
        if (!EmptyUtil.isEmpty(paramMap.get("filter_currencies"))) {
            filterCurrencies = (DynamicObjectCollection) paramMap.get("filter_currencies");
        } else {
            filterCurrencies = QueryServiceHelper.query("bd_currency","id", new QFilter[]{new QFilter("enable", "=", "1")});
        }
        DynamicObject reportCurrency = (DynamicObject) paramMap.get("filter_statcurrency");
        DynamicObject rateTable = (DynamicObject) paramMap.get("filter_exratetable");
        // The empty check comes before conversion, so an empty query result is returned as it is,
        // without conversion, tree, report_currency column or sort.
        if (EmptyUtil.isEmpty(dataSet)) {
            return dataSet;
        }
        // amountMapping pairs each grouped source amount column with a report_ column name; those
        // names match statList, which the tree step sums afterwards.
        dataSet = ReportDataHelper.exchangeRate(dataSet, filterCurrencies, reportCurrency, rateTable, amountMapping);

        // 按组织架构或内部结构视图构建树形结果集
        if ("org".equals(paramMap.get("filter_queryway"))) {
            // In organisation mode the tree is limited to the organisations the current user is
            // authorised for under this report's permission item, and no view id is passed.
            List<Long> orgIdList = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), "cdm","cdm_report_expired_sum","47150e89000000ac");
            // addField appends a constant column holding the report currency's primary key as a
            // string.
            dataSet = getTreeDataSet(dataSet,  null, orgIdList, statList).addField(reportCurrency.getPkValue() + "","report_currency");
        } else if ("orgview".equals(paramMap.get("filter_queryway"))) {
            // In structure-view mode the view id drives the tree and no org list is passed; any
            // other query way keeps the flat grouped rows without a report_currency column.
            Long companyViewId = (Long) paramMap.get("companyviewnum");
            dataSet = getTreeDataSet(dataSet, companyViewId, null, statList).addField(reportCurrency.getPkValue() + "","report_currency");
        }

        // 对最终的结果集排序
        dataSet = dataSet.orderBy(new String[]{"expiredate DESC", "acceptername ASC", "currency ASC"});
        return dataSet;
    }

    /**
     * 票据到期汇总条件初始化
     * @param paramMap 查询参数
     * @param propertyMapping 过滤字段与实体属性的映射
     * @param orgIds 查询组织id
     * @return 过滤条件
     */
    public static QFilter initExpiredSumFilter(Map<String, Object> paramMap,Map<String, String> propertyMapping,List<Long> orgIds){
        // Every later condition is ANDed onto this company restriction, and each helper-built
        // condition is added only when the helper returns non-null.
        QFilter filter = new QFilter("company.id", "in", orgIds);
        QFilter billTypeFilter = RptFilterParamHelper.initBillTypeFilter(paramMap,propertyMapping);
        if(billTypeFilter!=null){
            filter = filter.and(billTypeFilter);
        }
        // 添加币种的过滤条件
        QFilter currencyFilter = RptFilterParamHelper.initCurrencyFilter(paramMap,propertyMapping);
        if(currencyFilter!=null){
            filter = filter.and(currencyFilter);
        }
        QFilter dateRangeFilter = RptFilterParamHelper.initDateRange(paramMap,propertyMapping);
        if(dateRangeFilter!=null){
            filter = filter.and(dateRangeFilter);
        }
        QFilter billMediumFilter = RptFilterParamHelper.initBillMediumFilter(paramMap,propertyMapping);
        if(billMediumFilter!=null){
            filter = filter.and(billMediumFilter);
        }
        QFilter accepterFilter = RptFilterParamHelper.initBillAccepterFilter(paramMap,propertyMapping);
        if(accepterFilter!=null){
            filter = filter.and(accepterFilter);
        }
        // 过滤票据状态
        String multiBillstatus = "";
        // The bill status selection comes from filter_billstatus_a for type "A" and from
        // filter_billstatus_b otherwise; with no data type, no status condition is added.
        String datatype = (String) paramMap.get("filter_datatype");
        if(EmptyUtil.isNoEmpty(datatype)){
            if(StringUtils.equals(datatype,"A")){
                multiBillstatus=(String) paramMap.get("filter_billstatus_a");
            }else {
                multiBillstatus=(String) paramMap.get("filter_billstatus_b");
            }
        }
        if(!EmptyUtil.isEmpty(multiBillstatus)){
            // The value is expected to carry one wrapping character at each end, which is dropped
            // before splitting on commas, so ",X,Y," yields X and Y.
            multiBillstatus=multiBillstatus.substring(1,multiBillstatus.length() - 1);
            QFilter billstatusFilter = new QFilter("draftbillstatus", "in", multiBillstatus.split(","));
            filter = filter.and(billstatusFilter);
        }
        //过滤单据状态
        QFilter billstatusFilter = new QFilter("billstatus", "=","C");
        // These two conditions always apply: only bills with document status C and a transaction
        // status of success are counted.
        filter = filter.and(billstatusFilter);
        //过滤交易状态为成功
        QFilter draftbilltranstatusFilter = new QFilter("draftbilltranstatus", "=","success");
        filter = filter.and(draftbilltranstatusFilter);
        // 过滤票据类型
        if(EmptyUtil.isNoEmpty(datatype)){
            // The rptype condition follows the data type: "A" keeps receivebill rows and any other
            // non-empty type keeps paybill rows, while an empty type adds no rptype condition.
            if(StringUtils.equals(datatype,"A")){
                QFilter rptypeFilter = new QFilter("rptype", "=","receivebill");
                filter = filter.and(rptypeFilter);
            }else {
                QFilter rptypeFilter = new QFilter("rptype", "=","paybill");
                filter = filter.and(rptypeFilter);
            }
        }
        return filter;
    }

    /**
     * 应收票据传入过滤出数据集
     * @param paramMap 查询参数
     * @param filters 过滤条件
     * @return 汇总后的数据集
     */
    private DataSet receivableBillExpiredSum(Map<String, Object> paramMap,List<QFilter> filters) {
        // 获取应收票据数据集
        DataSet dataSet = QueryServiceHelper.queryDataSet("cdm_receivablebill",
                "cdm_receivablebill", "id,billno,company.id as companyid,company.name as company, "
                        + "draftbillexpiredate as expiredate, acceptername as acceptername,currency, "
                        + "amount" + radixStr + " as totalamount",filters.toArray(new QFilter[0]),null)
                .orderBy(new String[]{"expiredate DESC"});
        // copy() keeps dataSet intact for the join below, since iterating the copy consumes it
        // while collecting the distinct bill ids.
        DataSet idsDataSet = dataSet.copy().select("id").distinct();
        Iterator<Row> itIds = idsDataSet.iterator();
        List<Long> ids = new ArrayList<>();
        while (itIds.hasNext()) {
            Row data = itIds.next();
            Long id = data.getLong("id");
            ids.add(id);
        }
        // 根据票据id查询费用单中的手续费金额
        QFilter feeDetailFilter = new QFilter("appsource", "=", "cdm").and(new QFilter("billstatus","=", "C")).and(new QFilter("entry.srcbillid", "in", ids.toArray()));
        // Fee lines come from status C fee bills of the cdm source that reference these bill ids;
        // the fee amount is divided by the same radix as the face amount, so both use one unit.
        DataSet feeDetailData = QueryServiceHelper.queryDataSet("cfm_feebill", "cfm_feebill",
                "entry.feedetailamt"+radixStr+" as totalfeeamount, entry.srcbillid as srcbillid", new QFilter[]{feeDetailFilter}, null);
        // Summing fees per srcbillid first gives at most one fee row per bill, so the left join
        // cannot repeat a bill row. For example, a 100 bill with fees 2 and 3 joins once as 100
        // and 5, not twice as 200.
        DataSet feeDetailDataSum = feeDetailData.copy().select(new String[]{"totalfeeamount", "srcbillid"}).groupBy(new String[]{"srcbillid"}).sum("totalfeeamount").finish();

        // Keeps every left column by alias; the left join leaves totalfeeamount null for bills
        // with no fee.
        String[] dataSetLeftSelector = Arrays.stream(dataSet.getRowMeta().getFields()).map(Field::getAlias).toArray(String[]::new);
        dataSet = dataSet.join(feeDetailDataSum,JoinType.LEFT)
                .on("id","srcbillid")
                .select(dataSetLeftSelector,new String[]{"totalfeeamount","srcbillid"})
                .finish();
        // Rolls bills up to one row per company, expiry date, acceptor and currency, summing face
        // amount and fees; bill id and number drop out at this step.
        GroupbyDataSet groupbyDataSet = dataSet.groupBy(new String[]{"company", "companyid", "expiredate", "acceptername", "currency"});
        groupbyDataSet = groupbyDataSet.sum("totalamount");
        dataSet = groupbyDataSet.sum("totalfeeamount").finish();
        dataSet = dataSet.orderBy(new String[]{"expiredate DESC", "acceptername ASC", "currency ASC"});
        return dataSet;
    }

    /**
     * 应付票据传入过滤出数据集
     * @param paramMap 查询参数
     * @param filters 过滤条件
     * @return 汇总后的数据集
     */
    private DataSet payableBillExpiredSum(Map<String, Object> paramMap,List<QFilter> filters) {
        // 获取应付票据数据集
        DataSet dataSet = QueryServiceHelper.queryDataSet("cdm_payablebill",
                "cdm_payablebill", "id,billno,company.id as companyid,company.name as company, "
                        + "draftbillexpiredate as expiredate, ispayinterest,acceptername as acceptername,currency, "
                        + "amount" + radixStr + " as totalamount",filters.toArray(new QFilter[0]),null)
                .orderBy(new String[]{"expiredate DESC"});
        // Only bills flagged ispayinterest are looked up in trade bills; all other bills get a
        // null interest amount from the left join.
        DataSet ispayinterestDataSet = dataSet.copy().filter("ispayinterest = true");
        // 对需付息的票据id进行去重
        DataSet idDataSet = ispayinterestDataSet.copy().select("id").distinct();
        Iterator<Row> idsIterator = idDataSet.iterator();
        List<Long> idList = new ArrayList<>();
        while (idsIterator.hasNext()) {
            Row data = idsIterator.next();
            Long id = data.getLong("id");
            idList.add(id);
        }
        // Matches only successful, status C payinterest trade bills whose entries reference the
        // flagged bills, and sums their discount interest per bill, divided by radixStr like the
        // other amounts.
        QFilter tradeTypeFilter = new QFilter("tradetype", "=", "payinterest");
        QFilter billStatusFilter = new QFilter("billstatus", "=", "C");
        QFilter billTranStatusFilter = new QFilter("draftbilltranstatus", "=", "success");
        QFilter draftbillIdFilter = new QFilter("entrys.draftbill.id", "in", idList.toArray());
        QFilter[] qFilters = {tradeTypeFilter, billStatusFilter, billTranStatusFilter, draftbillIdFilter};
        // 获取交易状态为“成功”的支付贴现利息的数据集
        DataSet payinterestDataSet = QueryServiceHelper.queryDataSet("cdm_drafttradebill",
                "cdm_drafttradebill","id,discount_interest"+radixStr+" as ispayinterest_amount,entrys.draftbill.id,createtime",qFilters,null)
                .orderBy(new String[]{"createtime DESC"})
                .groupBy(new String[]{"entrys.draftbill.id"}).sum("ispayinterest_amount").finish();
        String[] dataSetLeftSelector = Arrays.stream(dataSet.getRowMeta().getFields()).map(Field::getAlias).toArray(String[]::new);
        // Joining the per-bill interest sum keeps one row per bill, so the face amount is not
        // repeated before the fee join.
        dataSet = dataSet.join(payinterestDataSet,JoinType.LEFT)
                .on("id","entrys.draftbill.id")
                .select(dataSetLeftSelector,new String[]{"ispayinterest_amount"})
                .finish();
        // Ids are collected again from the joined set, which still holds every bill from the first
        // query, so fees are looked up for all payable bills, not just those paying interest.
        DataSet idsDataSet = dataSet.copy().select("id").distinct();
        Iterator<Row> itIds = idsDataSet.iterator();
        List<Long> ids = new ArrayList<>();
        while (itIds.hasNext()) {
            Row data = itIds.next();
            Long id = data.getLong("id");
            ids.add(id);
        }
        // 根据票据id查询费用单中的手续费金额
        QFilter feeDetailFilter = new QFilter("appsource", "=", "cdm").and(new QFilter("billstatus","=", "C")).and(new QFilter("entry.srcbillid", "in", ids.toArray()));
        DataSet feeDetailData = QueryServiceHelper.queryDataSet("cfm_feebill", "cfm_feebill",
                "entry.feedetailamt"+radixStr+" as totalfeeamount, entry.srcbillid as srcbillid", new QFilter[]{feeDetailFilter}, null);
        DataSet feeDetailDataSum = feeDetailData.copy().select(new String[]{"totalfeeamount", "srcbillid"}).groupBy(new String[]{"srcbillid"}).sum("totalfeeamount").finish();

        // The selector is rebuilt because the left side now also carries ispayinterest_amount.
        dataSetLeftSelector = Arrays.stream(dataSet.getRowMeta().getFields()).map(Field::getAlias).toArray(String[]::new);
        dataSet = dataSet.join(feeDetailDataSum,JoinType.LEFT)
                .on("id","srcbillid")
                .select(dataSetLeftSelector,new String[]{"totalfeeamount","srcbillid"})
                .finish();
        // Same rollup as for receivables, with the interest amount summed as a third measure.
        GroupbyDataSet groupbyDataSet = dataSet.groupBy(new String[]{"company", "companyid", "expiredate", "acceptername", "currency"});
        groupbyDataSet = groupbyDataSet.sum("totalamount");
        groupbyDataSet = groupbyDataSet.sum("ispayinterest_amount");
        dataSet = groupbyDataSet.sum("totalfeeamount").finish();
        dataSet = dataSet.orderBy(new String[]{"expiredate DESC", "acceptername ASC", "currency ASC"});
        return dataSet;
    }

    /**
     * 层级展示、层次展示（组织架构、内部结构）的整合处理
     *
     * @param bizDs 业务数据
     * @param companyViewId 内部结构视图ID
     * @param orgIdList 组织架构集合
     * @param statList 统计字段
     * @return 加工后的结果集
     */
    private DataSet getTreeDataSet(DataSet bizDs, Long companyViewId, List<Long> orgIdList, List<String> statList) {
        // 树可展开较小属性的映射关系
        Map<String, String> vTreeBaseMap = V_TREE_BASE_COMPANY_MAP;
        // 树可展开较小属性
        Map<String, String> vbizBaseMap = ReportDataHelper.getBizBaseMap(bizDs, statList, vTreeBaseMap);
        // 根据组织架构或者内部结构填充计算后的业务数据
        bizDs = ReportDataHelper.getBizDsWithOrgTree(bizDs, "rowid", "companyid",
            statList, vTreeBaseMap, vbizBaseMap, companyViewId, orgIdList);
        // 按树层级汇总统计字段
        bizDs = ReportDataHelper.getSumDataSet(bizDs, statList, true, this);
        // Uses whichever of companyViewId or orgIdList the caller supplied, the other being null;
        // the caller then adds report_currency and sorts the returned set.
        return bizDs;
    }

}
