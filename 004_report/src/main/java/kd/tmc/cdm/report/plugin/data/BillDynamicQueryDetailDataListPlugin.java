/*
 * Builds the detail rows of a draft bill dynamic query report for either receivable or payable
 * bills as of a query end date. query gets two filters from getFilter, loads audited draft bills
 * and successful trade bills, and routes by the rptype filter. Payable bills are matched against
 * trade bills dated after the end date. Receivable bills go through a chain of joins and a loop
 * that walks up merged-bill parents to decide which bills still count. The result is narrowed by
 * business date, converted to the report currency and unit, and given per-dimension subtotals and
 * a grand total.
 */
package kd.tmc.cdm.report.plugin.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.common.enums.BillStatusEnum;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;
import kd.tmc.cdm.report.constant.BillDynamicQueryDetailProp;
import kd.tmc.cdm.report.helper.OrgHelper;
import kd.tmc.cdm.report.helper.ReportCommonHelper;
import kd.tmc.cdm.report.helper.ReportDataHelper;
import kd.tmc.fbp.common.enums.ReportOrgQueryWayEnum;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.report.data.AbstractTmcListDataPlugin;

/**
 * Report data plugin whose entry point is query; every other method except getQueryOrgIds is a
 * private step called from it.
 */
public class BillDynamicQueryDetailDataListPlugin  extends AbstractTmcListDataPlugin {

    private static final Log LOGGER = LogFactory.getLog(BillDynamicQueryDetailDataListPlugin.class);

    /**
     * Trade bill columns carried through every join; the tradeId and tradeBillCreateTime aliases
     * keep them apart from the draft bill's own id and createtime columns.
     */
    private static final String[] tradeBillSelector = new String[]{"id as tradeId", "draftbillid", "tradetype", "billamt", "createtime as tradeBillCreateTime"};

    @Override
    public DataSet query(ReportQueryParam queryParam, Object o) throws Throwable {
        // queryDataSet parses the same query parameters again on its own, so both maps hold the
        // same filter values.
        Map<String, Object> transQueryParam = ReportDataHelper.transQueryParam(queryParam);
        DataSet bizDataSet = queryDataSet(queryParam);
        // A null data set ends the query with no report rows before any currency or total work is
        // done.
        if (bizDataSet == null) {
            return null;
        }

        // Amount columns are converted to the report currency and statistic unit before summing,
        // so subtotals and totals add comparable values.
        bizDataSet = exchangeRateAndUnitDataSet(bizDataSet, transQueryParam);

        String statDim = (String) transQueryParam.get("filter_statdim");
        DynamicObject reportCurrency = (DynamicObject) transQueryParam.get("filter_reportcurrency");

        //统计维度合计
        String sumField = "reportamount";
        String sumNameField = "statcoltext";
        // One subtotal row per value of the chosen statistic dimension, summing reportamount, with
        // its label written into statcoltext.
        DataSet subTotalSet = addSubTotalDataSet(bizDataSet, Collections.singletonList(statDim), Collections.singletonList(sumField), sumNameField);

        //总计
        DataSet totalSet = addAllTotalDataSet(bizDataSet, Collections.singletonList(sumField), sumNameField);

        // Sorting by the dimension first keeps each subtotal row next to the detail rows of its
        // group; the grand total is unioned after the sort.
        bizDataSet = bizDataSet.union(subTotalSet).orderBy(new String[]{statDim, this.sumField});

        // The report currency id is added to every row, subtotal and total rows included, as a
        // constant reportcurrency column.
        return bizDataSet.union(totalSet).addField(String.valueOf(reportCurrency.getPkValue()), "reportcurrency");
    }

    private DataSet exchangeRateAndUnitDataSet(DataSet bizDataSet, Map<String, Object> transQueryParam) {
        //查询币别和汇率信息
        DynamicObject exRateTable = (DynamicObject) transQueryParam.get("filter_exratetable");
        // With no currency chosen in the filter, every enabled currency is passed, so no bill is
        // left out of the exchange rate lookup.
        DynamicObjectCollection filterCurrencies = (DynamicObjectCollection) transQueryParam.get("filter_currency");
        if (EmptyUtil.isEmpty(filterCurrencies)) {
            filterCurrencies = QueryServiceHelper.query("bd_currency", "id", new QFilter[]{new QFilter("enable","=","1")});
        }

        DynamicObject reportCurrency = (DynamicObject) transQueryParam.get("filter_reportcurrency");
        String statUnit = (String) transQueryParam.get("filter_statunit");

        return ReportDataHelper.exchangeRateAndUnit(bizDataSet, filterCurrencies, reportCurrency, exRateTable, statUnit, BillDynamicQueryDetailProp.AMOUNT_MAPPING_MAP);
    }


    /**
     * Loads draft and trade bills with the filters from getFilter, applies the receive or pay
     * rules, then limits the result to the business date range.
     */
    private DataSet queryDataSet(ReportQueryParam queryParam) {
        Map<String, Object> transQueryParam = ReportDataHelper.transQueryParam(queryParam);
        Map<String, QFilter> filterMap = getFilter(queryParam);
        QFilter draftBillFilter = filterMap.get("draftBillFilter");
        QFilter tradeBillFilter = filterMap.get("tradeBillFilter");

        DataSet draftBillDataSet = queryDraftBillDataSet(transQueryParam, draftBillFilter);
        DataSet tradeBillDataSet = queryTradeBillDataSet(tradeBillFilter);

        String rpType = (String) transQueryParam.get("filter_rptype");
        DataSet resultDataSet;
        // Any rptype other than "receivebill" takes the payable branch.
        if ("receivebill".equals(rpType)) {

            resultDataSet = processReceiveBillDataSet(transQueryParam, draftBillDataSet, tradeBillDataSet);

        } else {
            resultDataSet = processPayBillDataSet(draftBillDataSet, tradeBillDataSet);
        }

        Date bizStartDate = (Date) transQueryParam.get("bizdate_startdate");
        Date bizEndDate = (Date) transQueryParam.get("bizdate_enddate");
        // The date range is applied only when both bounds are set; an empty result is returned as
        // is.
        if (resultDataSet.isEmpty() || bizStartDate == null || bizEndDate == null) {
            return resultDataSet;
        }

        Map<String, Object> params = new HashMap<>(8);

        params.put("bizStartDate", DateUtils.getDataFormat(bizStartDate, true));
        params.put("bizEndDate", DateUtils.getDataFormat(bizEndDate, false));
        // Both bounds are inclusive, so a bill dated exactly on the start or end day is kept.
        return resultDataSet.filter("bizdate >= bizStartDate and bizdate <= bizEndDate", params);

    }

    /**
     * Payable bills: trade bills here are only pay-type trades dated after the end date, so a
     * payoffed bill with such a trade was still outstanding on the end date.
     */
    private DataSet processPayBillDataSet(DataSet draftBillDataSet, DataSet tradeBillDataSet) {
        /*应处于已清算状态下票据，交易类型必须为交易完成才会流入*/
        draftBillDataSet = draftBillDataSet.leftJoin(tradeBillDataSet).on("id", "draftbillid")
                .select(Arrays.stream(draftBillDataSet.getRowMeta().getFields()).map(Field::getAlias).toArray(String[]::new), new String[]{"id as tradeId"}).finish();

        // Bills in a status other than payoffed are always kept; a payoffed bill is kept only if a
        // later trade matched. The left join gives one row per matching trade, so after dropping
        // tradeId, distinct folds them back; a bill with two such trades gives one row, not two.
        draftBillDataSet = draftBillDataSet.filter("case when draftbillstatus = 'payoffed' then tradeId is not null else true end")
                .removeFields("tradeId", "isequalbill", "supperbillid", "equaltradebillid").distinct();

        ReportCommonHelper.closeDataSet(tradeBillDataSet);
        return draftBillDataSet;
    }

    /**
     * Receivable bills: each bill is judged by its latest trade up to the end date, and merged
     * bills are judged through their parent bills where they have no trade of their own.
     */
    private DataSet processReceiveBillDataSet(Map<String, Object> transQueryParam, DataSet draftBillDataSet, DataSet tradeBillDataSet) {

        // statPledge is later spliced into filter expressions as the text true or false; when it
        // is true, pledge-type trades no longer exclude a bill.
        boolean statPledge = (boolean) transQueryParam.get("filter_statpledge");

        //关联交易最新交易单
        String[] draftBillSelector = Arrays.stream(draftBillDataSet.getRowMeta().getFields()).map(Field::getAlias).toArray(String[]::new);
        // Left join gives one row per trade of each bill, or a single row with null trade columns
        // if the bill has none.
        DataSet draftAndTradeBillDataSet = draftBillDataSet.leftJoin(tradeBillDataSet).on("id", "draftbillid").select(draftBillSelector, tradeBillSelector).finish();
        String[] draftAndTradeBillSelector = Arrays.stream(draftAndTradeBillDataSet.getRowMeta().getFields()).map(Field::getAlias).toArray(String[]::new);

        /*
        * 最新交易单
        * 1.关联不上tradeid为null
        * 2.关联上的取交易时间最大的
        * */
        DataSet draftAndExistTradeBillTradeDataSet = draftAndTradeBillDataSet.filter("tradeId is not null");
        // Latest trade per bill: the maximum creation time per draftbillid is joined back on both
        // bill id and time, taking only the right-side columns. With trades created at 10:00 and
        // 11:00 for one bill, only the 11:00 row remains; two trades with the same latest time
        // both remain.
        DataSet draftAndLatestTradeBillDataSet = draftAndExistTradeBillTradeDataSet.groupBy(new String[]{"draftbillid"}).max("tradeBillCreateTime").finish()
                .leftJoin(draftAndExistTradeBillTradeDataSet).on("draftbillid", "draftbillid").on("tradeBillCreateTime", "tradeBillCreateTime").select(new String[]{}, draftAndTradeBillSelector).finish();
        // Bills without any trade are added back with null trade columns, so every bill has at
        // least one row again.
        draftAndLatestTradeBillDataSet = draftAndLatestTradeBillDataSet.union(draftAndTradeBillDataSet.filter("tradeId is null"));

        // The rows with trades are no longer needed once the latest rows are built.
        ReportCommonHelper.closeDataSet(draftAndExistTradeBillTradeDataSet);

        /*
        * 应处于未清算状态下
        * 1.不是割票的源票据或合票票据
        * 2.非背书交易
        * 3.质押交易不参与统计
        * */
        DataSet notEqualBillDataSet = draftAndLatestTradeBillDataSet.filter("isequalbill = false and amount = originalsubbillamount");
        // A plain bill is dropped if its latest trade is an endorsement, or a pledge while pledges
        // are not counted; bills with no trade pass through the else branch.
        notEqualBillDataSet = notEqualBillDataSet.filter("case when tradetype = 'endorse' then false when (tradetype = 'pledge' and " + !statPledge + ") then false else true end");

        /*
        * 数据集：
        * 1.原票据为合票前票据，且未发生任何交易(tradeId为null)
        * 2.时间最晚的交易为标识的源票据，必定不是结束的，即不参与递归
        * 3.累加结果的数据集
        * */
        DataSet equalParentBillDataSet = draftAndLatestTradeBillDataSet.filter("isequalbill = false and amount != originalsubbillamount");
        DataSet equalSubBillDataSet = draftAndLatestTradeBillDataSet.filter("isequalbill = true");
        // Such a parent with no trade at all is counted directly.
        DataSet resultDataSet = notEqualBillDataSet.union(equalParentBillDataSet.filter("tradeId is null"));

        //equalParentBillDataSet-这里的结束交易即为标识的子票据
        equalParentBillDataSet = tradeIdFindSubDraftBillToResultSet(equalParentBillDataSet, equalSubBillDataSet, draftAndTradeBillSelector, statPledge);
        resultDataSet = resultDataSet.union(equalParentBillDataSet);
        ReportCommonHelper.closeDataSet(notEqualBillDataSet, equalParentBillDataSet);

        //有交易单的合票票据，用tradeId关联子票据后加入结果集
        DataSet equalSubBillDataSetCopy = equalSubBillDataSet.copy();
        // Merged bills that have their own latest trade get the same test as the parents above.
        DataSet existTradeBillDataSet = tradeIdFindSubDraftBillToResultSet(equalSubBillDataSetCopy, equalSubBillDataSet, draftAndTradeBillSelector, statPledge);
        resultDataSet = resultDataSet.union(existTradeBillDataSet);

        ReportCommonHelper.closeDataSet(existTradeBillDataSet);

        /*
         * 没有自身交易单的合票票据处理
         * 1.取tradebill与合票票据关联条件(equaltradebillid、supperbillid)
         * 1.1 能关联上，判断交易单是否为背书或质押
         * 1.2 关联不上且源票据id不为0，需要向上递归判断
         * */
        DataSet notExistOwnTradeBillDataSet = equalSubBillDataSetCopy.filter("tradeId is null").leftJoin(tradeBillDataSet).on("equaltradebillid", "id").on("supperbillid", "draftbillid").select(draftBillSelector, tradeBillSelector).finish();
        ReportCommonHelper.closeDataSet(equalSubBillDataSetCopy);
        // Kept when the related trade is neither an endorsement nor an excluded pledge, or when no
        // trade matched but the bill has no parent (supperbillid 0); the rest are left for the
        // loop.
        DataSet existRelatedTradeBillDataSet = notExistOwnTradeBillDataSet.filter("case when tradetype = 'endorse' then false when (tradetype = 'pledge' and " + !statPledge + ") " +
                "then false when tradeId is null and supperbillid != 0 then false else true end");
        resultDataSet = resultDataSet.union(existRelatedTradeBillDataSet);
        ReportCommonHelper.closeDataSet(existRelatedTradeBillDataSet);

        /*
        * 关联不上的合票票据，且源票据id不为0，此时需要向上递归判断其源票据是否符合条件
        * 此时的递归嵌套判断方式
        * 1.获取影响到合票票据关联交易单的子交易单，如果子交易单存在非结束交易单则不参与统计，否则递归关联子子交易单
        * 2.如果关联不上子交易单的合票票据，则继续将合票票据关联交易单，然后判断结束交易单，如果不存在结束符合条件的交易单，则递归关联
        * 3.如果递归到期后票据id为0，则无论任何交易类型必须参与统计
        * */
        DataSet waitToStatisticDataSet = notExistOwnTradeBillDataSet.filter("tradeId is null and supperbillid != 0");
        // Each pending bill's id is kept as originBillId and joined to its parent's latest-trade
        // row; rows whose parent is not among the loaded bills are dropped here.
        DataSet loopDataSet = waitToStatisticDataSet.copy().leftJoin(draftAndLatestTradeBillDataSet).on("supperbillid", "id").select(new String[]{"id as originBillId"}, draftAndTradeBillSelector).finish()
                .filter("id is not null");
        // needToStatistic is -1 while undecided, then set to 1 to count the bill or 0 to drop it.
        waitToStatisticDataSet = waitToStatisticDataSet.addField("-1", "needToStatistic");
        ReportCommonHelper.closeDataSet(notExistOwnTradeBillDataSet);

        //递归条件，每次递归如果loopDataSet为空，则不在继续
        String[] waitToStatisticDataSetSelector = Arrays.stream(waitToStatisticDataSet.getRowMeta().getFields()).map(Field::getAlias).toArray(String[]::new);
        String[] loopDataSetSelector = Arrays.stream(loopDataSet.getRowMeta().getFields()).map(Field::getAlias).toArray(String[]::new);
        List<String> draftBillSelectorList = new ArrayList<>(Arrays.asList(draftBillSelector));
        draftBillSelectorList.add("originBillId");
        // originBillId is added so the pending bill's id survives the trade bill join in step 2.
        String[] draftBillLoopSelector = draftBillSelectorList.toArray(new String[]{});
        // Each pass decides what it can for the current ancestor level, then moves one level up;
        // it ends when no undecided rows are left.
        while (true) {
            // The emptiness check runs on a copy so loopDataSet can still be used in the pass.
            if (loopDataSet.copy().isEmpty()) {
                break;
            }

            //1.获取子票据是否参与统计结果集
            loopDataSet = loopDataSet.filter("tradeId is not null").leftJoin(tradeIdFindSubDraftBillToResultSet(loopDataSet.copy(), equalSubBillDataSet, loopDataSetSelector, statPledge)).on("originBillId", "originBillId")
                    .select(loopDataSetSelector, new String[]{"id as statisticId"}).finish()
                    .addField("case when statisticId is not null then 1 else 0 end", "statisticResult").removeFields("statisticId")
                    .union(loopDataSet.filter("tradeId is null").select(loopDataSetSelector).addField("case when equaltradebillid = 0 then 1 else -1 end", "statisticResult"));
            // Only rows still at -1 take the new score, so a decision made in an earlier pass is
            // never overwritten; a row set to 0 in the first pass stays 0.
            waitToStatisticDataSet = waitToStatisticDataSet.leftJoin(loopDataSet).on("id", "originBillId").select(waitToStatisticDataSetSelector, new String[]{"statisticResult"}).finish()
                    .updateField("needToStatistic", "case when needToStatistic = -1 then statisticResult else needToStatistic end").removeFields("statisticResult");
            // Only ancestors with no trade that were themselves produced by a trade go on to step
            // 2.
            loopDataSet = loopDataSet.filter("tradeId is null and equaltradebillid != 0");

            if (loopDataSet.isEmpty()) {
                break;
            }

            //2.递归条件，源票据id不为0,继续向上递归
            loopDataSet = loopDataSet.leftJoin(tradeBillDataSet).on("equaltradebillid", "id")
                    .on("supperbillid", "draftbillid")
                    .select(draftBillLoopSelector, tradeBillSelector).finish();
            //判断交易单是否参与统计
            loopDataSet = loopDataSet.addField("case when tradetype = 'endorse' then 0 when (tradetype = 'pledge' and " + !statPledge +
                    ") then 0 when tradeId is not null then 1 when tradeId is null and supperbillid = 0 then 1 else -1 end", "statisticResult");

            //是否递归获取出统计条件
            waitToStatisticDataSet = waitToStatisticDataSet.leftJoin(loopDataSet).on("id", "originBillId").select(waitToStatisticDataSetSelector, new String[]{"statisticResult"}).finish()
                    .updateField("needToStatistic", "case when needToStatistic = -1 then statisticResult else needToStatistic end").removeFields("statisticResult");

            // Only rows with no matched trade and a nonzero parent go up another level.
            loopDataSet = loopDataSet.filter("tradeId is null and supperbillid != 0");

            if (loopDataSet.isEmpty()) {
                break;
            }

            //关联上一级源票据的最新交易单，进入下一轮递归
            loopDataSet = loopDataSet.leftJoin(draftAndLatestTradeBillDataSet).on("supperbillid", "id")
                    .select(new String[]{"originBillId"}, draftAndTradeBillSelector).finish();
        }

        ReportCommonHelper.closeDataSet(loopDataSet);

        // Only pending bills resolved to 1 join the result; rows scored 0 or still at -1 when the
        // loop stops are left out.
        resultDataSet = resultDataSet.union(waitToStatisticDataSet.filter("needToStatistic = 1").removeFields("needToStatistic"));
        // The join helper columns are dropped before returning.
        resultDataSet = resultDataSet.removeFields("tradeId", "isequalbill", "supperbillid", "equaltradebillid");
        //割票结束的源票据直接过滤
        resultDataSet = resultDataSet.filter("draftbillstatus!='splited'");
        return resultDataSet;
    }

    /**
     * 用tradeId关联到子票据
     *
     * @param dataSet 需要关联子票据的dataset
     * @param equalSubBillDataSet 合票票据的dataset
     * @param selector dataset的字段
     * @param statPledge 是否统计质押
     * @return 处理完子票据是否统计补齐的dataset
     */
    private DataSet tradeIdFindSubDraftBillToResultSet(DataSet dataSet, DataSet equalSubBillDataSet, String[] selector, boolean statPledge) {
        // Only rows with a trade are kept. Each is joined to merged bills that the trade produced
        // from this bill; an endorsement, or a pledge while pledges are not counted, keeps the row
        // only if such a merged bill exists. distinct folds the duplicates that several merged
        // bills would create.
        return dataSet.filter("tradeId is not null")
                .leftJoin(equalSubBillDataSet).on("tradeId", "equaltradebillid").on("id", "supperbillid")
                .select(selector, new String[]{"id as subBillId"}).finish()
                .filter("case when (tradetype = 'endorse' and subBillId is null) then false when (tradetype = 'pledge' and " + !statPledge + " and subBillId is null) then " +
                        "false else true end")
                .removeFields("subBillId")
                .distinct();
    }

    private DataSet queryTradeBillDataSet(QFilter tradeBillFilter) {
        // Selecting entry fields gives one row per trade entry, so a trade covering several draft
        // bills yields a row for each, all with the same tradeId.
        return QueryServiceHelper.queryDataSet(this.getClass().getName() + "_TradeBillData", "cdm_drafttradebill",
                "id,entrys.draftbill.id draftbillid,tradetype,createtime,entrys.billamt billamt",
                tradeBillFilter.toArray(), null);
    }

    private DataSet queryDraftBillDataSet(Map<String, Object> transQueryParam, QFilter draftBillFilter) {

        // The first column text is appended to the selected fields, and 0 as sumlevel tags every
        // row loaded here.
        String firstColumnText = ReportCommonHelper.getFirstColumnText(transQueryParam, "name");

        String rpType = (String) transQueryParam.get("filter_rptype");
        // Both branches load the same core fields, which the later processing relies on, including
        // isequalbill, supperbillid and equaltradebillid; the receivable query adds bill pool and
        // lock fields.
        if ("receivebill".equals(rpType)) {
            return QueryServiceHelper.queryDataSet(this.getClass().getName() + "_ReceivableBillData", "cdm_receivablebill",
                    "id,company,company.name,rptype,claimnoticebillno,billno,billstatus,bizdate,draftbilltype,draftbilltype.name,draftbillstatus,bizfinishdate,draftbilltranstatus,eledraftstatus,eledraftstatusnew,elccirculatestatus," +
                            "electag,draftbillno,issuedate,acceptdate,amount as amount,currency,currency.name,description,draftbillexpiredate," +
                            "drawername,draweraccountname,drawerbank,drawerbank.name as drawerbankname,drawerbankno," +
                            "receivername,receiveraccount,receiverbank,receiverbank.name,receiverbankno," +
                            "acceptername,accepteraccount,isrefund,accepterbank.name as accepterbankname,refunddesc,accepterbankno," +
                            "ispayinterest,istransfer,acceptno,source,delivername,recbody,beendorsor,use," +
                            "creator,creator.name,billpool,billpool.name,poollockorg,poollockorg.name,createtime,modifier,modifier.name,modifytime," +
                            "isvoucher,vouchernum,lockbilltime,predictunlocktime,lockbilluser,lockbilluser.name,returnnotetag," +
                            "subbillquantity,subbillrange,issplit,billidentitycode,originalsubbillrang," +
                            "originalsubbillamount as originalsubbillamount,sourcebillid,sourcebilltype,lockedamount as lockedamount,isendorsepay,locksourcebilltype," +
                            "availableamount as availableamount,locksourcebillid,billpool.number,poollockstatus," +
                            "isequalbill,supperbillid,equaltradebillid" + firstColumnText + ",0 as sumlevel",
                    draftBillFilter.toArray(), null);
        } else {
            return QueryServiceHelper.queryDataSet(this.getClass().getName() + "_PayableBillData", "cdm_payablebill",
                    "id,company,company.name,rptype,billno,billstatus,bizdate,draftbilltype,draftbilltype.name,draftbillstatus,bizfinishdate,draftbilltranstatus,eledraftstatus,eledraftstatusnew,elccirculatestatus," +
                            "electag,draftbillno,issuedate,acceptdate,amount as amount,currency,currency.name,description,draftbillexpiredate," +
                            "drawername,draweraccountname,drawerbankname,drawerbankno," +
                            "receivername,receiveraccount,receiverbank,receiverbank.name,receiverbankno," +
                            "acceptername,accepteraccount,isrefund,accepterbankname,refunddesc,accepterbankno," +
                            "ispayinterest,istransfer,acceptno,source,recbody,beendorsor,use," +
                            "creator,creator.name,createtime,modifier,modifier.name,modifytime," +
                            "isvoucher,vouchernum," +
                            "subbillquantity,subbillrange,issplit,billidentitycode,originalsubbillrang," +
                            "originalsubbillamount as originalsubbillamount,sourcebillid,lockedamount as lockedamount,isendorsepay,locksourcebilltype," +
                            "availableamount as availableamount,locksourcebillid," +
                            "isequalbill,supperbillid,equaltradebillid" + firstColumnText + ",0 as sumlevel",
                    draftBillFilter.toArray(), null);
        }
    }

    /**
     * Builds the draft bill and trade bill filters together so they share organisation, bill type
     * and currency limits.
     */
    private Map<String, QFilter> getFilter(ReportQueryParam queryParam) {
        Map<String, QFilter> filterMap = new HashMap<>(4);
        Map<String, Object> transQueryParam = ReportDataHelper.transQueryParam(queryParam);

        Date queryEndDate = (Date) transQueryParam.get("filter_queryenddate");
        String rpType = (String) transQueryParam.get("filter_rptype");
        String billType = (String) transQueryParam.get("filter_billtype");

        DynamicObjectCollection billTypeBase = (DynamicObjectCollection) transQueryParam.get("filter_billtypebase");
        DynamicObjectCollection currency = (DynamicObjectCollection) transQueryParam.get("filter_currency");

        // Only audited trades with a successful transaction status are loaded.
        QFilter tradeBillFilter = new QFilter("billstatus", QCP.equals, BillStatusEnum.AUDIT.getValue());
        tradeBillFilter.and(new QFilter("draftbilltranstatus", QCP.equals, DraftTranStatusEnum.SUCCESS.getValue()));

        QFilter draftBillFilter = new QFilter("billstatus", QCP.equals, BillStatusEnum.AUDIT.getValue());
        draftBillFilter.and("rptype", QCP.equals, rpType);

        List<Long> orgIds = getQueryOrgIds(queryParam, "filter_org", "filter_orgview");
        if (EmptyUtil.isNoEmpty(orgIds)) {
            draftBillFilter.and("company", QCP.in, orgIds);
            tradeBillFilter.and("company", QCP.in, orgIds);
        }

        // Draft bills dated after the query end date are excluded.
        QFilter bizDateFilter = new QFilter("bizdate", QCP.less_equals, DateUtils.getDataFormat(queryEndDate, false));
        draftBillFilter.and(bizDateFilter);

        Set<Object> billTypeIdSet;
        // Bill types chosen directly take priority; otherwise the comma list of settlement types
        // is split with empty pieces dropped ("a,,b" gives a and b) and mapped to enabled bill
        // type ids.
        if (EmptyUtil.isNoEmpty(billTypeBase)) {
            billTypeIdSet = billTypeBase.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
        } else {

            Set<String> billTypeSet = Arrays.stream(billType.split(",", -1)).filter(EmptyUtil::isNoEmpty).collect(Collectors.toSet());
            DynamicObjectCollection billTypeList = QueryServiceHelper.query("cdm_billtype", "id",
                    new QFilter[]{new QFilter("settlementtype", QCP.in, billTypeSet).and("enable", QCP.equals, "1")});

            billTypeIdSet = billTypeList.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
        }

        // An empty id set adds no limit; the trade bill field for the same ids is drafttype.
        if (EmptyUtil.isNoEmpty(billTypeIdSet)) {
            draftBillFilter.and("draftbilltype", QCP.in, billTypeIdSet);
            tradeBillFilter.and("drafttype", QCP.in, billTypeIdSet);
        }

        if (EmptyUtil.isNoEmpty(currency)) {
            Set<Object> currencyIdSet = currency.stream().map(DataEntityBase::getPkValue).collect(Collectors.toSet());
            draftBillFilter.and("currency", QCP.in, currencyIdSet);
            tradeBillFilter.and("currency", QCP.in, currencyIdSet);
        }

        // Each direction allows its own set of draft bill statuses.
        if ("receivebill".equals(rpType)) {
            draftBillFilter.and("draftbillstatus", QCP.in, BillDynamicQueryDetailProp.RECEIVE_BILL_STAT_STATUS);
        } else {
            draftBillFilter.and("draftbillstatus", QCP.in, BillDynamicQueryDetailProp.PAY_BILL_STAT_STATUS);
        }

        // Receivable trades count up to the end date and exclude pay trade types; payable trades
        // are the pay trade types after the end date, which processPayBillDataSet uses to keep
        // payoffed bills.
        if ("receivebill".equals(rpType)) {
            tradeBillFilter.and("bizdate", QCP.less_equals, DateUtils.getDataFormat(queryEndDate, false));
            tradeBillFilter.and("tradetype", QCP.not_in, BillDynamicQueryDetailProp.PAY_BILL_TRADE_TYPE);
        } else {
            tradeBillFilter.and("bizdate", ">", DateUtils.getDataFormat(queryEndDate, false));
            tradeBillFilter.and("tradetype", QCP.in, BillDynamicQueryDetailProp.PAY_BILL_TRADE_TYPE);
        }

        filterMap.put("draftBillFilter", draftBillFilter);
        filterMap.put("tradeBillFilter", tradeBillFilter);
        return filterMap;
    }

    /**
     * In org view mode, returns the authorized and subordinate orgs of the chosen view, or an
     * empty list if no view is chosen, which leaves getFilter without an org limit. Otherwise it
     * returns the selected orgs, or, with none selected, the user's authorized bank orgs.
     */
    public List<Long> getQueryOrgIds(ReportQueryParam queryParam, String orgField, String orgViewField) {
        List<Long> orgIds = new ArrayList<>(10);
        Long userId = RequestContext.get().getCurrUserId();
        String formId = (String) queryParam.getCustomParam().get("formid");
        String appId = (String) queryParam.getCustomParam().get("appid");
        String queryWay = (String) queryParam.getFilter().getFilterItem("filter_queryway").getValue();
        if(ReportOrgQueryWayEnum.ORGVIEW.getValue().equals(queryWay)){//按组织视图查询
            DynamicObject orgView = (DynamicObject) queryParam.getFilter().getFilterItem(orgViewField).getValue();
            if(EmptyUtil.isNoEmpty(orgView)){
                orgIds = TmcOrgDataHelper.getAuthorizedAndSubordinateOrgByView(orgView.getLong("id"), userId, appId, formId, "47150e89000000ac", true , true);
            }
        }else{//按组织查询
            orgIds = (List<Long>) queryParam.getFilter().getFilterItem(orgField).getValue();
            if(EmptyUtil.isEmpty(orgIds)){
                orgIds = TmcOrgDataHelper.getAuthorizedBankOrgId(userId, appId, formId, "47150e89000000ac");
                DynamicObjectCollection coll = QueryServiceHelper.query("queryCashInit", "cas_cashmgtinit",
                    "org as id", new QFilter[]{new QFilter("isfinishinit", QCP.equals, "1")}, null);
                if (EmptyUtil.isNoEmpty(coll)) {
                    // The authorized orgs are cut down to those whose cash management
                    // initialisation is finished, but only when at least one such org exists.
                    orgIds.retainAll(OrgHelper.getIdList(coll));
                }
            }
        }
        return orgIds;
    }
}
