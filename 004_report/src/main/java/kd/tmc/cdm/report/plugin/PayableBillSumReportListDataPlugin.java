/*
 * Builds the payable-bill summary report. For each grouping key it produces an opening balance,
 * amounts issued in the window, amounts paid off and refunded in the window, and a derived
 * balance, and it splits each of these into a gross figure, a surety figure and a net figure.
 * queryDataSet hands the inherited parameter map to getPayDataSet, which resolves the date window
 * and runs a separate cdm_payablebill query for each slice. Each slice is left-joined to summed
 * fbd_suretybill amounts, the slices are unioned, grouped and divided by the chosen unit, and
 * currencies are converted through ReportDataHelper. getPayDataSet writes the sumType and
 * rowMetaFields fields, and groupFields, subAmountFields and sumAmountFields read them afterwards,
 * so those methods depend on a query having run first.
 */
package kd.tmc.cdm.report.plugin;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.datatype.BigDecimalType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.report.helper.ReportDataHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.report.data.AbstractTmcTreeReportDataPlugin;

/**
 * @description: 汇票汇总分析 应付票据额汇总分析报表
 */
public class PayableBillSumReportListDataPlugin extends AbstractTmcTreeReportDataPlugin {

    private static final Log logger = LogFactory.getLog(PayableBillSumReportListDataPlugin.class);

    // 汇总类型
    private String sumType;

    /**
     * Holds the columns of the final data set as it is before currency conversion, captured in
     * getPayDataSet. subAmountFields walks this array to list each BigDecimal column together with
     * its report-prefixed twin, so it stays null until the first query has run.
     */
    private Field[] rowMetaFields;

    /**
     * Passes the map built by the inherited transQueryParam straight to getPayDataSet. That method
     * also writes the resolved date bounds back into the same map.
     */
    @Override
    public DataSet queryDataSet(ReportQueryParam queryParam) {
        // 过滤数据中含统计币别、币别、汇率表条件
        Map<String,Object> transQueryParam = transQueryParam(queryParam);
        return getPayDataSet(transQueryParam);
    }


    /**
     * Post-processes the converted result. A null or empty set is handed back untouched; otherwise
     * one extra column is appended.
     */
    @Override
    public DataSet reDealResultDataSet(DataSet dataSet, ReportQueryParam queryParam) {
        if(dataSet==null || dataSet.isEmpty()){
            return dataSet;
        }
        // addField takes the expression first and the alias second, so this copies the value of
        // statcurrency into a new column named reportcurrency. The incoming rows must therefore
        // already carry a statcurrency column.
        dataSet = dataSet.addField("statcurrency","reportcurrency");
        return dataSet;
    }

    // 应付数据集
    private DataSet getPayDataSet(Map<String, Object> transQueryParam) {
        // 1.设置时间条件
        setDefaultDateInit(transQueryParam);
        
        // 期初
        QFilter[] periodBeginQFilter = getPeriodBeginQFilter(transQueryParam);

        // 本期发生
        QFilter[] periodOutQFilter = getPeriodOutQFilter(transQueryParam);

        // 本期已兑现 本期退票
        QFilter[] periodCashQFilter = getPeriodCashQFilter(transQueryParam);

        // 2.生成字段，后面再拼上
        sumType = (String) transQueryParam.get("filter_sumtype");
        // filter_sumtype names an extra grouping column. The value currency becomes an empty
        // prefix because currency is already a group key in every case. Any other value gets a
        // trailing comma so it can be pasted in front of the select lists: paybilltype becomes
        // paybilltype, and the query then starts paybilltype,draftbilltype.name draftbilltype.
        if("currency".equals(sumType)){
            sumType = "";
        }else {
            sumType += ",";
        }

        // 单位
        String calUnits = "1";
        // calUnits is spliced as text into every sum expression below as a divisor. With 10000, an
        // amount of 250000 is summed as 25. It stays 1 when no unit is chosen, which leaves
        // amounts unchanged.
        if(!ObjectUtils.isEmpty(transQueryParam.get("filter_currencyunit"))){
            calUnits = (String) transQueryParam.get("filter_currencyunit");
        }


        // 期初 期初的已兑现要单独处理
        List<Long> companyIds = getQueryOrgIds(getQueryParam());
        // 查询日期条件
        Date filterStartDate = (Date) transQueryParam.get("filter_querydate_start");
        Date filterEndDate = (Date) transQueryParam.get("filter_querydate_end");
        // The trade-bill window filters the trade document's bizdate, while the payable-bill
        // filters use issuedate. Both bounds are inclusive and come from setDefaultDateInit, which
        // must have run before this point.
        QFilter startDateQFilter = new QFilter("bizdate",">=",filterStartDate );
        QFilter endDateQFilter = new QFilter("bizdate","<=",filterEndDate );
        // Only completed payoff trades count here: billstatus C, a successful transfer status, and
        // one of the report's companies. The same loaded trades are reused later for the
        // paid-off-in-period slice.
        QFilter payOffFilter = new QFilter("tradetype","=","payoff");
        payOffFilter.and(new QFilter("billstatus","=","C"));
        payOffFilter.and(new QFilter("draftbilltranstatus","=","success"));
        payOffFilter.and(new QFilter("company","in",companyIds));
        // Loads each matching trade with its entry rows. The draftbill reference on each entry is
        // the payable bill id that the later id filters use.
        DynamicObject[] payOffTradeBills = BusinessDataServiceHelper.load("cdm_drafttradebill",
                "id,entrys.draftbill", new QFilter[]{payOffFilter, startDateQFilter, endDateQFilter});
        Set<Long> payOffBillIds = new HashSet<>(4);
        if(payOffTradeBills.length>0){
            for (DynamicObject payOffTradeBill : payOffTradeBills) {
                DynamicObjectCollection dynamicObjects = payOffTradeBill.getDynamicObjectCollection("entrys");
                if(null!=dynamicObjects&&dynamicObjects.size()!=0){
                    // Keeps only bills issued before the window start. These were still
                    // outstanding at the opening, so they are added back to the opening balance
                    // even though their status is now payoffed. A bill issued and paid off inside
                    // the window is not collected here; it is picked up by the issued-in-period
                    // query, whose status list includes payoffed.
                    Set<Long> payOffBillId00 = dynamicObjects.stream().filter(o -> o.getDynamicObject("draftbill")!=null)
                            .filter(o -> o.getDynamicObject("draftbill").getDate("issuedate").before(filterStartDate))
                            .map(o -> o.getDynamicObject("draftbill").getLong("id")).collect(Collectors.toSet());
                    payOffBillIds.addAll(payOffBillId00);
                }
            }
        }
        // Opening slice one: the period-begin filters (issued before the start) narrowed to the
        // collected ids and to status payoffed.
        List<QFilter> periodBeginQFilterPlus00 = Arrays.stream(periodBeginQFilter).collect(Collectors.toList());
        periodBeginQFilterPlus00.add(new QFilter("id", "in", payOffBillIds));
        periodBeginQFilterPlus00.add(new QFilter("draftbillstatus", "=", "payoffed"));

        // 3.期初的数据集
        DataSet payableBillDataSet00;
        // When grouping by paybilltype, the bill query also fetches guarantee and the surety side
        // keeps suretysource. The case expression that relabels paybilltype after the union needs
        // both columns. Otherwise both are left out and surety is summed per bill only.
        if(sumType.contains("paybilltype")){
            // 不包含bizdate
            DataSet payableBillDataSet001 = QueryServiceHelper.queryDataSet("PayData001","cdm_payablebill",
                    sumType+"draftbilltype.name draftbilltype,case when source ='apply' then sourcebillid else id end id,guarantee,currency,amount,0 amount2,0 suretyamount2,0 amount3,0 returnamount,0 suretyamount3,0 amount4,0 suretyamount4",
                    periodBeginQFilterPlus00.toArray(new QFilter[0]),null);

            // Surety amounts are summed over every fbd_suretybill entry whose debttype is one of
            // the two payable-bill kinds, with no company or date condition; the left join keeps
            // only the sums whose debtbillid matches a bill. suretysource is reduced to linkgen or
            // an empty string before grouping.
            DataSet payableBillDataSet002 = QueryServiceHelper.queryDataSet("PayData002","fbd_suretybill","entry.debtbillid debtbillid,amount suretyamount,"
                            + "case when entry.suretysource ='linkgen' then 'linkgen' else '' end as suretysource",
                    new QFilter[]{new QFilter("entry.debttype", "in", Arrays.asList("cdm_payablebill","cdm_payablebill_ap_manual"))},null)
                    .groupBy(new String[]{"debtbillid","suretysource"}).sum("suretyamount").finish();

            // Both column lists are read from the row meta, so the join projects every column of
            // both sides. The left id alias is the case expression, so a bill whose source is
            // apply is matched against surety by its sourcebillid.
            String[] leftSelector = Arrays.stream(payableBillDataSet001.getRowMeta().getFields())
                    .map(e -> e.getAlias()).toArray(String[]::new);

            String[] rightSelector = Arrays.stream(payableBillDataSet002.getRowMeta().getFields())
                    .map(e -> e.getAlias()).toArray(String[]::new);

            // The left join keeps every payable bill even when it has no surety row. Only
            // debtbillid, the surety sum and, in this branch, suretysource come from the right
            // side.
            payableBillDataSet00 = payableBillDataSet001
                    .leftJoin(payableBillDataSet002).on("id", "debtbillid").select(leftSelector, rightSelector).finish();
        }else {
            // 不包含bizdate
            DataSet payableBillDataSet001 = QueryServiceHelper.queryDataSet("PayData001","cdm_payablebill",
                    sumType+"draftbilltype.name draftbilltype,case when source ='apply' then sourcebillid else id end id,currency,amount,0 amount2,0 suretyamount2,0 amount3,0 returnamount,0 suretyamount3,0 amount4,0 suretyamount4",
                    periodBeginQFilterPlus00.toArray(new QFilter[0]),null);

            // Without suretysource the sum is grouped by debtbillid alone, so each left bill
            // matches at most one surety row.
            DataSet payableBillDataSet002 = QueryServiceHelper.queryDataSet("PayData002","fbd_suretybill","entry.debtbillid debtbillid,amount suretyamount",
                    new QFilter[]{new QFilter("entry.debttype", "in", Arrays.asList("cdm_payablebill","cdm_payablebill_ap_manual"))},null)
                    .groupBy(new String[]{"debtbillid"}).sum("suretyamount").finish();

            String[] leftSelector = Arrays.stream(payableBillDataSet001.getRowMeta().getFields())
                    .map(e -> e.getAlias()).toArray(String[]::new);

            String[] rightSelector = Arrays.stream(payableBillDataSet002.getRowMeta().getFields())
                    .map(e -> e.getAlias()).toArray(String[]::new);

            payableBillDataSet00 = payableBillDataSet001
                    .leftJoin(payableBillDataSet002).on("id", "debtbillid").select(leftSelector, rightSelector).finish();
        }

        // Opening slice two: bills issued before the window start that are still registered.
        // Together with slice one this forms the opening balance.
        List<QFilter> periodBeginQFilterPlus01 = Arrays.stream(periodBeginQFilter).collect(Collectors.toList());
        periodBeginQFilterPlus01.add(new QFilter("draftbillstatus","=","registered"));

        // 期初
        DataSet payableBillDataSet01;
        // Mirrors the first opening slice column for column, so the two can be unioned by
        // position.
        if(sumType.contains("paybilltype")){
            DataSet payableBillDataSet010 = QueryServiceHelper.queryDataSet("PayData010","cdm_payablebill",
                    sumType+"draftbilltype.name draftbilltype,case when source ='apply' then sourcebillid else id end id,guarantee,currency,amount,0 amount2,0 suretyamount2,0 amount3,0 returnamount,0 suretyamount3,0 amount4,0 suretyamount4",
                    periodBeginQFilterPlus01.toArray(new QFilter[0]),null);

            DataSet payableBillDataSet011 = QueryServiceHelper.queryDataSet("PayData011","fbd_suretybill","entry.debtbillid debtbillid,amount suretyamount,"
                            + "case when entry.suretysource ='linkgen' then 'linkgen' else '' end as suretysource",
                    new QFilter[]{new QFilter("entry.debttype", "in", Arrays.asList("cdm_payablebill","cdm_payablebill_ap_manual"))},null)
                    .groupBy(new String[]{"debtbillid","suretysource"}).sum("suretyamount").finish();

            String[] leftSelector = Arrays.stream(payableBillDataSet010.getRowMeta().getFields())
                    .map(e -> e.getAlias()).toArray(String[]::new);

            String[] rightSelector = Arrays.stream(payableBillDataSet011.getRowMeta().getFields())
                    .map(e -> e.getAlias()).toArray(String[]::new);

            payableBillDataSet01 = payableBillDataSet010
                    .leftJoin(payableBillDataSet011).on("id", "debtbillid").select(leftSelector, rightSelector).finish();
        }else {
            DataSet payableBillDataSet010 = QueryServiceHelper.queryDataSet("PayData010","cdm_payablebill",
                    sumType+"draftbilltype.name draftbilltype,case when source ='apply' then sourcebillid else id end id,currency,amount,0 amount2,0 suretyamount2,0 amount3,0 returnamount,0 suretyamount3,0 amount4,0 suretyamount4",
                    periodBeginQFilterPlus01.toArray(new QFilter[0]),null);

            DataSet payableBillDataSet011 = QueryServiceHelper.queryDataSet("PayData011","fbd_suretybill","entry.debtbillid debtbillid,amount suretyamount",
                    new QFilter[]{new QFilter("entry.debttype", "in", Arrays.asList("cdm_payablebill","cdm_payablebill_ap_manual"))},null)
                    .groupBy(new String[]{"debtbillid"}).sum("suretyamount").finish();

            String[] leftSelector = Arrays.stream(payableBillDataSet010.getRowMeta().getFields())
                    .map(e -> e.getAlias()).toArray(String[]::new);

            String[] rightSelector = Arrays.stream(payableBillDataSet011.getRowMeta().getFields())
                    .map(e -> e.getAlias()).toArray(String[]::new);

            payableBillDataSet01 = payableBillDataSet010
                    .leftJoin(payableBillDataSet011).on("id", "debtbillid").select(leftSelector, rightSelector).finish();
        }

        // 合并期初
        DataSet payableBillDataSet;
        // Relabels paybilltype with a category. A guarantee bill with linkgen surety becomes
        // linkgen. Otherwise a guarantee bill whose guarantee contains 4, 5 or 2, tested in that
        // order, takes that digit. Values containing credit or other collapse to that word, and
        // anything else is kept. For example, guarantee 45 without linkgen gives 4. The select
        // also drops id, guarantee, debtbillid and suretysource.
        if(sumType.contains("paybilltype")){
            payableBillDataSet = payableBillDataSet00.union(payableBillDataSet01)
                    .select("case when contains(paybilltype, 'guarantee') and suretysource ='linkgen' then 'linkgen'"
                            + "when contains(paybilltype, 'guarantee') and contains(guarantee, '4') then '4'"
                            + "when contains(paybilltype, 'guarantee') and contains(guarantee, '5') then '5'"
                            + "when contains(paybilltype, 'guarantee') and contains(guarantee, '2') then '2'"
                            + "when contains(paybilltype, 'credit') then 'credit'"
                            + "when contains(paybilltype, 'credit') then 'credit'"
                            + "when contains(paybilltype, 'other') then 'other' else paybilltype end paybilltype,"
                            + "draftbilltype,currency,amount,suretyamount,amount2,suretyamount2,amount3,returnamount,suretyamount3,amount4,suretyamount4");
        }else {
            // Projects the union onto the fixed measure list and drops id and debtbillid, so the
            // opening, issued and cash slices line up for the final union.
            payableBillDataSet = payableBillDataSet00.union(payableBillDataSet01)
                    .select(sumType+"draftbilltype,currency,amount,suretyamount,amount2,suretyamount2,amount3,returnamount,"
                            + "suretyamount3,amount4,suretyamount4");
        }


        // 本期出票
        DataSet payableBillDataSet2;
        // Issued-in-period slice: the bill amount goes to amount2 and the surety sum to
        // suretyamount2. Every other measure is zero, so the final per-column sums keep this slice
        // apart from the opening one.
        if(sumType.contains("paybilltype")) {
            DataSet payableBillDataSet200 = QueryServiceHelper.queryDataSet("PayData200", "cdm_payablebill",
                    sumType + "draftbilltype.name draftbilltype,case when source ='apply' then sourcebillid else id end id,guarantee,currency,0 amount,0 suretyamount,amount amount2,0 amount3,0 returnamount,0 suretyamount3,0 amount4,0 suretyamount4",
                    periodOutQFilter, null);
            DataSet payableBillDataSet201 = QueryServiceHelper.queryDataSet("PayData201", "fbd_suretybill", "entry.debtbillid debtbillid,amount suretyamount2,"
                            + "case when entry.suretysource ='linkgen' then 'linkgen' else '' end as suretysource",
                    new QFilter[]{new QFilter("entry.debttype", "in", Arrays.asList("cdm_payablebill", "cdm_payablebill_ap_manual"))}, null)
                    .groupBy(new String[]{"debtbillid","suretysource"}).sum("suretyamount2").finish();
            String[] leftSelector = Arrays.stream(payableBillDataSet200.getRowMeta().getFields())
                    .map(e -> e.getAlias()).toArray(String[]::new);

            String[] rightSelector = Arrays.stream(payableBillDataSet201.getRowMeta().getFields())
                    .map(e -> e.getAlias()).toArray(String[]::new);

            DataSet payableBillDataSet202 = payableBillDataSet200
                    .leftJoin(payableBillDataSet201).on("id", "debtbillid").select(leftSelector, rightSelector).finish();

            // Applies the same category mapping as the opening union, so all slices group under
            // the same paybilltype labels.
            payableBillDataSet2 = payableBillDataSet202.select("case when contains(paybilltype, 'guarantee') and suretysource ='linkgen' then 'linkgen'"
                    + "when contains(paybilltype, 'guarantee') and contains(guarantee, '4') then '4'"
                    + "when contains(paybilltype, 'guarantee') and contains(guarantee, '5') then '5'"
                    + "when contains(paybilltype, 'guarantee') and contains(guarantee, '2') then '2'"
                    + "when contains(paybilltype, 'credit') then 'credit'"
                    + "when contains(paybilltype, 'credit') then 'credit'"
                    + "when contains(paybilltype, 'other') then 'other' else paybilltype end paybilltype,"
                    + "draftbilltype,currency,amount,suretyamount,amount2,suretyamount2,amount3,returnamount,suretyamount3,amount4,suretyamount4");
        }else {
            DataSet payableBillDataSet200 = QueryServiceHelper.queryDataSet("PayData200","cdm_payablebill",
                    sumType+"draftbilltype.name draftbilltype,case when source ='apply' then sourcebillid else id end id,currency,0 amount,0 suretyamount,amount amount2,0 amount3,0 returnamount,0 suretyamount3,0 amount4,0 suretyamount4",
                    periodOutQFilter,null);

            DataSet payableBillDataSet201 = QueryServiceHelper.queryDataSet("PayData201","fbd_suretybill","entry.debtbillid debtbillid,amount suretyamount2",
                    new QFilter[]{new QFilter("entry.debttype", "in", Arrays.asList("cdm_payablebill","cdm_payablebill_ap_manual"))},null)
                    .groupBy(new String[]{"debtbillid"}).sum("suretyamount2").finish();

            String[] leftSelector = Arrays.stream(payableBillDataSet200.getRowMeta().getFields())
                    .map(e -> e.getAlias()).toArray(String[]::new);

            String[] rightSelector = Arrays.stream(payableBillDataSet201.getRowMeta().getFields())
                    .map(e -> e.getAlias()).toArray(String[]::new);

            DataSet payableBillDataSet202 =  payableBillDataSet200
                    .leftJoin(payableBillDataSet201).on("id","debtbillid").select(leftSelector,rightSelector).finish();

            // The projection keeps the same column order as the opening slice, which the final
            // union relies on.
            payableBillDataSet2 = payableBillDataSet202.select(sumType+"draftbilltype,currency,amount,suretyamount,amount2,suretyamount2,amount3,returnamount,suretyamount3,amount4,suretyamount4");
        }


        // 本期兑现 本期退票
        // 本期退票
        QFilter refundFilter = new QFilter("tradetype","=","refund");
        // Refund trades use the same completion checks, companies and bizdate window as the payoff
        // lookup.
        refundFilter.and(new QFilter("billstatus","=","C"));
        refundFilter.and(new QFilter("draftbilltranstatus","=","success"));
        refundFilter.and(new QFilter("company","in",companyIds));
        DynamicObject[] refundTradeBills = BusinessDataServiceHelper.load("cdm_drafttradebill",
                "id,entrys.draftbill", new QFilter[]{refundFilter, startDateQFilter, endDateQFilter});
        logger.info("PayableBillSumReportListDataPlugin refundFilter = {},refundTradeBills.length = {}"
                ,refundFilter.toString(),refundTradeBills.length);
        Set<Long> refundBillIds = new HashSet<>(4);
        if(refundTradeBills.length>0){
            for (DynamicObject refundTradeBill : refundTradeBills) {
                DynamicObjectCollection dynamicObjects = refundTradeBill.getDynamicObjectCollection("entrys");
                if(null!=dynamicObjects&&dynamicObjects.size()!=0){
                    // Unlike the opening payoff set, refunded bills are not narrowed by issue
                    // date; every draft bill on a refund trade in the window counts.
                    Set<Long> refundBillId00 = dynamicObjects.stream().filter(o -> o.getDynamicObject("draftbill")!=null)
                            .map(o -> o.getDynamicObject("draftbill").getLong("id")).collect(Collectors.toSet());
                    refundBillIds.addAll(refundBillId00);
                }
            }
            logger.info("PayableBillSumReportListDataPlugin refundBillIds = {}", refundBillIds);
        }
        // 本期退票
        List<QFilter> periodCashRefundQFilter = Arrays.stream(periodCashQFilter).collect(Collectors.toList());
        // The period-cash filters carry no date condition of their own, so the window reaches this
        // query only through this id set.
        periodCashRefundQFilter.add(new QFilter("id","in",refundBillIds));
        logger.info("PayableBillSumReportListDataPlugin periodCashRefundQFilter = {}", periodCashRefundQFilter.toString());

        DataSet payableBillDataSet30;
        if (sumType.contains("paybilltype")) {
            // Refund slice: the bill amount is placed in returnamount and the surety sum in
            // suretyamount3. amount3 stays zero here.
            DataSet payableBillDataSet300 = QueryServiceHelper.queryDataSet("PayData300", "cdm_payablebill",
                    sumType + "draftbilltype.name draftbilltype,case when source ='apply' then sourcebillid else id end id,guarantee,currency,0 amount,0 suretyamount,0 amount2,0 suretyamount2,0 amount3,amount returnamount,0 amount4,0 suretyamount4",
                    periodCashRefundQFilter.toArray(new QFilter[0]), null);

            DataSet payableBillDataSet301 = QueryServiceHelper.queryDataSet("PayData301", "fbd_suretybill", "entry.debtbillid debtbillid,amount suretyamount3,"
                            + "case when entry.suretysource ='linkgen' then 'linkgen' else '' end as suretysource",
                    new QFilter[]{new QFilter("entry.debttype", "in", Arrays.asList("cdm_payablebill", "cdm_payablebill_ap_manual"))}, null)
                    .groupBy(new String[]{"debtbillid","suretysource"}).sum("suretyamount3").finish();

            String[] leftSelector = Arrays.stream(payableBillDataSet300.getRowMeta().getFields())
                    .map(e -> e.getAlias()).toArray(String[]::new);

            String[] rightSelector = Arrays.stream(payableBillDataSet301.getRowMeta().getFields())
                    .map(e -> e.getAlias()).toArray(String[]::new);

            payableBillDataSet30 = payableBillDataSet300
                    .leftJoin(payableBillDataSet301).on("id", "debtbillid").select(leftSelector, rightSelector).finish();
        } else {
            DataSet payableBillDataSet300 = QueryServiceHelper.queryDataSet("PayData300", "cdm_payablebill",
                    sumType + "draftbilltype.name draftbilltype,case when source ='apply' then sourcebillid else id end id,currency,0 amount,0 suretyamount,0 amount2,0 suretyamount2,0 amount3,amount returnamount,0 amount4,0 suretyamount4",
                    periodCashRefundQFilter.toArray(new QFilter[0]), null);

            DataSet payableBillDataSet301 = QueryServiceHelper.queryDataSet("PayData301", "fbd_suretybill", "entry.debtbillid debtbillid,amount suretyamount3",
                    new QFilter[]{new QFilter("entry.debttype", "in", Arrays.asList("cdm_payablebill", "cdm_payablebill_ap_manual"))}, null)
                    .groupBy(new String[]{"debtbillid"}).sum("suretyamount3").finish();

            String[] leftSelector = Arrays.stream(payableBillDataSet300.getRowMeta().getFields())
                    .map(e -> e.getAlias()).toArray(String[]::new);

            String[] rightSelector = Arrays.stream(payableBillDataSet301.getRowMeta().getFields())
                    .map(e -> e.getAlias()).toArray(String[]::new);

            payableBillDataSet30 = payableBillDataSet300
                    .leftJoin(payableBillDataSet301).on("id", "debtbillid").select(leftSelector, rightSelector).finish();
        }

        // 本期兑现
        Set<Long> payOffCashBillIds = new HashSet<>(4);
        // The paid-off-in-period slice reuses the payoff trades loaded earlier. This time it takes
        // every referenced bill, whatever its issue date.
        if(payOffTradeBills.length>0){
            for (DynamicObject payOffTradeBill : payOffTradeBills) {
                DynamicObjectCollection dynamicObjects = payOffTradeBill.getDynamicObjectCollection("entrys");
                if(null!=dynamicObjects&&dynamicObjects.size()!=0){
                    Set<Long> payOffCashBillId00 = dynamicObjects.stream().filter(o -> o.getDynamicObject("draftbill")!=null)
                            .map(o -> o.getDynamicObject("draftbill").getLong("id")).collect(Collectors.toSet());
                    payOffCashBillIds.addAll(payOffCashBillId00);
                }
            }
        }
        List<QFilter> periodCashQFilterPlus = Arrays.stream(periodCashQFilter).collect(Collectors.toList());
        periodCashQFilterPlus.add(new QFilter("id","in",payOffCashBillIds));

        DataSet payableBillDataSet31;
        if(sumType.contains("paybilltype")) {
            // Paid-off slice: the bill amount goes to amount3 and the surety sum to suretyamount3,
            // the same surety column the refund slice fills.
            DataSet payableBillDataSet310 = QueryServiceHelper.queryDataSet("PayData310", "cdm_payablebill",
                    sumType + "draftbilltype.name draftbilltype,case when source ='apply' then sourcebillid else id end id,guarantee,currency,0 amount,0 suretyamount,0 amount2,0 suretyamount2,amount amount3,0 returnamount,0 amount4,0 suretyamount4",
                    periodCashQFilterPlus.toArray(new QFilter[0]), null);

            DataSet payableBillDataSet311 = QueryServiceHelper.queryDataSet("PayData311", "fbd_suretybill", "entry.debtbillid debtbillid,amount suretyamount3,"
                            + "case when entry.suretysource ='linkgen' then 'linkgen' else '' end as suretysource",
                    new QFilter[]{new QFilter("entry.debttype", "in", Arrays.asList("cdm_payablebill", "cdm_payablebill_ap_manual"))}, null)
                    .groupBy(new String[]{"debtbillid","suretysource"}).sum("suretyamount3").finish();

            String[] leftSelector = Arrays.stream(payableBillDataSet310.getRowMeta().getFields())
                    .map(e -> e.getAlias()).toArray(String[]::new);

            String[] rightSelector = Arrays.stream(payableBillDataSet311.getRowMeta().getFields())
                    .map(e -> e.getAlias()).toArray(String[]::new);

            payableBillDataSet31 = payableBillDataSet310
                    .leftJoin(payableBillDataSet311).on("id", "debtbillid").select(leftSelector, rightSelector).finish();
        } else {
            DataSet payableBillDataSet310 = QueryServiceHelper.queryDataSet("PayData310","cdm_payablebill",
                    sumType+"draftbilltype.name draftbilltype,case when source ='apply' then sourcebillid else id end id,currency,0 amount,0 suretyamount,0 amount2,0 suretyamount2,amount amount3,0 returnamount,0 amount4,0 suretyamount4",
                    periodCashQFilterPlus.toArray(new QFilter[0]),null);

            DataSet payableBillDataSet311 = QueryServiceHelper.queryDataSet("PayData311","fbd_suretybill","entry.debtbillid debtbillid,amount suretyamount3",
                    new QFilter[]{new QFilter("entry.debttype", "in", Arrays.asList("cdm_payablebill","cdm_payablebill_ap_manual"))},null)
                    .groupBy(new String[]{"debtbillid"}).sum("suretyamount3").finish();

            String[] leftSelector = Arrays.stream(payableBillDataSet310.getRowMeta().getFields())
                    .map(e -> e.getAlias()).toArray(String[]::new);

            String[] rightSelector = Arrays.stream(payableBillDataSet311.getRowMeta().getFields())
                    .map(e -> e.getAlias()).toArray(String[]::new);

            payableBillDataSet31 = payableBillDataSet310
                    .leftJoin(payableBillDataSet311).on("id","debtbillid").select(leftSelector,rightSelector).finish();
        }

        DataSet payableBillDataSet3;
        if(sumType.contains("paybilltype")){
            // Both cash slices are relabelled like the opening union, then amount3 is reduced by
            // returnamount row by row. A paid-off row of 100 keeps amount3 at 100. A refund row of
            // 30 becomes amount3 -30 with returnamount 30, so a group holding both sums to an
            // amount3 of 70.
            payableBillDataSet3 = payableBillDataSet30.union(payableBillDataSet31)
                    .select("case when contains(paybilltype, 'guarantee') and suretysource ='linkgen' then 'linkgen'"
                            + "when contains(paybilltype, 'guarantee') and contains(guarantee, '4') then '4'"
                            + "when contains(paybilltype, 'guarantee') and contains(guarantee, '5') then '5'"
                            + "when contains(paybilltype, 'guarantee') and contains(guarantee, '2') then '2'"
                            + "when contains(paybilltype, 'credit') then 'credit'"
                            + "when contains(paybilltype, 'credit') then 'credit'"
                            + "when contains(paybilltype, 'other') then 'other' else paybilltype end paybilltype,"
                            + "draftbilltype,currency,amount,suretyamount,amount2,suretyamount2,amount3,returnamount,suretyamount3,amount4,suretyamount4")
                    // 兑现总金额需要减去退票金额
                    .updateField("amount3","amount3 - returnamount");
        }else {
            // Same per-row reduction of amount3 by returnamount, without the category mapping.
            payableBillDataSet3 = payableBillDataSet30.union(payableBillDataSet31)
                    .select(sumType+"draftbilltype,currency,amount,suretyamount,amount2,suretyamount2,amount3,returnamount,"
                            + "suretyamount3,amount4,suretyamount4").updateField("amount3","amount3 - returnamount");
        }


        // 总合计
        DataSet payableBillDataSetSum = payableBillDataSet.union(payableBillDataSet2).union(payableBillDataSet3)
                .select(sumType+"draftbilltype,currency,amount,suretyamount,amount2,suretyamount2,"
                        + "amount3,returnamount,suretyamount3")
                .addField("amount - suretyamount", "pureamount")
                .addField("amount2 - suretyamount2", "pureamount2")
                .addField("amount3 + returnamount - suretyamount3", "pureamount3")
                .addField("amount + amount2 - amount3 - returnamount", "amount4")
                .addField("suretyamount+suretyamount2-suretyamount3", "suretyamount4")
                .addField("amount4 - suretyamount4", "pureamount4")
                .groupBy(getGroupByArray(new String[]{sumType.replace(",",""),"draftbilltype","currency"}))
                .sum("amount / " + calUnits, "amount").sum("suretyamount / " + calUnits, "suretyamount")
                .sum("pureamount / " + calUnits, "pureamount").sum("amount2 / " + calUnits, "amount2")
                .sum("suretyamount2 / " + calUnits, "suretyamount2").sum("pureamount2 / " + calUnits, "pureamount2")
                .sum("amount3 / " + calUnits, "amount3").sum("returnamount / " + calUnits, "returnamount")
                .sum("suretyamount3 / " + calUnits, "suretyamount3").sum("pureamount3 / " + calUnits, "pureamount3")
                .sum("amount4 / " + calUnits, "amount4").sum("suretyamount4 / " + calUnits, "suretyamount4")
                .sum("pureamount4 / " + calUnits, "pureamount4")
                .finish();
        // Projects the grouped sums into display order and sorts by draftbilltype, then currency.
        // The sumType column leads the projection when one is set.
        DataSet returnDataSet = payableBillDataSetSum
                .select(sumType+"draftbilltype,currency,amount,suretyamount,pureamount,amount2,suretyamount2,"
                        + "pureamount2,amount3,returnamount,suretyamount3,pureamount3,amount4,suretyamount4,pureamount4")

                .orderBy(new String[]{"draftbilltype","currency"});

        // Captured before the currency conversion, so it holds only the original measure columns.
        // subAmountFields derives the report column names from these.
        rowMetaFields = returnDataSet.getRowMeta().getFields();

        // Maps each BigDecimal column to its report-prefixed name, for example amount to
        // reportamount. This is the same naming rule subAmountFields uses, and the map is passed
        // to ReportDataHelper.exchangeRate.
        Map<String,String> fieldsMap = new HashMap<>(10);
        for (Field field : rowMetaFields) {
            if(field.getDataType() instanceof BigDecimalType)
                fieldsMap.put(field.getName(), "report" + field.getName());
        }

        DynamicObjectCollection filterCurrencies;
        // 未指定币别时，查询所有启用的币别
        if(!EmptyUtil.isEmpty(transQueryParam.get("filter_currency"))) {
            // A non-empty currency selection is passed on as is; it is the same collection
            // commonFilter used to restrict the bills.
            filterCurrencies = (DynamicObjectCollection) transQueryParam.get("filter_currency");
        } else {
            // Only the ids of enabled currencies are queried, and that collection takes the place
            // of the user's selection.
            filterCurrencies = QueryServiceHelper.query("bd_currency","id",new QFilter[]{new QFilter("enable","=","1")});
        }

        // 报表币别
        DynamicObject reportCurrency = (DynamicObject) transQueryParam.get("filter_statcurrency");
        // 汇率表
        DynamicObject rateTable = (DynamicObject) transQueryParam.get("filter_exratetable");
        // 汇率转换
        return ReportDataHelper.exchangeRate(returnDataSet, filterCurrencies, reportCurrency, rateTable,fieldsMap);
    }


    /**
     * Returns false. This plugin applies the unit divisor itself in getPayDataSet, through
     * filter_currencyunit.
     */
    @Override
    protected boolean isNeedCurrencyUnit(){
        return false;
    }

    /**
     * Returns false. Currency still appears in every grouping, because groupFields always lists
     * it.
     */
    @Override
    protected boolean isNeedDimCurrency() {
        return false;
    }

    /**
     * Returns draftbilltype, a column present on every result row and the first sort key of the
     * data set built in getPayDataSet.
     */
    @Override
    public String sumNameField() {
        return "draftbilltype";
    }

    /**
     * 动态字段 币种 + 汇总项
     * @return 汇总项 + 其它字段
     */
    @Override
    public List<String> groupFields() {
        List<String> groupFields;
        // Reads sumType as the latest getPayDataSet left it. Empty means grouping by currency
        // only; otherwise the trailing comma is stripped, so paybilltype, gives currency and
        // paybilltype. The copy is mutable, unlike singletonList and asList.
        if (StringUtils.isEmpty(sumType)) {
            groupFields = Collections.singletonList("currency");
        } else {
            groupFields = Arrays.asList("currency",sumType.replace(",",""));
        }
        return  new ArrayList<>(groupFields);
    }

    /**
     * 汇总列 原币+报表币
     * @return 所有汇总列
     */
    @Override
    public List<String> subAmountFields() {
        // Walks rowMetaFields, so it needs getPayDataSet to have run. For each BigDecimal column
        // it adds the name and then its report twin, giving pairs such as amount, reportamount.
        List<String> sumFields = new ArrayList<>(10);
        for (Field field : rowMetaFields) {
            if(field.getDataType() instanceof BigDecimalType){
                // 原来的
                sumFields.add(field.getName());
                // 报表币别
                sumFields.add("report"+field.getName());
            }
        }
        return sumFields;
    }

    /**
     * 自动汇率转换字段
     * @return 报表币别汇总列
     */
    @Override
    public List<String> sumAmountFields() {
        // Keeps the names from subAmountFields that contain report, so only converted columns such
        // as reportamount remain.
        List<String> sumFields = subAmountFields();
        return sumFields.stream().filter(o -> o.contains("report")).collect(Collectors.toList());
    }

    /**
     * 获取期初过滤条件
     */
    private QFilter[] getPeriodBeginQFilter(Map<String, Object> transQueryParam){
        // Opening filter: the common conditions plus issuedate strictly before the window start. A
        // bill issued on the start date therefore falls into the issued-in-period slice instead.
        List<QFilter> commonFilterList = commonFilter(transQueryParam);

        Date startDate = (Date) transQueryParam.get("filter_querydate_start");
        QFilter startDateQFilter = new QFilter("issuedate", "<", startDate);
        commonFilterList.add(startDateQFilter);

        return commonFilterList.toArray(new QFilter[0]);
    }

    /**
     * 获取本期出票过滤条件
     */
    private QFilter[] getPeriodOutQFilter(Map<String, Object> transQueryParam) {

        // Issued-in-period filter: issuedate within the inclusive window and status registered or
        // payoffed, so bills paid off during the window still count as issued.
        List<QFilter> commonFilterList = commonFilter(transQueryParam);

        // 时间
        Date filterStartDate = (Date) transQueryParam.get("filter_querydate_start");
        Date filterEndDate = (Date) transQueryParam.get("filter_querydate_end");
        QFilter startDateQFilter = new QFilter("issuedate", ">=", filterStartDate);
        QFilter endDateQFilter = new QFilter("issuedate", "<=", filterEndDate);
        // 本期出票
        QFilter draftBillStatusQFilter = new QFilter("draftbillstatus", "in",
                Arrays.asList("registered", "payoffed"));

        commonFilterList.add(startDateQFilter);
        commonFilterList.add(endDateQFilter);
        commonFilterList.add(draftBillStatusQFilter);

        return commonFilterList.toArray(new QFilter[0]);
    }

    /**
     * 获取本期现金流过滤条件
     */
    private QFilter[] getPeriodCashQFilter(Map<String, Object> transQueryParam){
        // Only the common conditions. For cash movements, the date limits reach the query through
        // the trade-bill id sets built in getPayDataSet.
        List<QFilter> commonFilterList = commonFilter(transQueryParam);
        return commonFilterList.toArray(new QFilter[0]);
    }

    /**
     * 条件过滤
     */
    private List<QFilter> commonFilter(Map<String, Object> transQueryParam) {

        // Builds the conditions shared by every payable-bill query. A new list is returned on each
        // call, so callers can append to it.
        List<QFilter> resList = new ArrayList<>(4);

        // 公司
        QFilter companyQFilter = new QFilter("company", "in", getQueryOrgIds(getQueryParam()));
        resList.add(companyQFilter);

        // The acceptor condition depends on the acceptor type: finorg filters by the selected
        // organisation ids, nonfinorginfo filters by names, and any other value adds no acceptor
        // condition.
        String acceptorType = (String) transQueryParam.get("filter_acceptortype");// 付款人类型
        // 付款人
        if("finorg".equals(acceptorType)){
            DynamicObjectCollection filterAcceptorOrg = (DynamicObjectCollection)transQueryParam.get("filter_acceptororg");// 付款人
            // A missing or empty organisation selection adds nothing, so all acceptors stay in.
            if(null!=filterAcceptorOrg && filterAcceptorOrg.size()>0){
                Set<Long> filterAcceptorOrgIdSet = filterAcceptorOrg.stream().map(e -> (long) e.getLong("id")).collect(Collectors.toSet());
                QFilter acceptorQFilter = new QFilter("accepterfinorg","in",filterAcceptorOrgIdSet);
                resList.add(acceptorQFilter);
            }
        }else if("nonfinorginfo".equals(acceptorType)){
            String acceptorText = (String) transQueryParam.get("filter_acceptortext");// 付款人TEXT
            // The text is split on commas with no trimming: A,B yields A and B, but A, B yields A
            // and a name with a leading space. This branch needs filter_acceptortext to be set,
            // since split is called on it directly.
            Set<String> filterAcceptorTextSet = Arrays.stream(acceptorText.split(",")).collect(Collectors.toSet());
            QFilter acceptorQFilter = new QFilter("acceptername","in",filterAcceptorTextSet);
            resList.add(acceptorQFilter);
        }
        // 票据类型
        DynamicObjectCollection filterDraftBillType = (DynamicObjectCollection)transQueryParam.get("filter_draftbilltype");
        // Draft bill types, and currencies below, narrow the results by id only when something is
        // selected.
        if(null!=filterDraftBillType && filterDraftBillType.size()>0){
            Set<Long> filterDraftBillTypeIdSet = filterDraftBillType.stream().map(e -> (long) e.getLong("id")).collect(Collectors.toSet());
            QFilter draftBillTypeQFilter = new QFilter("draftbilltype","in",filterDraftBillTypeIdSet);
            resList.add(draftBillTypeQFilter);
        }
        // 币种
        DynamicObjectCollection filterCurrency = (DynamicObjectCollection)transQueryParam.get("filter_currency");
        if(null!=filterCurrency && filterCurrency.size()>0){
            Set<Long> filterCurrencyIdSet = filterCurrency.stream().map(e -> (long) e.getLong("id")).collect(Collectors.toSet());
            QFilter currencyQFilter = new QFilter("currency","in",filterCurrencyIdSet);
            resList.add(currencyQFilter);
        }

        // 票据介质
        String draftMedium = (String) transQueryParam.get("filter_draftmedium");
        // The 1 = 1 filter is a neutral base that the medium condition is and-ed onto. It is added
        // only for medium 1 or 2, so any other value keeps both media.
        QFilter draftMediumQFilter = new QFilter("1","=",1);
        if("1".equals(draftMedium)){ // 纸质汇票
            draftMediumQFilter.and(new QFilter("draftbilltype.billmedium","=","1"));
            resList.add(draftMediumQFilter);
        }else if("2".equals(draftMedium)){ // 电子汇票
            draftMediumQFilter.and(new QFilter("draftbilltype.billmedium","=","2"));
            resList.add(draftMediumQFilter);
        }

        // 汇票状态
        QFilter draftBillTranStatusQFilter = new QFilter("draftbilltranstatus","=","success");
        // Every query keeps only bills with a successful transfer status and rptype paybill,
        // whatever the other filters are.
        QFilter rpTypeQFilter = new QFilter("rptype","=","paybill");
        resList.add(draftBillTranStatusQFilter);
        resList.add(rpTypeQFilter);

        return resList;
    }

    /**
     * Drops empty names and duplicates before grouping. The HashSet keeps no order, so the key
     * order is not fixed. With an empty sumType the keys are just draftbilltype and currency.
     */
    private String[] getGroupByArray(String[] sumArray){
        Set<String> set = new HashSet<>();
        for (String s : sumArray) {
            if(!StringUtils.isEmpty(s)){
                set.add(s);
            }
        }
        return set.toArray(new String[0]);
    }

    /**
     * 设置默认时间填充
     */
    private void setDefaultDateInit(Map<String, Object> transQueryParam){
        // Overwrites filter_querydate_start and filter_querydate_end in the shared map, so every
        // later reader sees the resolved dates, including the trade-bill window in getPayDataSet.
        // filter_dateranges must not be null, because a switch on a null String throws.
        String filterDateRanges = (String) transQueryParam.get( "filter_dateranges");
        transQueryParam.put("filter_querydate_start", explainStartDate(filterDateRanges,transQueryParam));
        transQueryParam.put("filter_querydate_end", explainEndDate(filterDateRanges,transQueryParam));
    }

    /**
     * Resolves the window start. Named ranges come from DateUtils relative to now. custom or an
     * empty value keeps the user's start date when one is set. An unknown value, or custom without
     * a date, falls back to the current moment. The result is passed through
     * DateUtils.getDataFormat with true.
     */
    private static Date explainStartDate(String dateStr,Map<String, Object> transQueryParam) {
        Date startDate = new Date();
        // Reference time shared by the sixmonth, oneyear and twoyear cases.
        Timestamp currentTime = DateUtils.getCurrentTime();
        switch (dateStr) {
            case "thismonth":
                startDate = DateUtils.getMinMonthDate(new Date());
                break;
            case "thisquarter":
                startDate = DateUtils.getFirstSeasonDate(DateUtils.getCurrentDate());
                break;
            case "sixmonth":
                startDate = DateUtils.getLastMonth(currentTime, 6);
                break;
            case "oneyear":
                startDate = DateUtils.getLastYear(currentTime, 1);
                break;
            case "twoyear":
                startDate = DateUtils.getLastYear(currentTime, 2);
                break;
            // An empty range falls through to the custom handling.
            case "":
            case "custom":
                Object filterStartDate = transQueryParam.get("filter_querydate_start");
                if(!ObjectUtils.isEmpty(filterStartDate)){
                    startDate = (Date) transQueryParam.get("filter_querydate_start");
                }
                break;
        }
        return DateUtils.getDataFormat(startDate, true);
    }

    /**
     * Resolves the window end. Only thismonth and thisquarter have their own end date. sixmonth,
     * oneyear, twoyear and unknown values end at the current moment, and custom or an empty value
     * keeps the user's end date when one is given.
     */
    private static Date explainEndDate(String dateStr,Map<String, Object> transQueryParam) {
        Date endDate = new Date();
        switch (dateStr) {
            case "thismonth":
                endDate = DateUtils.getMaxMonthDate(DateUtils.getCurrentDate());
                break;
            case "thisquarter":
                endDate = DateUtils.getLastSeasonDate(DateUtils.getCurrentDate());
                break;
            case "":
            case "custom":
                Object filterStartDate = transQueryParam.get("filter_querydate_end");
                // Without a user end date the current moment stays as the end, matching the
                // start-date fallback.
                if(!ObjectUtils.isEmpty(filterStartDate)){
                    endDate = (Date) transQueryParam.get("filter_querydate_end");
                }
                break;
        }
        return DateUtils.getDataFormat(endDate, true);
    }

}
