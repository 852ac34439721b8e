/*
 * Builds the bill expiry detail report. queryDataSet hands back no data, so the report runs
 * through reDealResultDataSet. That method turns the report filters into one QFilter, queries
 * receivable or payable bills depending on filter_datatype, and converts amounts into the report
 * currency. Each bill query adds a remaining-days column through a self-join on a copy of its
 * rows, left-joins fee totals (and interest totals for payable bills), then groups and sums per
 * company, expiry, bill and acceptor. The currency-unit divisor is kept in the instance field
 * radixStr, so it must be set before either query method builds its select strings.
 */
package kd.tmc.cdm.report.plugin.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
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
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.report.data.AbstractTmcTreeReportDataPlugin;

/**
 * 票据到期明细
 *
 */
public class BillExpiredDetailDataListPlugin extends AbstractTmcTreeReportDataPlugin {


    /**
     * 企业树与业务数据关联字段
     */
    private static final Map<String, String> V_TREE_BASE_COMPANY_MAP = new HashMap<>(3);

    static {
        // Business column to tree column pairs handed to ReportDataHelper when the org tree is
        // built: the company name is matched with orgname and the company id with rowid.
        V_TREE_BASE_COMPANY_MAP.put("company", "orgname");
        V_TREE_BASE_COMPANY_MAP.put("companyid", "rowid");
    }


    /**
     * Divisor text spliced into every amount column of the select strings, so amount/1 leaves
     * values unchanged, while a radix string of 100 would turn an amount of 2500 into 25.
     * reDealResultDataSet replaces it before the queries run, and it stays on the instance
     * afterwards.
     */
    private String radixStr = "/1";

    //报表查询参数与查询字段映射
    private static final Map<String, String> PROPERTY_MAPPING_MAP = new HashMap<>(4);
    private static final Map<String, String> AMOUNT_MAPPING_MAP = new HashMap<>(1);
    static {
        // Report filter keys mapped to the bill fields that the RptFilterParamHelper methods build
        // conditions on.
        PROPERTY_MAPPING_MAP.put("filter_company", "company.id");
        PROPERTY_MAPPING_MAP.put("filter_billtypebase", "draftbilltype.id");
        PROPERTY_MAPPING_MAP.put("filter_billmedium", "draftbilltype.billmedium");
        // Source amount column mapped to the report column that ReportDataHelper.exchangeRate
        // fills with converted values. reDealResultDataSet copies this map on each call before
        // adding or removing the interest pair, so the shared map itself is left as it is.
        AMOUNT_MAPPING_MAP.put("totalamount", "report_totalamount");
        AMOUNT_MAPPING_MAP.put("totalfeeamount", "report_totalfeeamount");
    }

    /**
     * Currency units keyed by their own radix, so a filter_currencyunit value is looked up
     * directly as a radix. The map is read-only once the initializer has run.
     */
    private static final Map<String, BillExpireCurrencyEnum> CURRENCY_UNIT_MAP = Collections.unmodifiableMap(
            new HashMap<String, BillExpireCurrencyEnum>(8) {
                {
                    put(BillExpireCurrencyEnum.BILLION.getRadix(),      BillExpireCurrencyEnum.BILLION); //币种单位：亿
                    put(BillExpireCurrencyEnum.MILLION.getRadix(),      BillExpireCurrencyEnum.MILLION); //币种单位：百万
                    put(BillExpireCurrencyEnum.TENTHOUSAND.getRadix(),   BillExpireCurrencyEnum.TENTHOUSAND); //币种单位：万
                    put(BillExpireCurrencyEnum.THOUSAND.getRadix(),      BillExpireCurrencyEnum.THOUSAND); //币种单位：千
                    put(BillExpireCurrencyEnum.ORIGINAL.getRadix(),      BillExpireCurrencyEnum.ORIGINAL); //币种单位：元
                }
            }
    );

    public static final String SELECT = "id,company.id as companyid,company.name as company, draftbillexpiredate as expiredate, acceptercompany.name as acceptername,currency, amount as totalamount";
    private static final String ENABLE = "enable";

    @Override
    public DataSet queryDataSet(ReportQueryParam queryParam) {
        //需要生成树形结构，返回null，走reDealResultDataSet，进行处理
        return null;
    }

    /**
     * Builds the whole report from the parameters; the incoming dataSet argument is replaced by
     * the bill query result.
     */
    @Override
    public DataSet reDealResultDataSet(DataSet dataSet, ReportQueryParam param) {

        // ReportDataHelper.transQueryParam turns the report parameters into a key map that every
        // later step reads.
        Map<String, Object> paramMap = ReportDataHelper.transQueryParam(param);
        // The organisations chosen for the query come from the base class and become the
        // company.id in-condition at the head of the filter.
        List<Long> orgIds = getQueryOrgIds(param);
        QFilter filter = initExpiredDetailFilter(paramMap, PROPERTY_MAPPING_MAP, orgIds);
        List<QFilter> filters = new ArrayList<>();
        filters.add(filter);
        String currencyUnit = (String) paramMap.get("filter_currencyunit");
        if (StringUtils.isNotEmpty(currencyUnit)){
            // The filter value is used as a key into CURRENCY_UNIT_MAP and the enum's radix is
            // written back, so radixStr becomes a slash followed by that radix. Without a unit the
            // default /1 remains.
            radixStr = "/" + CURRENCY_UNIT_MAP.get(currencyUnit).getRadix();
        }
        String filterDatatype = (String) paramMap.get("filter_datatype");
        // statList names the columns summed in the tree and total rows. The payable branch
        // replaces it with a list that also carries report_ispayinterest.
        List<String> statList = new ArrayList<>(Arrays.asList("report_totalamount","report_totalfeeamount"));
        Map<String, String> amountMapping = new HashMap<>(AMOUNT_MAPPING_MAP);
        // Only the value A selects receivable bills; any other value, including null, takes the
        // payable branch.
        if (StringUtils.equals(filterDatatype, "A")) {
            amountMapping.remove("ispayinterest_amount");
            //应收(收款方)承兑汇票 ： 查出核心企业、已出票待收款、待结算的汇票金额、结算到期日
            dataSet = receivableBillExpiredSum(paramMap,filters);

        } else {
            // Payable results carry an ispayinterest_amount column, so it is added to the
            // conversion map to produce a report_ispayinterest column beside the two totals.
            amountMapping.put("ispayinterest_amount","report_ispayinterest");
            statList = new ArrayList<>(Arrays.asList("report_totalamount","report_ispayinterest","report_totalfeeamount"));
            //应付(付款方)承兑汇票 ： 查出核心企业、已出票待付款、待结算的汇票金额、结算到期日
            dataSet = payableBillExpiredSum(paramMap,filters);
        }
        //按照每行的币别和币别的汇率，折算出每行的金额。
        DynamicObjectCollection filterCurrencies;
        // 如果有币种过滤项, 以过滤项为基准; 否则以所有币种为基准
        if (! EmptyUtil.isEmpty(paramMap.get("filter_currencies"))) {
            filterCurrencies = (DynamicObjectCollection) paramMap.get("filter_currencies");
        } else {
            // Without a currency filter, the ids of every enabled currency record are used as the
            // conversion base.
            filterCurrencies = QueryServiceHelper.query("bd_currency", "id", new QFilter[]{new QFilter(ENABLE, "=", "1")});
        }
        // Both rate-conversion inputs come straight from the filters; reportCurrency is also read
        // later for the report_currency column.
        DynamicObject reportCurrency = (DynamicObject) paramMap.get("filter_statcurrency");
        DynamicObject rateTable = (DynamicObject) paramMap.get("filter_exratetable");
        // When EmptyUtil reports the bill result empty, it is returned unchanged, which skips rate
        // conversion and tree building.
        if (EmptyUtil.isEmpty(dataSet)) {
            return dataSet;
        }
        // Converts each row from its own currency into reportCurrency using rateTable, and writes
        // the converted amounts into the report_ columns named in amountMapping.
        dataSet = ReportDataHelper.exchangeRate(dataSet, filterCurrencies, reportCurrency, rateTable, amountMapping);
        // 组织转树形结构
        if ("org".equals(paramMap.get("filter_queryway"))) {
            // In org mode the tree is limited to the organisations the current user is authorised
            // for in this report under the cdm application.
            List<Long> orgIdList = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), "cdm", "cdm_report_expired_detail", "47150e89000000ac");
            // The report currency's primary key is added as a constant report_currency column only
            // in the two tree branches. A query way other than org or orgview keeps the flat
            // grouped rows.
            dataSet = getTreeDataSet(dataSet, null, orgIdList, statList).addField(reportCurrency.getPkValue()+"", "report_currency");
        } else if ("orgview".equals(paramMap.get("filter_queryway"))) {
            // In orgview mode the tree comes from the chosen company view rather than an
            // authorised org list, so the caller passes null for the other getTreeDataSet
            // argument.
            Long companyViewId = (Long) paramMap.get("companyviewnum");
            dataSet = getTreeDataSet(dataSet, companyViewId, null, statList).addField(reportCurrency.getPkValue()+"", "report_currency");
        }

        // This sort runs after tree building, so it orders whatever rows that step produced,
        // newest expiry first.
        dataSet = dataSet.orderBy(new String[]{"expiredate DESC", "acceptername ASC", "currency ASC"});

        return dataSet;
    }









    /**
     * 按照过滤参数生成过滤条件
     *
     * @return kd.bos.orm.query.QFilter 返回生成的过滤条件
     */
    public static QFilter initExpiredDetailFilter(Map<String, Object> paramMap, Map<String, String> propertyMapping, List<Long> orgIds) {
        //过滤出需查询的组织
        QFilter filter = new QFilter("company.id", "in", orgIds);
        // Each helper's result is ANDed onto the organisation condition only when it is not null.
        QFilter billTypeFilter = RptFilterParamHelper.initBillTypeFilter(paramMap,propertyMapping);
        if (billTypeFilter != null){
            filter = filter.and(billTypeFilter);
        }
        QFilter currencyFilter = RptFilterParamHelper.initCurrencyFilter(paramMap,propertyMapping);
        if (currencyFilter != null){
            filter = filter.and(currencyFilter);
        }
        QFilter warnDateRangeFilter = RptFilterParamHelper.initWarnDateRange(paramMap,propertyMapping);
        if (warnDateRangeFilter != null){
            filter = filter.and(warnDateRangeFilter);
        }
        QFilter billMediumFilter = RptFilterParamHelper.initBillMediumFilter(paramMap,propertyMapping);
        if (billMediumFilter != null){
            filter = filter.and(billMediumFilter);
        }

        QFilter accepterFilter = RptFilterParamHelper.initBillAccepterFilter(paramMap,propertyMapping);
        if (accepterFilter != null){
            filter = filter.and(accepterFilter);
        }
        //增加票据状态过滤
        String multiBillstatus = "";
        // filter_datatype picks which bill status parameter is read. When it is empty, no status
        // list and, further down, no rptype condition is applied.
        String datatype = (String) paramMap.get("filter_datatype");
        if (EmptyUtil.isNoEmpty(datatype)) {
            if (StringUtils.equals(datatype, "A")) {
                //应收票据
                multiBillstatus = (String) paramMap.get("filter_billstatus_a");
            } else {
                //应付票据
                multiBillstatus = (String) paramMap.get("filter_billstatus_b");
            }
        }
        if (!EmptyUtil.isEmpty(multiBillstatus)) {
            // The first and last characters are cut off before splitting on commas: for example
            // ,1,2, becomes 1,2 and then the values 1 and 2.
            multiBillstatus = multiBillstatus.substring(1, (multiBillstatus.length()-1));
            //用于限制票据状态的过滤条件
            QFilter billstatusFilter = new QFilter("draftbillstatus","in",multiBillstatus.split(","));
            filter = filter.and(billstatusFilter);
        }

        //增加票据有效性（已生效的单据）
        QFilter billstatusFilter = new QFilter("billstatus", "=", "C");
        filter = filter.and(billstatusFilter);
        //增加票据交易状态 交易成功过滤
        QFilter draftbilltranstatusFilter = new QFilter("draftbilltranstatus", "=", "success");
        filter = filter.and(draftbilltranstatusFilter);

        // The rptype condition follows the same datatype as the branch in reDealResultDataSet: A
        // maps to receivebill, and any other non-empty value maps to paybill.
        if (EmptyUtil.isNoEmpty(datatype)) {
            if (StringUtils.equals(datatype, "A")) {
                //应收票据
                QFilter rptypeFilter = new QFilter("rptype", "=", "receivebill");
                filter = filter.and(rptypeFilter);
            } else {
                //应付票据
                QFilter rptypeFilter = new QFilter("rptype", "=", "paybill");
                filter = filter.and(rptypeFilter);
            }
        }
        return filter;
    }

    /**
     * 应收票据到期情况
     *
     * @param paramMap
     * @param filters
     * @return
     */

    private DataSet receivableBillExpiredSum(Map<String, Object> paramMap, List<QFilter> filters){
        // Reads the receivable bills matching the shared filters and divides amount by radixStr
        // inside the select, which is why the unit must be set beforehand.
        DataSet dataSet = QueryServiceHelper.queryDataSet("cdm_receivablebill","cdm_receivablebill",
                //查询应收票据的详细信息,在计算到期金额和手续费
                "id,billno,company.id as companyid,company.name as company, "
                        + "draftbillexpiredate as expiredate, draftbilltype.name as billtype,draftbillno,acceptername as acceptername,currency, amount"+ radixStr + " as totalamount",
                filters.toArray(new QFilter[0]),
                null).orderBy(new String[]{"expiredate DESC"});

        /*
         * 增加剩余天数，应收票据到期日与日期过滤框日期差异
         */
        DataSet copyDataSet = dataSet.copy().select("id as idcopy,expiredate as expiredatecopy");
        // filter_expireddate is formatted as a midnight timestamp literal and compared day-wise
        // with each bill's expiry date. Concatenating an empty string makes the day count a text
        // column.
        Date expiredDate =(Date) paramMap.get("filter_expireddate");
        String expiredDateStr = "'"+DateUtils.formatString(expiredDate, "yyyy-MM-dd") + " 00:00:00.0'";
        copyDataSet = copyDataSet.addField("concat(DATEDIF(expiredatecopy, "+expiredDateStr+",'D'),\"\")", "expire_leftdays");
        //获得一个数据集的列名
        String[] leftSelector = Arrays.stream(dataSet.getRowMeta().getFields()).map(Field::getAlias).toArray(String[]::new);
        String[] rightSelector = Arrays.stream(copyDataSet.getRowMeta().getFields()).map(Field::getAlias).toArray(String[]::new);
        // The computed column lives on a copy keyed by idcopy, and the left join on id brings it
        // back beside every original column listed in leftSelector.
        dataSet = dataSet.leftJoin(copyDataSet).on("id","idcopy").select(leftSelector,rightSelector).finish();

        /*应收承兑汇票,手续费 计算
         * 1、通过上一步的结果，获取查询到期已表态，待结算的汇票明细id 的list，通过id查询cfm_feebill，获取各个汇票的详细收费费用，
         * 2、以汇票的id为分组，返回对应的汇票的收费总和
         * 3、通过到期已表态，待结算的汇票明细id，连接第2步中的查询出来的数据集中返回的id，返回手续费用
         * 4、对返回的集合进行分组，按照企业、核心企业名称、币种分类，汇总到期金额和手续费
         */
        DataSet idsDataSet = dataSet.copy().select("id").distinct();
        // Distinct bill ids are collected into a Java list because the fee query needs them as an
        // in-condition.
        Iterator<Row> itIds = idsDataSet.iterator();
        List<Long> ids = new ArrayList<>();
        while(itIds.hasNext()){
            Row data = itIds.next();
            Long id = data.getLong("id");
            ids.add(id);
        }
        // Only approved fee bills raised from cdm whose entries point at these bills are read, and
        // fee detail amounts are divided by the same radix.
        QFilter feeDetailFilter = new QFilter("appsource", "=", "cdm")
                .and(new QFilter("billstatus", "=", "C"))
                .and(new QFilter("entry.srcbillid", "in", ids.toArray()));
        DataSet feeDetailData = QueryServiceHelper.queryDataSet("cfm_feebill", "cfm_feebill",
                //查询票据对应的手续费明细
                "entry.feedetailamt"+radixStr+" as totalfeeamount, entry.srcbillid as srcbillid",
                new QFilter[]{feeDetailFilter},
                null);
        // Fees are summed per source bill so each bill joins to at most one fee row; a bill with
        // fee entries of 30 and 20 gets 50.
        DataSet feeDetailDataSum = feeDetailData.copy().select(new String[]{"totalfeeamount","srcbillid"}).groupBy(new String[] { "srcbillid" }).sum("totalfeeamount").finish();

        String[] dataSetLeftSelector = Arrays.stream(dataSet.getRowMeta().getFields()).map(Field::getAlias).toArray(String[]::new);
        // The left join keeps bills that have no fees, which are then left without a
        // totalfeeamount value.
        dataSet = dataSet.join(feeDetailDataSum,JoinType.LEFT).on("id","srcbillid").select(dataSetLeftSelector, new String[]{"totalfeeamount","srcbillid"}).finish();
        //对dataSet再次进行分组的计算，分组条件为：企业、企业ID、到期日、剩余天数、票据类型、票据号、承兑人、币种
        GroupbyDataSet groupbyDataSet = dataSet.groupBy(new String[]{"company", "companyid", "expiredate", "expire_leftdays","billtype","draftbillno", "acceptername","currency"});
        //统计field为amount的合计（每个分组下，以amount为对象统计求和）
        groupbyDataSet = groupbyDataSet.sum("totalamount");
        // Grouping drops id, billno and srcbillid, so rows that agree on all eight keys are merged
        // and their amount and fee totals are added together.
        groupbyDataSet = groupbyDataSet.sum("totalfeeamount");
        //这边的finish是把GroupBy的dataset解释为DataSet
        dataSet =  groupbyDataSet.finish();
        // Sorted newest expiry first, then by acceptor and currency; reDealResultDataSet sorts
        // again after conversion.
        dataSet = dataSet.orderBy(new String[]{"expiredate DESC", "acceptername ASC", "currency ASC"});

        return dataSet;
    }

    private DataSet payableBillExpiredSum(Map<String, Object> paramMap, List<QFilter> filters){
        // The same bill query as the receivable path, run against payable bills and also reading
        // the ispayinterest flag.
        DataSet dataSet = QueryServiceHelper.queryDataSet("cdm_payablebill","cdm_payablebill",
                //查询应付票据的详细信息,在计算到期金额和手续费
                "id,billno,company.id as companyid,company.name as company, "
                        + "draftbillexpiredate as expiredate, ispayinterest,draftbilltype.name as billtype,draftbillno,acceptername as acceptername,currency, amount"+ radixStr + " as totalamount",
                filters.toArray(new QFilter[0]),
                null).orderBy(new String[]{"expiredate DESC"});

        /*
         * 增加剩余天数，应付票据到期日与日期过滤框日期差异
         */
        DataSet copyDataSet = dataSet.copy().select("id as idcopy,expiredate as expiredatecopy");
        Date expiredDate =(Date)paramMap.get("filter_expireddate");
        String expiredDateStr = "'"+DateUtils.formatString(expiredDate, "yyyy-MM-dd") + " 00:00:00.0'";
        copyDataSet = copyDataSet.addField("concat(DATEDIF(expiredatecopy, "+expiredDateStr+",'D'),\"\")", "expire_leftdays");
        //获得一个数据集的列名
        String[] leftSelector = Arrays.stream(dataSet.getRowMeta().getFields()).map(Field::getAlias).toArray(String[]::new);
        String[] rightSelector = Arrays.stream(copyDataSet.getRowMeta().getFields()).map(Field::getAlias).toArray(String[]::new);
        dataSet = dataSet.leftJoin(copyDataSet).on("id","idcopy").select(leftSelector,rightSelector).finish();

        /*应付承兑汇票，是否付息的计算
         * 1、通过上一步dataSet，以id和付息交易单的entrys.draftbill.id作为连接条件，左连接付息金额的dataset。
         */
        DataSet ispayinterestDataSet = dataSet.copy().filter("ispayinterest = true");
        // Only bills flagged ispayinterest are looked up in the trade bills.
        DataSet idDataSet = ispayinterestDataSet.copy().select("id").distinct();
        Iterator<Row> idsIterator = idDataSet.iterator();
        List<Long> idList = new ArrayList<>();
        while(idsIterator.hasNext()){
            Row data = idsIterator.next();
            Long id = data.getLong("id");
            idList.add(id);
        }
        // Interest comes from approved, successful trade bills of trade type payinterest whose
        // entries reference these bills. discount_interest is divided by radixStr and summed per
        // referenced bill.
        QFilter tradeTypeFilter = new QFilter("tradetype","=","payinterest");
        QFilter billStatusFilter = new QFilter("billstatus","=","C");
        QFilter billTranStatusFilter = new QFilter("draftbilltranstatus","=","success");
        QFilter draftbillIdFilter = new QFilter("entrys.draftbill.id","in",idList.toArray());
        QFilter[] qFilters = {tradeTypeFilter,billStatusFilter,billTranStatusFilter,draftbillIdFilter};
        DataSet payinterestDataSet  = QueryServiceHelper.queryDataSet("cdm_drafttradebill","cdm_drafttradebill",
                //查询付息交易的详细信息,在计算是否付息
                "id,discount_interest"+radixStr+" as ispayinterest_amount,entrys.draftbill.id,createtime",
                qFilters,
                null).orderBy(new String[]{"createtime DESC"})
                .groupBy(new String[]{"entrys.draftbill.id"}).sum("ispayinterest_amount").finish();
        String[] dataSetLeftSelector = Arrays.stream(dataSet.getRowMeta().getFields()).map(Field::getAlias).toArray(String[]::new);
        // Left join by bill id: bills without interest rows keep a null ispayinterest_amount, and
        // only that column is taken from the interest side.
        dataSet = dataSet.join(payinterestDataSet,JoinType.LEFT).on("id","entrys.draftbill.id").select(dataSetLeftSelector, new String[]{"ispayinterest_amount"}).finish();
        /**
         * 应付承兑汇票,手续费计算
         * 1、通过上一步的结果，获取查询到期已表态，待结算的汇票明细id的list，通过id查询cfm_feebill，获取各个汇票的详细收费费用，
         * 2、以汇票的id为分组，返回对应的汇票的收费总和
         * 3、通过到期已表态，待结算的汇票明细id，连接第2步中的查询出来的数据集中返回的id，返回手续费用
         * 4、对返回的集合进行分组，按照企业、核心企业名称、币种分类，汇总到期金额和手续费
         *
         */
        DataSet idsDataSet = dataSet.copy().select("id").distinct();
        // Ids are read again after the interest join so the fee lookup covers every bill, not only
        // those paying interest.
        Iterator<Row> itIds = idsDataSet.iterator();
        List<Long> ids = new ArrayList<>();
        while(itIds.hasNext()){
            Row data = itIds.next();
            Long id = data.getLong("id");
            ids.add(id);
        }
        QFilter feeDetailFilter = new QFilter("appsource", "=", "cdm")
                .and(new QFilter("billstatus", "=", "C"))
                .and(new QFilter("entry.srcbillid", "in", ids.toArray()));
        DataSet feeDetailData = QueryServiceHelper.queryDataSet("cfm_feebill", "cfm_feebill",
                //查询票据对应的手续费明细
                "entry.feedetailamt"+radixStr+" as totalfeeamount, entry.srcbillid as srcbillid",
                new QFilter[]{feeDetailFilter},
                null);
        // Fees are summed per source bill before joining, as in the receivable path, so each bill
        // matches at most one fee row.
        DataSet feeDetailDataSum = feeDetailData.copy().select(new String[]{"totalfeeamount","srcbillid"}).groupBy(new String[] { "srcbillid" }).sum("totalfeeamount").finish();

        dataSetLeftSelector = Arrays.stream(dataSet.getRowMeta().getFields()).map(Field::getAlias).toArray(String[]::new);
        dataSet = dataSet.join(feeDetailDataSum,JoinType.LEFT).on("id","srcbillid").select(dataSetLeftSelector, new String[]{"totalfeeamount",  "srcbillid"}).finish();

        //对dataSet再次进行分组的计算，分组条件为：企业、企业ID、到期日、剩余天数、票据类型、票据号、承兑人、币种
        GroupbyDataSet groupbyDataSet = dataSet.groupBy(new String[]{"company", "companyid", "expiredate", "expire_leftdays","billtype","draftbillno", "acceptername","currency"});
        //统计field为amount的合计（每个分组下，以amount为对象统计求和）
        groupbyDataSet = groupbyDataSet.sum("totalamount");
        // The interest total is summed per group along with amount and fee, which matches the
        // report_ispayinterest entry in the payable statList.
        groupbyDataSet = groupbyDataSet.sum("ispayinterest_amount");
        groupbyDataSet = groupbyDataSet.sum("totalfeeamount");
        //这边的finish是把GroupBy的dataset解释为DataSet
        dataSet =  groupbyDataSet.finish();
        dataSet = dataSet.orderBy(new String[]{"expiredate DESC", "acceptername ASC", "currency ASC"});

        return dataSet;
    }



    /**
     * 得到企业树形报表
     */
    private DataSet getTreeDataSet(DataSet bizDs, Long companyViewId, List<Long> orgIdList, List<String> statList) {
        Map<String, String> vTreeBaseMap = V_TREE_BASE_COMPANY_MAP;
        // 得到关联字段的基础资料映射
        Map<String, String> vbizBaseMap = ReportDataHelper.getBizBaseMap(bizDs, statList, vTreeBaseMap);
        // Rows are hung under the organisation tree by matching tree rowid to companyid, with
        // either companyViewId or orgIdList selecting the organisations. getSumDataSet then
        // receives this plugin and adds a total row over the statList columns.
        bizDs = ReportDataHelper.getBizDsWithOrgTree(bizDs, "rowid", "companyid", statList, vTreeBaseMap, vbizBaseMap, companyViewId, orgIdList);
        // 添加总计行
        bizDs = ReportDataHelper.getSumDataSet(bizDs, statList, true, this);
        return bizDs;
    }


}
