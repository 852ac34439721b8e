/*
 * Builds the bill endorsement summary report from successful, approved endorsement trades, by
 * endorsee and currency. reDealResultDataSet runs the pipeline: filters, optional internal or
 * external endorsee filtering, conversion to the report currency, then fee and interest amounts
 * joined back by trade id. It then groups the rows and shapes them into an organization tree. The
 * instance field radixStr is set once per query and spliced into every amount expression, so each
 * amount is divided by the chosen currency unit before grouping.
 */
package kd.tmc.cdm.report.plugin;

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
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.report.helper.BillEndorseCurrencyEnum;
import kd.tmc.cdm.report.helper.BillEndorseHelper;
import kd.tmc.cdm.report.helper.ReportDataHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.report.data.AbstractTmcTreeReportDataPlugin;

public class BillEndorseReportListDataPlugin extends AbstractTmcTreeReportDataPlugin {
    //主表基准组织名称
    private static final Map<String, String> V_TREE_BASE_COMPANY_MAP = new HashMap<>(2);
    /**
     * Divisor suffix appended to amount expressions in query selects; the default "/1" leaves
     * amounts unchanged.
     */
    private String radixStr = "/1";
    static {
        //主表基准组织名称
        V_TREE_BASE_COMPANY_MAP.put("companyname", "orgname");
        V_TREE_BASE_COMPANY_MAP.put("companyid", "rowid");
    }
    //按组织汇总
    private  static String SUM_METHOD_ORG = "1";
    /**
     * Maps the filter_org query parameter to the company.id property that
     * BillEndorseHelper.initEndorseFilter filters on.
     */
    private static final Map<String, String> PROPERTY_MAPPING_MAP = new HashMap<>(2);

    static {
        PROPERTY_MAPPING_MAP.put("filter_org", "company.id");
    }

    //币种单位设置
    private static final Map<String, BillEndorseCurrencyEnum> CURRENCY_UNIT_MAP = Collections.unmodifiableMap(new HashMap<String, BillEndorseCurrencyEnum>(8) {{
        this.put(BillEndorseCurrencyEnum.BILLION.getRadix(), BillEndorseCurrencyEnum.BILLION);
        this.put(BillEndorseCurrencyEnum.MILLION.getRadix(), BillEndorseCurrencyEnum.MILLION);
        this.put(BillEndorseCurrencyEnum.TENTHOUSAND.getRadix(), BillEndorseCurrencyEnum.TENTHOUSAND);
        this.put(BillEndorseCurrencyEnum.THOUSAND.getRadix(), BillEndorseCurrencyEnum.THOUSAND);
        this.put(BillEndorseCurrencyEnum.ORIGINAL.getRadix(), BillEndorseCurrencyEnum.ORIGINAL);
    }});

    /**
     * Returns null; the report rows are built entirely in reDealResultDataSet, which does not read
     * the dataSet it is given.
     */
    public DataSet queryDataSet(ReportQueryParam queryParam) {
        return null;
    }

    public DataSet reDealResultDataSet(DataSet dataSet, ReportQueryParam reportQueryParam) {
        //构建过滤器
        Map<String, QFilter> qFilterMap = endorseFilter(reportQueryParam);
        Map<String, Object> paramMap = ReportDataHelper.transQueryParam(reportQueryParam);
        String currencyUnit = (String) paramMap.get("filter_currencyunit");
        // With a unit whose radix is R, radixStr becomes "/R" and the selects read "amount/R as
        // amount". The currencyUnit value must be one of CURRENCY_UNIT_MAP's keys for the lookup
        // to return a unit.
        if (StringUtils.isNotEmpty(currencyUnit)) {
            radixStr = "/" + CURRENCY_UNIT_MAP.get(currencyUnit).getRadix();
        }
        //获取主表数据
        DataSet mainDataSet = mainDataSet(qFilterMap);
        //过滤内外部背书
        DataSet filterMainDataSet = filterInOutEndorse(mainDataSet, paramMap);
        //对汇率金额重新计算
        DataSet addRateDataSet = computeRateDataSet(paramMap, filterMainDataSet);
        //本位币金额字段加工
        DataSet amountChangeRateDataSet = addRateDataSet.addField("amount * excval", "reportamount");
        //计算票据手续费
        DataSet feeDetailDataSet = computeFeeAmount(amountChangeRateDataSet);
        //判断背书转付票号是否支付利息
        DataSet isPayDraftDataSet = computeIsPayDraftDataSet(qFilterMap);
        //获取支付利息的票据信息
        DataSet payDataSet = computePayDraftDataSet(qFilterMap, isPayDraftDataSet);
        DataSet payAmountDataSet = computePayAmountDataSet(feeDetailDataSet, isPayDraftDataSet, payDataSet);
        //获取报表币种
        DynamicObject reportCurrency = (DynamicObject) paramMap.get("filter_statcurrency");
        GroupbyDataSet groupbyDataSet = null;
        // By-organization summing keeps company columns in the group key, so each company gets its
        // own endorsee and currency rows. Otherwise companies are merged per endorsee and
        // currency.
        if (isSumOrgMethod(paramMap)) {
            groupbyDataSet = payAmountDataSet.groupBy(new String[]{"companyname", "companyid", "inendorser", "currency"});
        } else {
            groupbyDataSet = payAmountDataSet.groupBy(new String[]{"inendorser", "currency"});
        }
        // Sums both original and report-currency values for amount, interest and fee. Only the
        // report-currency sums feed the tree subtotals.
        groupbyDataSet = groupbyDataSet.sum("amount").
                sum("reportamount").
                sum("payinterest").
                sum("reportpayinterest").
                sum("feeamount").
                sum("reportfeeamount");
        dataSet = groupbyDataSet.finish();
        dataSet = dataSet.orderBy(new String[]{"inendorser ASC"});
        //判断部门汇总方式
        if (this.isSumOrgMethod(paramMap)) {
            // Query by "org" restricts the tree to organizations the current user is authorized
            // for in this report. Any other query way builds the tree from the selected company
            // view instead.
            if ("org".equals(paramMap.get("filter_queryway"))) {
                List<Long> orgIdList = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), "cdm", "cdm_report_cheque_sum", "47150e89000000ac");
                return getTreeDataSet(dataSet, null, orgIdList)
                        .addField(String.valueOf(reportCurrency.getPkValue()), "report_currency")
                        .orderBy(new String[]{"inendorser ASC", "currency ASC"});
            } else {
                Long companyViewId = (Long) paramMap.get("companyviewnum");
                return getTreeDataSet(dataSet, companyViewId, null)
                        .addField(String.valueOf(reportCurrency.getPkValue()), "report_currency")
                        .orderBy(new String[]{"inendorser ASC", "currency ASC"});
            }
        } else {
            return ReportDataHelper.getBizDsUpOrgTree(dataSet)
                    .addField(String.valueOf(reportCurrency.getPkValue()), "report_currency")
                    .orderBy(new String[]{"inendorser ASC", "currency ASC"});
        }
    }

    /**
     * 过滤内外部背书
     * @param mainDataSet 主表数据
     * @param paramMap 过滤条件
     * @return 数据集
     */
    private DataSet filterInOutEndorse(DataSet mainDataSet, Map<String, Object> paramMap) {
        // Values read here are "all", "internal" and "external". Any other value, including null,
        // falls through with filterMainDataSet still null and returns the rows unfiltered.
        String endorseFlow = (String) paramMap.get("endorseflow");
        //如果选择内部外部所有则不过滤
        if ("all".equals(endorseFlow)) {
            return mainDataSet;
        } else {
            DataSet filterMainDataSet = null;
            // Iterates a copy so mainDataSet itself can still be filtered and returned below.
            Iterator<Row> mainDataSetValues = mainDataSet.copy().iterator();
            List<Long> suppliers = new ArrayList<Long>();
            List<Long> customer = new ArrayList<Long>();
            while (mainDataSetValues.hasNext()) {
                Row row = mainDataSetValues.next();
                //被背书人类型
                String payeeTypeText = row.getString("payeetypetext");
                Long beEndorser = row.getLong("beendorsor");
                // Only supplier and customer endorsees need a lookup of their internal flag.
                // Organization and other payee types are matched directly by payeetypetext in the
                // filters below.
                if ("bd_supplier".equals(payeeTypeText)) {
                    suppliers.add(beEndorser);
                } else if ("bd_customer".equals(payeeTypeText)) {
                    customer.add(beEndorser);
                }
            }
            //拼接内部或外部的被背书单位id
            String inExternalIds = inAndExternalIds(endorseFlow, suppliers, customer);
            //过滤内部
            if ("internal".equals(endorseFlow)) {
                //过滤供应商和客户表 已过滤出内外部供应商和客户
                //或者过滤被背书人类型为内部组织
                filterMainDataSet = mainDataSet.copy().filter("beendorsor in" + inExternalIds +
                        " or payeetypetext = 'bos_org'");
            }
            //过滤外部
            if ("external".equals(endorseFlow)) {
                //过滤供应商和客户表 已过滤出内外部供应商和客户
                //或者过滤被背书人类型为非平台组织
                filterMainDataSet = mainDataSet.copy().filter("beendorsor in" + inExternalIds +
                        " or payeetypetext in ('other', 'bos_user')");
            }
            if (filterMainDataSet == null) {
                return mainDataSet;
            } else {
                return filterMainDataSet;
            }
        }
    }

    /**
     * 拼接内部或外部的被背书单位id
     *
     * @param endorseFlow 内外部背书过滤条件
     * @param suppliers   供应商集合
     * @param customer    客户集合
     * @return 内部或外部的被背书id
     */
    private String inAndExternalIds(String endorseFlow, List<Long> suppliers, List<Long> customer) {
        String qcp = "";
        // Internal endorsees are suppliers or customers linked to a company (internal_company !=
        // 0); external ones have internal_company = 0.
        if ("internal".equals(endorseFlow)) {
            qcp = "!=";
        } else {
            qcp = "=";
        }
        //内部或外部的被背书单位id
        List<Long> beEndorserIds = new ArrayList<Long>(1000);
        if (suppliers.size() > 0) {
            QFilter qFilter = new QFilter("id", "in", suppliers);
            //过滤出内部或外部供应商
            QFilter internal = new QFilter("internal_company", qcp, 0);
            DataSet queryDataSet = QueryServiceHelper.queryDataSet("GET_SUPPLER"
                    , "bd_supplier", "id,internal_company", new QFilter[]{qFilter, internal}, null);
            Iterator<Row> supplerInternal = queryDataSet.iterator();
            while (supplerInternal.hasNext()) {
                Row row = supplerInternal.next();
                Long id = row.getLong("id");
                beEndorserIds.add(id);
            }
        }
        if (customer.size() > 0) {
            QFilter qFilter = new QFilter("id", "in", customer);
            QFilter internal = new QFilter("internal_company", qcp, 0);
            DataSet queryDataSet = QueryServiceHelper.queryDataSet("GET_CUSYOMER"
                    , "bd_customer", "id,internal_company", new QFilter[]{qFilter, internal}, null);
            Iterator<Row> customerInternal = queryDataSet.iterator();
            while (customerInternal.hasNext()) {
                Row row = customerInternal.next();
                Long id = row.getLong("id");
                beEndorserIds.add(id);
            }
        }
        String inExternalIds = "";
        // "(null)" keeps the in-list non-empty when no id qualifies, so the expression stays well
        // formed.
        if (beEndorserIds.size() <= 0) {
            inExternalIds = "(null)";
        } else {
            // Turns the list text into an in-list, e.g. [5, 7] becomes "(5, 7)".
            inExternalIds = beEndorserIds.toString().replace('[', '(').replace(']', ')');
        }
        return inExternalIds;
    }


    /**
     * 获取主表数据
     *
     * @param qFilterMap 查询条件
     * @return 主表数据集合
     */
    private DataSet mainDataSet(Map<String, QFilter> qFilterMap) {
        // 背书
        QFilter[] qFilters = {qFilterMap.get("endorse")};
        // Selects only endorsement trades matching the endorse filter. The amount is divided by
        // the unit via radixStr, and beendorsortext is renamed to inendorser, the endorsee column
        // used for grouping and sorting.
        return QueryServiceHelper.queryDataSet("ReceiveData", "cdm_drafttradebill", "id,billno,company," +
                        " company.name as companyname, company.id as companyid," +
                        " beendorsortext as inendorser,payeetypetext,beendorsor,currency,amount" + radixStr + " as amount ,createtime",
                qFilters, null).orderBy(new String[]{"inendorser ASC", "currency ASC"});
    }

    /**
     * 计算汇率转换后的金额
     *
     * @param paramMap       过滤条件
     * @param mainDataSet 主表数据
     * @return 金额数据集合
     */
    private DataSet computeRateDataSet(Map<String, Object> paramMap, DataSet mainDataSet) {
        DynamicObject reportCurrency = (DynamicObject) paramMap.get("filter_statcurrency");
        DynamicObject exRateTable = (DynamicObject) paramMap.get("filter_exratetable");
        DynamicObjectCollection filterCurrencies;
        // Without a currency selection, all enabled currencies from bd_currency are used as the
        // currency list for conversion.
        if (!EmptyUtil.isEmpty(paramMap.get("filter_currencies"))) {
            filterCurrencies = (DynamicObjectCollection) paramMap.get("filter_currencies");
        } else {
            filterCurrencies = QueryServiceHelper.query("bd_currency", "id",
                    new QFilter[]{new QFilter("enable", "=", "1")});
        }

        //对汇率金额重新计算
        return ReportDataHelper.exchangeRate(mainDataSet, filterCurrencies,
                reportCurrency, exRateTable);
    }

    /**
     * Adds fee columns: sums approved cdm fee bill payments per source trade id, scaled by
     * radixStr, and left-joins them so trades without fees keep their row.
     */
    private DataSet computeFeeAmount(DataSet amountChangeRateDataSet) {
        List<Object> ids = collInfo(amountChangeRateDataSet, "id");
        // Fee bills are matched by entry.srcbillid against the distinct endorsement trade ids
        // collected from the current rows.
        QFilter qFeeDetail = new QFilter("appsource", "=", "cdm")
                .and(new QFilter("billstatus", "=", "C"))
                .and(new QFilter("entry.srcbillid", "in", ids.toArray()));
        DataSet feeDetailData = QueryServiceHelper.queryDataSet("ReceiveData", "cfm_feebill",
                "payamt " + radixStr + " as feeamount, entry.srcbillid as srcbillid", new QFilter[]{qFeeDetail}, null);
        DataSet feeDetailDataSum = feeDetailData.copy()
                .select(new String[]{"feeamount", "srcbillid"}).groupBy(new String[]{"srcbillid"})
                .sum("feeamount").finish();
        //加字段
        String[] feeLeftSelector = Arrays.stream(amountChangeRateDataSet.getRowMeta().getFields())
                .map(Field::getAlias)
                .toArray(String[]::new);
        DataSet addFeeDetail = amountChangeRateDataSet.join(feeDetailDataSum, JoinType.LEFT).on("id",
                        "srcbillid")
                .select(feeLeftSelector, new String[]{"srcbillid", "feeamount"}).finish();
        // reportfeeamount converts the fee with the same excval rate as the trade amount.
        return addFeeDetail.addField("feeamount * excval", "reportfeeamount");
    }

    /**
     * 判断背书转付是否有支付利息
     *
     * @param qFilterMap 查询条件
     * @return 是否支付利息
     */
    private DataSet computeIsPayDraftDataSet(Map<String, QFilter> qFilterMap) {
        // Narrows the endorse filter to trades whose draft bill entries are marked ispayinterest.
        // The result holds one row per trade and draft bill number.
        QFilter qEndorseFilter = qFilterMap.get("endorse").and(new QFilter("entrys.draftbill.ispayinterest", "=", true));
        QFilter[] qEndorstFilters = {qEndorseFilter};
        return QueryServiceHelper.queryDataSet("ReceiveData", "cdm_drafttradebill",
                "id,entrys.draftbill.billno as endorsedraftbill", qEndorstFilters, null);
    }

    /**
     * 获取支付利息的票据信息
     *
     * @param qFilterMap        查询条件
     * @param isPayDraftDataSet 支付利息的票据
     * @return 支付利息的票据相关信息
     */
    private DataSet computePayDraftDataSet(Map<String, QFilter> qFilterMap, DataSet isPayDraftDataSet) {
        // Interest trades are found by the draft bill numbers they share with interest-paying
        // endorsements, not by trade id.
        List<Object> billNos = collInfo(isPayDraftDataSet, "endorsedraftbill");
        QFilter[] qPayFilters = {qFilterMap.get("payinterest").and(new QFilter("entrys.draftbill.billno", "in", billNos.toArray()))};
        return QueryServiceHelper.queryDataSet("ReceiveData",
                "cdm_drafttradebill", "billno as paybillno,entrys.draftbill.billno as paydraftbill, discount_interest" + radixStr + " as payinterest",
                qPayFilters, null);
    }

    /**
     * 计算支付利息的金额
     *
     * @param feeDetailDataSet 主表添加金额字段汇总
     * @param isPayDraftDataSet   背书转付是否支付利息
     * @param payDataSet       支付利息的票据相关信息
     * @return 支付利息的金额
     */
    private DataSet computePayAmountDataSet(DataSet feeDetailDataSet, DataSet isPayDraftDataSet, DataSet payDataSet) {
        //加字段
        String[] joinPayLeftSelector = Arrays.stream(isPayDraftDataSet.getRowMeta().getFields())
                .map(Field::getAlias)
                .toArray(String[]::new);
        // Links each endorsement trade id to the interest trades on the same draft bill number;
        // paybillno is carried along but not used afterwards.
        DataSet joinPayDataSet = isPayDraftDataSet.join(payDataSet, JoinType.LEFT).on("endorsedraftbill", "paydraftbill")
                .select(joinPayLeftSelector,
                        new String[]{"paydraftbill", "payinterest", "paybillno"}).finish();
        // Distinct on id and payinterest runs before the sum, so equal interest values for one
        // trade count once. Interest 3, 3 and 5 on trade 10 sums to 8.
        DataSet payDataSetGroupBy = joinPayDataSet.select(new String[]{"id", "payinterest"}).distinct().groupBy(new String[]{"id"}).sum("payinterest").finish();
        //加字段
        String[] joinEndorseLeftSelector = Arrays.stream(feeDetailDataSet.getRowMeta().getFields())
                .map(Field::getAlias)
                .toArray(String[]::new);
        // The left join keeps every endorsement row; trades with no interest get a null
        // payinterest.
        DataSet joinPayDataSetGroupBy = feeDetailDataSet.join(payDataSetGroupBy, JoinType.LEFT).on("id", "id")
                .select(joinEndorseLeftSelector, new String[]{"payinterest"}).finish();
        return joinPayDataSetGroupBy.addField("payinterest * excval", "reportpayinterest");
    }

    /**
     * 生成树型结构的数据集
     *
     * @param bizDs     汇总后的数据集
     * @return 结果集
     */
    private DataSet getTreeDataSet(DataSet bizDs, Long companyViewId, List<Long> orgIdList) {
        // Only the report-currency columns are subtotalled up the organization tree.
        List<String> statList = new ArrayList<>(Arrays.asList("reportamount", "reportpayinterest", "reportfeeamount"));
        Map<String, String> vTreeBaseMap = V_TREE_BASE_COMPANY_MAP;
        //获取业务基准map
        Map<String, String> vbizBaseMap = ReportDataHelper.getBizBaseMap(bizDs, statList, vTreeBaseMap);
        //获取组织树形结构数据集
        bizDs = ReportDataHelper.getBizDsWithOrgTree(bizDs, "rowid", "companyid", statList,
                vTreeBaseMap, vbizBaseMap, companyViewId, orgIdList);
        //获取汇总数据集
        bizDs = ReportDataHelper.getSumDataSet(bizDs, statList, true, this);
        return bizDs;
    }

    /**
     * 构建已审核且交易成功的背书及支付利息过滤条件
     *
     * @param param 报表参数
     * @return 按 endorse、payinterest 区分的过滤条件
     */
    private Map<String, QFilter> endorseFilter(ReportQueryParam param) {
        // Both filters start from one base filter and each uses its own copy, so the endorse and
        // payinterest conditions never mix.
        Map<String, QFilter> returnQFilter = new HashMap<>(2);
        // 转换查询参数
        Map<String, Object> paramMap = ReportDataHelper.transQueryParam(param);
        // 获取查询组织权限
        List<Long> orgIds = getQueryOrgIds(param);
        // 构建过滤条件
        QFilter qFilter = BillEndorseHelper.initEndorseFilter(paramMap, PROPERTY_MAPPING_MAP, orgIds);
        //背书过滤
        QFilter qEndorseFilter = qFilter.copy();
        // Endorsement trades must be approved (billstatus C) and have a successful draft
        // transaction.
        qEndorseFilter.and(new QFilter("tradetype", "=", "endorse"));
        qEndorseFilter.and(new QFilter("billstatus", "=", "C"));
        qEndorseFilter.and(new QFilter("draftbilltranstatus", "=", "success"));
        //利息过滤
        QFilter qPayFilter = qFilter.copy();
        // Interest trades use the same status rules, differing only in tradetype.
        qPayFilter.and(new QFilter("tradetype", "=", "payinterest"));
        qPayFilter.and(new QFilter("billstatus", "=", "C"));
        qPayFilter.and(new QFilter("draftbilltranstatus", "=", "success"));
        returnQFilter.put("endorse", qEndorseFilter);
        returnQFilter.put("payinterest", qPayFilter);
        return returnQFilter;
    }

    /**
     * Returns the distinct values of keyField in iteration order. It works on a copy so the caller
     * can still use dataSet afterwards.
     */
    private List<Object> collInfo(DataSet dataSet, String keyField) {
        DataSet idsDataSet = dataSet.copy().select(keyField).distinct();
        Iterator<Row> values = idsDataSet.iterator();
        List<Object> list = new ArrayList<>();
        while (values.hasNext()) {
            Row data = values.next();
            Object id = data.get(keyField);
            list.add(id);
        }
        return list;
    }

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        ReportQueryParam queryParam = getQueryParam();
        Map<String, Object> paramMap = ReportDataHelper.transQueryParam(queryParam);
        // Organization summing shows all columns. Otherwise the company name column is hidden
        // because companies are merged, and only its first match is changed.
        if (isSumOrgMethod(paramMap)) {
            return super.getColumns(columns);
        }
        for (AbstractReportColumn column : columns) {
            String field = ((ReportColumn) column).getFieldKey();
            if ("companyname".equals(field)) {
                ((ReportColumn) column).setHide(true);
                break;
            }
        }
        return super.getColumns(columns);
    }

    /**
     * 判断是否为按组织汇总
     *
     * @param paramMap 查询参数
     * @return 查询结果
     */
    private Boolean isSumOrgMethod(Map<String, Object> paramMap) {
        // Only summethod "1" means summing by organization; null or any other value returns false.
        String sumMethod = (String) paramMap.get("summethod");
        if (BillEndorseReportListDataPlugin.SUM_METHOD_ORG.equals(sumMethod)) {
            return true;
        } else {
            return false;
        }
    }
}
