/*
 * Builds the bill amount-movement report as a DataSet. Report filters are turned into a parameter
 * map, an org list and a period. Bills matching the filters are loaded, along with their
 * successful trade bills and audited pool business bills. One of three routines then adds each
 * bill's amounts into groups keyed by company, bill type, currency and, for the pool report, pool.
 * Each group becomes one row. Every amount column appears twice: divided by the chosen unit, and
 * converted at the report currency rate and divided by the unit. When the period or orgs are
 * missing, nothing is queried and an empty DataSet with the full column layout is returned.
 */
package kd.tmc.cdm.report.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.tmc.cdm.common.enums.BillStatusEnum;
import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;
import kd.tmc.fbp.common.enums.ReportOrgQueryWayEnum;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 票据交易（金额变动）统计：按资金组织、票据类型、币别（票据池报表再按票据池）汇总查询期间的期初、各业务发生额和期末。
 * <p>
 * 应收（数据分类 A）：收票登记日期在期间内为收票；背书、贴现、托收交易使票据转出；质押、解除质押只统计发生额；入池、出池取票据池业务单。
 * 应付（数据分类 B）：出票日期在期间内为开票；解付交易使票据结清。
 * 票据池（C）：收票在池内的余额及入池、出池发生额。
 * 期初为期间开始前持有（在池）的票据金额，期末为期间结束时持有（在池）的票据金额；报告币金额按汇率表折算，各金额按统计单位换算。
 */
public class BillTradeQueryHelper {

    /**
     * Data type codes for the three report types; an empty type filter means RECEIVE.
     */
    private static final String RECEIVE = BillTradeConstant.RECEIVE_BILL;
    private static final String PAY = BillTradeConstant.PAY_BILL;
    private static final String POOL = BillTradeConstant.BILL_POOL;

    /** 金额列（原币），报告币列为 rep 开头的同名列 */
    private static final String[][] AMOUNT_COLUMNS = {
            {"startdate", "originalamount", "reportamount"},
            {"recbill", "oriamountrecbill", "repamountrecbill"},
            {"endorse", "oriamountendorse", "repamountendorse"},
            {"discount", "oriamountdiscount", "repamountdiscount"},
            {"collect", "oriamountcollect", "repamountcollect"},
            {"pledge", "oriamountpledge", "repamountpledge"},
            {"rlspledge", "oriamountrlspledge", "repamountrlspledge"},
            {"billenterpool", "oriamountenterpool", "repamountenterpool"},
            {"billoutpool", "oriamountoutpool", "repamountoutpool"},
            {"billing", "oriamountbilling", "repamountbilling"},
            {"payoff", "oriamountpayoff", "repamountpayoff"},
            {"enddate", "oriamountenddate", "repamountenddate"}};

    /** 使收到的票据转出的交易 */
    private static final List<String> LEAVING_TRADES = Arrays.asList(DraftTradeTypeEnum.ENDORSE.getValue(),
            DraftTradeTypeEnum.DISCOUNT.getValue(), DraftTradeTypeEnum.COLLECT.getValue());

    /**
     * 报表查询
     * @param queryParam 报表查询参数
     * @param isPool 是否票据池报表
     * @return 统计结果
     */
    public static DataSet query(ReportQueryParam queryParam, Boolean isPool) {
        // Filter items are flattened by property name; a later item with the same name overwrites
        // an earlier one.
        Map<String, Object> paramMap = new HashMap<>(32);
        for (FilterItemInfo item : queryParam.getFilter().getFilterItems()) {
            paramMap.put(item.getPropName(), item.getValue());
        }
        List<Long> orgIds = getOrgIds(queryParam, paramMap);
        // The pool report forces the POOL data type, whatever the type filter holds.
        if (Boolean.TRUE.equals(isPool)) {
            paramMap.put(BillTradeConstant.FILTER_DATATYPE, POOL);
        }
        return query(paramMap, orgIds);
    }

    /**
     * 按过滤参数查询（轻分析等直接传入参数时使用）
     * @param paramMap 过滤参数
     * @param orgIds 资金组织
     * @return 统计结果
     */
    public static DataSet query(Map<String, Object> paramMap, List<Long> orgIds) {
        String dataType = EmptyUtil.isEmpty(paramMap.get(BillTradeConstant.FILTER_DATATYPE)) ? RECEIVE
                : String.valueOf(paramMap.get(BillTradeConstant.FILTER_DATATYPE));
        Date[] period = getPeriod(paramMap);
        // The chosen unit's radix becomes the divisor for every amount. For example, a radix of
        // 10000 turns 123456.78 into 12.35.
        BigDecimal unit = new BigDecimal(getCurrencyUnit((String) paramMap.get(BillTradeConstant.FILTER_CURRENCYUNIT)).getRadix());
        DynamicObject reportCurrency = toObject(paramMap.get("filter_statcurrency"), "bd_currency");
        DynamicObject rateTable = toObject(paramMap.get(BillTradeConstant.FILTER_EXRATETABLE), "bd_exratetable");

        // LinkedHashMap keeps groups in the order they are first created. Bills arrive sorted by
        // date and then id, so rows come out in order of each group's first bill.
        Map<String, Map<String, Object>> groups = new LinkedHashMap<>();
        // Both period ends and at least one org are needed to run any query.
        if (period[0] != null && period[1] != null && orgIds != null && !orgIds.isEmpty()) {
            DynamicObjectCollection drafts = queryDrafts(paramMap, orgIds, dataType);
            // Trades and pool business bills are loaded in bulk for all bills at once, whatever
            // the report type, and then looked up per bill.
            Map<Long, List<Object[]>> trades = queryTrades(drafts);
            Map<Long, List<Object[]>> poolBizs = queryPoolBizs(drafts, paramMap);
            for (DynamicObject draft : drafts) {
                long draftId = draft.getLong("id");
                // In the pool report, a bill is counted once for each distinct pool in its events,
                // in first-seen order. A bill with no pool event creates no group. In the other
                // two branches, a group is created for every bill, even if all its amounts are
                // zero.
                if (POOL.equals(dataType)) {
                    List<Object[]> events = poolBizs.getOrDefault(draftId, new ArrayList<>());
                    Set<Long> pools = new LinkedHashSet<>();
                    for (Object[] event : events) {
                        pools.add((Long) event[2]);
                    }
                    for (Long pool : pools) {
                        addPoolAmounts(groups, draft, pool, events, period);
                    }
                } else if (PAY.equals(dataType)) {
                    addPayAmounts(groups, draft, trades.getOrDefault(draftId, new ArrayList<>()), period);
                } else {
                    addReceiveAmounts(groups, draft, trades.getOrDefault(draftId, new ArrayList<>()),
                            poolBizs.getOrDefault(draftId, new ArrayList<>()), period);
                }
            }
        }
        // Runs even when the period or org check skipped the queries; the result is then an empty
        // DataSet with all its columns.
        return toDataSet(groups, unit, reportCurrency, rateTable);
    }

    /**
     * 统计单位
     * @param radix 单位基数（如 10000）
     * @return 单位，未选或未知时为原单位
     */
    public static BillEndorseCurrencyEnum getCurrencyUnit(String radix) {
        // The match is exact on the radix string. A null or unknown radix falls through to
        // ORIGINAL.
        for (BillEndorseCurrencyEnum unit : BillEndorseCurrencyEnum.values()) {
            if (unit.getRadix().equals(radix)) {
                return unit;
            }
        }
        return BillEndorseCurrencyEnum.ORIGINAL;
    }

    /**
     * 当前用户有权限的资金组织（过滤面板未选组织时的默认范围）
     * @return 组织集合
     */
    public static DynamicObjectCollection beforeBindData() {
        // Passes the current user and this report's form id to OrgHelper.getAuthorizedBankOrg.
        return OrgHelper.getAuthorizedBankOrg(RequestContext.get().getCurrUserId(),
                BillTradeConstant.CDM_REPORT_BILLTRADE_QING, "47150e89000000ac");
    }

    private static List<Long> getOrgIds(ReportQueryParam queryParam, Map<String, Object> paramMap) {
        // Holds the org ids selected in filter_org; this is empty when no org is selected.
        List<Long> orgIds = ids(paramMap.get("filter_org"));
        Long userId = RequestContext.get().getCurrUserId();
        String formId = (String) queryParam.getCustomParam().get("formid");
        String appId = (String) queryParam.getCustomParam().get("appid");
        // In org-view mode, no view gives an empty list, so query skips everything. With no org
        // selected, all authorized orgs in the view and their subordinates are used. With orgs
        // selected, those orgs and their subordinates in the view are used.
        if (ReportOrgQueryWayEnum.ORGVIEW.getValue().equals(paramMap.get(BillTradeConstant.FILTER_QUERY_TYPE))) {
            Object orgView = paramMap.get(BillTradeConstant.FILTER_COMPANY_VIEW);
            if (orgView == null) {
                return new ArrayList<>();
            }
            long viewId = toObjectId(orgView);
            return orgIds.isEmpty()
                    ? TmcOrgDataHelper.getAuthorizedAndSubordinateOrgByView(viewId, userId, appId, formId, "47150e89000000ac", true, true)
                    : TmcOrgDataHelper.getAllSubordinateOrgs(viewId, orgIds, true, true);
        }
        // Outside org-view mode, the selected orgs are used as they are, or the user's authorized
        // bank orgs when none are selected.
        return orgIds.isEmpty() ? TmcOrgDataHelper.getAuthorizedBankOrgId(userId, appId, formId, "47150e89000000ac") : orgIds;
    }

    /** 查询期间：按日期（A）取开始、结束日期，按期间（B）取开始期间的开始日期、结束期间的结束日期 */
    private static Date[] getPeriod(Map<String, Object> paramMap) {
        Object way = paramMap.get(BillTradeConstant.FILTER_QUERYWAY);
        Date start;
        Date end;
        // Only "B" (in any letter case) uses accounting periods. Any other value, including a
        // missing one that String.valueOf turns into "null", reads the start and end dates.
        if ("B".equalsIgnoreCase(String.valueOf(way))) {
            DynamicObject startPeriod = toObject(paramMap.get(BillTradeConstant.FILTER_STARTPERIOD), "bd_period");
            DynamicObject endPeriod = toObject(paramMap.get(BillTradeConstant.FILTER_ENDPERIOD), "bd_period");
            // A missing start or end period leaves that date null, which stops query at its period
            // check.
            start = startPeriod == null ? null : startPeriod.getDate("begindate");
            end = endPeriod == null ? null : endPeriod.getDate("enddate");
        } else {
            start = (Date) paramMap.get(BillTradeConstant.FILTER_STARTDATE);
            end = (Date) paramMap.get(BillTradeConstant.FILTER_ENDDATE);
        }
        // DateUtils.getDataFormat gets true for the start date and false for the end date.
        return new Date[]{DateUtils.getDataFormat(start, true), DateUtils.getDataFormat(end, false)};
    }

    private static DynamicObjectCollection queryDrafts(Map<String, Object> paramMap, List<Long> orgIds, String dataType) {
        // The pay report reads payable bills; the receive and pool reports both read receivable
        // bills.
        String entity = PAY.equals(dataType) ? "cdm_payablebill" : "cdm_receivablebill";
        List<QFilter> filters = new ArrayList<>(8);
        filters.add(new QFilter("company", "in", orgIds));
        filters.add(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
        // Split bills are left out, as are bills that are not audited.
        filters.add(new QFilter("draftbillstatus", "!=", "splited"));
        List<Long> billTypeIds = ids(paramMap.get(BillTradeConstant.FILTER_BILLTYPEBASE));
        // Selected bill-type records take priority, and the settlement-type filter is then
        // ignored. Settlement types are read as a comma-separated list, dropping blanks and
        // duplicates. For example, "1,2, ,1" becomes {"1", "2"}.
        if (!billTypeIds.isEmpty()) {
            filters.add(new QFilter("draftbilltype", "in", billTypeIds));
        } else {
            Set<String> settlementTypes = new LinkedHashSet<>();
            Object billType = paramMap.get(BillTradeConstant.FILTER_BILLTYPE);
            if (billType != null) {
                for (String type : String.valueOf(billType).split(",")) {
                    if (!type.trim().isEmpty()) {
                        settlementTypes.add(type.trim());
                    }
                }
            }
            if (!settlementTypes.isEmpty()) {
                filters.add(new QFilter("draftbilltype.settlementtype", "in", settlementTypes));
            }
        }
        List<Long> currencyIds = ids(paramMap.get(BillTradeConstant.FILTER_CURRENCY));
        if (!currencyIds.isEmpty()) {
            filters.add(new QFilter("currency", "in", currencyIds));
        }
        // Bills are sorted by issue date for the pay report and by business date otherwise, with
        // id breaking ties.
        String dateField = PAY.equals(dataType) ? "issuedate" : "bizdate";
        // For receivable bills, bizdate is also selected under the alias issuedate, so both
        // entities expose an issuedate column.
        return QueryServiceHelper.query(entity, "id,company,company.name companyname,draftbilltype,draftbilltype.name billtypename,"
                        + "currency,currency.name currencyname,amount,bizdate," + (PAY.equals(dataType) ? "issuedate" : "bizdate issuedate"),
                filters.toArray(new QFilter[0]), dateField + " asc,id asc");
    }

    /** 已审核且交易成功的交易单，按票据：{交易类型, 业务日期, 金额} */
    private static Map<Long, List<Object[]>> queryTrades(DynamicObjectCollection drafts) {
        Map<Long, List<Object[]>> trades = new HashMap<>(16);
        List<Long> draftIds = new ArrayList<>();
        Map<Long, BigDecimal> amounts = new HashMap<>(16);
        for (DynamicObject draft : drafts) {
            draftIds.add(draft.getLong("id"));
            amounts.put(draft.getLong("id"), draft.getBigDecimal("amount"));
        }
        // With no bills, the trade query is skipped.
        if (draftIds.isEmpty()) {
            return trades;
        }
        // Only audited trade bills whose trade status is SUCCESS are counted.
        QFilter[] filters = {new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()),
                new QFilter("draftbilltranstatus", "=", DraftTranStatusEnum.SUCCESS.getValue()),
                new QFilter("entrys.draftbill", "in", draftIds)};
        DataSet dataSet = QueryServiceHelper.queryDataSet("BillTradeQueryHelper_trade", "cdm_drafttradebill",
                "id,tradetype,bizdate,entrys.draftbill draftbill,entrys.billamt billamt", filters, "bizdate asc");
        for (Row row : dataSet) {
            Long draftId = row.getLong("draftbill");
            // Rows whose draftbill is null or not among the queried bills are skipped.
            if (draftId == null || !amounts.containsKey(draftId)) {
                continue;
            }
            BigDecimal amount = row.getBigDecimal("billamt");
            // A null or zero line amount falls back to the bill's face amount. For example,
            // billamt 0 on a 50000 bill records 50000.
            if (amount == null || amount.signum() == 0) {
                amount = amounts.get(draftId);
            }
            // Results are sorted by business date ascending, so each bill's list is in date order.
            trades.computeIfAbsent(draftId, k -> new ArrayList<>()).add(new Object[]{row.getString("tradetype"), row.getDate("bizdate"), amount});
        }
        dataSet.close();
        return trades;
    }

    /** 已审核的票据池业务单（入池 join / 出池 out），按票据：{业务类型, 业务日期, 票据池} */
    private static Map<Long, List<Object[]>> queryPoolBizs(DynamicObjectCollection drafts, Map<String, Object> paramMap) {
        Map<Long, List<Object[]>> bizs = new HashMap<>(16);
        List<Long> draftIds = new ArrayList<>();
        for (DynamicObject draft : drafts) {
            draftIds.add(draft.getLong("id"));
        }
        if (draftIds.isEmpty()) {
            return bizs;
        }
        List<QFilter> filters = new ArrayList<>(4);
        filters.add(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
        // Pool business bills are linked to a bill through sourcebillid, and the pool filter
        // narrows them only when pools are selected.
        filters.add(new QFilter("sourcebillid", "in", draftIds));
        List<Long> poolIds = ids(paramMap.get(BillTradeConstant.FILTER_BILLTRADEPOOL));
        if (!poolIds.isEmpty()) {
            filters.add(new QFilter("billpool", "in", poolIds));
        }
        // Sorting by date and then id puts each bill's events in time order, which inPool relies
        // on when it takes the last event.
        DynamicObjectCollection rows = QueryServiceHelper.query("cdm_billpoolbiz", "sourcebillid,businesstype,bizdate,billpool",
                filters.toArray(new QFilter[0]), "bizdate asc,id asc");
        for (DynamicObject row : rows) {
            bizs.computeIfAbsent(row.getLong("sourcebillid"), k -> new ArrayList<>())
                    .add(new Object[]{row.getString("businesstype"), row.getDate("bizdate"), row.getLong("billpool")});
        }
        return bizs;
    }

    private static void addReceiveAmounts(Map<String, Map<String, Object>> groups, DynamicObject draft, List<Object[]> trades,
                                          List<Object[]> poolBizs, Date[] period) {
        BigDecimal amount = draft.getBigDecimal("amount");
        Date received = draft.getDate("bizdate");
        // Set below to the earliest endorse, discount or collect date found in any period; null
        // means the bill has not been transferred out.
        Date left = null;
        Map<String, Object> group = group(groups, draft, null);
        if (received != null && within(received, period)) {
            add(group, "recbill", amount);
        }
        for (Object[] trade : trades) {
            String type = (String) trade[0];
            Date date = (Date) trade[1];
            // Only transfer-out trades set the leaving date. Pledge and release of pledge never
            // do.
            if (LEAVING_TRADES.contains(type) && date != null && (left == null || date.before(left))) {
                left = date;
            }
            if (date != null && within(date, period)) {
                // In-period transfer-out, pledge and release-of-pledge trades are added under
                // their trade type value. They appear in the output only where that value equals a
                // name in AMOUNT_COLUMNS.
                if (LEAVING_TRADES.contains(type) || DraftTradeTypeEnum.PLEDGE.getValue().equals(type)
                        || DraftTradeTypeEnum.RLSPLEDGE.getValue().equals(type)) {
                    add(group, type, (BigDecimal) trade[2]);
                }
            }
        }
        // The receive report also counts pool moves in the period, across all pools together.
        addPoolMoves(group, poolBizs, amount, period);
        // Opening balance counts a bill received before the period that had not left before the
        // start. For example, with the period Jan 1–31, a bill received Dec 10 and endorsed Jan 15
        // for 100 adds 100 to the opening balance and 100 to endorse. It adds nothing to the
        // closing balance, because Jan 15 is not after Jan 31.
        if (received != null && received.before(period[0]) && (left == null || !left.before(period[0]))) {
            add(group, "startdate", amount);
        }
        // Closing balance counts a bill received by the period end that had not left on or before
        // the end.
        if (received != null && !received.after(period[1]) && (left == null || left.after(period[1]))) {
            add(group, "enddate", amount);
        }
    }

    private static void addPayAmounts(Map<String, Map<String, Object>> groups, DynamicObject draft, List<Object[]> trades, Date[] period) {
        BigDecimal amount = draft.getBigDecimal("amount");
        // The issue date falls back to the business date when it is missing.
        Date issued = draft.getDate("issuedate") != null ? draft.getDate("issuedate") : draft.getDate("bizdate");
        Date paid = null;
        Map<String, Object> group = group(groups, draft, null);
        if (issued != null && within(issued, period)) {
            add(group, "billing", amount);
        }
        for (Object[] trade : trades) {
            Date date = (Date) trade[1];
            if (DraftTradeTypeEnum.PAYOFF.getValue().equals(trade[0]) && date != null) {
                // Keeps the earliest payoff date. Every payoff inside the period is still added to
                // the payoff column.
                paid = paid == null || date.before(paid) ? date : paid;
                if (within(date, period)) {
                    add(group, "payoff", (BigDecimal) trade[2]);
                }
            }
        }
        // Opening and closing balances follow the same rules as the receive report, with the issue
        // date in place of the receive date and payoff as the leaving event. For example, a bill
        // issued Dec 1 and paid off Jan 10, with the period Jan 1–31, adds to opening and payoff
        // but not to closing.
        if (issued != null && issued.before(period[0]) && (paid == null || !paid.before(period[0]))) {
            add(group, "startdate", amount);
        }
        if (issued != null && !issued.after(period[1]) && (paid == null || paid.after(period[1]))) {
            add(group, "enddate", amount);
        }
    }

    private static void addPoolAmounts(Map<String, Map<String, Object>> groups, DynamicObject draft, Long pool, List<Object[]> events,
                                       Date[] period) {
        BigDecimal amount = draft.getBigDecimal("amount");
        List<Object[]> poolEvents = new ArrayList<>();
        for (Object[] event : events) {
            // event[2] is a boxed Long from getLong, so equals compares pool ids by value.
            if (pool.equals(event[2])) {
                poolEvents.add(event);
            }
        }
        Map<String, Object> group = group(groups, draft, pool);
        addPoolMoves(group, poolEvents, amount, period);
        // The opening balance counts events strictly before the start, and the closing balance
        // counts events on or before the end. For example, a bill that joined Dec 5 and left Jan
        // 20 adds to opening and to outpool for January, but not to closing.
        if (inPool(poolEvents, period[0], false)) {
            add(group, "startdate", amount);
        }
        if (inPool(poolEvents, period[1], true)) {
            add(group, "enddate", amount);
        }
    }

    private static void addPoolMoves(Map<String, Object> group, List<Object[]> events, BigDecimal amount, Date[] period) {
        for (Object[] event : events) {
            Date date = (Date) event[1];
            if (date != null && within(date, period)) {
                // Every in-period event adds the bill's full face amount. Any business type other
                // than "join" is counted as leaving the pool.
                add(group, "join".equals(event[0]) ? "billenterpool" : "billoutpool", amount);
            }
        }
    }

    /** 截至某日（含当日或不含）最后一次票据池业务为入池 */
    private static boolean inPool(List<Object[]> events, Date date, boolean inclusive) {
        String last = null;
        for (Object[] event : events) {
            Date at = (Date) event[1];
            // Events with no date are skipped. Because the events are in time order, last ends as
            // the latest qualifying event. With no qualifying event, the result is false.
            if (at != null && (inclusive ? !at.after(date) : at.before(date))) {
                last = (String) event[0];
            }
        }
        return "join".equals(last);
    }

    private static boolean within(Date date, Date[] period) {
        // Both ends are inclusive.
        return !date.before(period[0]) && !date.after(period[1]);
    }

    private static Map<String, Object> group(Map<String, Map<String, Object>> groups, DynamicObject draft, Long pool) {
        // For non-pool reports the pool part of the key is the text "null", so groups depend only
        // on company, bill type and currency.
        String key = draft.getLong("company") + "|" + draft.getLong("draftbilltype") + "|" + draft.getLong("currency") + "|" + pool;
        Map<String, Object> group = groups.get(key);
        if (group == null) {
            group = new HashMap<>(32);
            group.put("company", draft.getLong("company"));
            group.put("companyname", draft.getString("companyname"));
            group.put("draftbilltype", draft.getLong("draftbilltype"));
            group.put("billtype", draft.getString("billtypename"));
            group.put("orginalcurrency", draft.getLong("currency"));
            group.put("currencyname", draft.getString("currencyname"));
            if (pool != null) {
                // The pool record is loaded once, when its group is first created; a missing pool
                // gives an empty name.
                DynamicObject billPool = BusinessDataServiceHelper.loadSingle(pool, "cdm_billpool");
                group.put("billpool", pool);
                group.put("billpoolname", billPool == null ? "" : billPool.getString("name"));
            }
            groups.put(key, group);
        }
        return group;
    }

    private static void add(Map<String, Object> group, String key, BigDecimal amount) {
        BigDecimal old = (BigDecimal) group.get(key);
        // A missing total or a null amount is treated as zero.
        group.put(key, (old == null ? BigDecimal.ZERO : old).add(amount == null ? BigDecimal.ZERO : amount));
    }

    private static DataSet toDataSet(Map<String, Map<String, Object>> groups, BigDecimal unit, DynamicObject reportCurrency,
                                     DynamicObject rateTable) {
        List<Field> fields = new ArrayList<>(32);
        fields.add(new Field("company", DataType.LongType));
        fields.add(new Field("companyname", DataType.StringType));
        fields.add(new Field("draftbilltype", DataType.LongType));
        fields.add(new Field("billtype", DataType.StringType));
        fields.add(new Field("orginalcurrency", DataType.LongType));
        fields.add(new Field("currencyname", DataType.StringType));
        fields.add(new Field("reportcurrency", DataType.LongType));
        fields.add(new Field("reportcurrencyname", DataType.StringType));
        fields.add(new Field("billpool", DataType.LongType));
        fields.add(new Field("billpoolname", DataType.StringType));
        // Each amount key adds two columns, original then report. The row below must append values
        // in the same order as these fields.
        for (String[] column : AMOUNT_COLUMNS) {
            fields.add(new Field(column[1], DataType.BigDecimalType));
            fields.add(new Field(column[2], DataType.BigDecimalType));
        }
        DataSetBuilder builder = Algo.create("BillTradeQueryHelper").createDataSetBuilder(new RowMeta(fields.toArray(new Field[0])));
        Long reportCurrencyId = reportCurrency == null ? null : (Long) reportCurrency.getPkValue();
        Map<Long, BigDecimal> rates = new HashMap<>(8);
        for (Map<String, Object> group : groups.values()) {
            Long currency = (Long) group.get("orginalcurrency");
            // Each rate is looked up once per original currency and cached for later rows.
            BigDecimal rate = rates.computeIfAbsent(currency, c -> rate(c, reportCurrencyId, rateTable));
            List<Object> row = new ArrayList<>(Arrays.asList(group.get("company"), group.get("companyname"), group.get("draftbilltype"),
                    group.get("billtype"), currency, group.get("currencyname"), reportCurrencyId,
                    reportCurrency == null ? "" : reportCurrency.getString("name"), group.get("billpool"), group.get("billpoolname")));
            for (String[] column : AMOUNT_COLUMNS) {
                BigDecimal amount = group.get(column[0]) == null ? BigDecimal.ZERO : (BigDecimal) group.get(column[0]);
                // Amounts are divided by the unit to two decimals, half up. For example, 123456.78
                // at rate 0.5 and unit 10000 gives an original of 12.35 and a report amount of
                // 6.17.
                BigDecimal original = amount.divide(unit, 2, RoundingMode.HALF_UP);
                row.add(original);
                row.add(amount.multiply(rate).divide(unit, 2, RoundingMode.HALF_UP));
            }
            builder.append(row.toArray());
        }
        return builder.build();
    }

    /** 原币到报告币的汇率（间接报价取倒数），无汇率时为 1 */
    private static BigDecimal rate(Long currency, Long reportCurrency, DynamicObject rateTable) {
        if (currency == null || reportCurrency == null) {
            // With no currency or no report currency, the report amount equals the original
            // amount.
            return BigDecimal.ONE;
        }
        // The rate is taken as of the current time, not the report period.
        Map<String, Object> rateMap = BaseDataServiceHelper.getExchangeRateMap(currency, reportCurrency,
                rateTable == null ? null : (Long) rateTable.getPkValue(), Calendar.getInstance().getTime());
        BigDecimal rate = (BigDecimal) rateMap.get("exchangeRate");
        if (rate == null || rate.signum() == 0) {
            return BigDecimal.ONE;
        }
        // An indirect quote (quoteType true) is inverted to 10 decimals; for example, 7.2 becomes
        // 0.1388888889.
        return Boolean.TRUE.equals(rateMap.get("quoteType")) ? BigDecimal.ONE.divide(rate, 10, RoundingMode.HALF_UP) : rate;
    }

    private static DynamicObject toObject(Object value, String entity) {
        if (value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        if (EmptyUtil.isEmpty(value)) {
            return null;
        }
        // Any other non-empty value is used as a primary key to load the entity.
        return BusinessDataServiceHelper.loadSingle(value, entity);
    }

    private static long toObjectId(Object value) {
        // A non-object value must be a numeric string, or Long.parseLong throws.
        return value instanceof DynamicObject ? ((DynamicObject) value).getLong("id") : Long.parseLong(String.valueOf(value));
    }

    /** 过滤值中的 id：id 列表、基础资料集合或多选基础资料行（fbasedataid） */
    private static List<Long> ids(Object value) {
        List<Long> ids = new ArrayList<>();
        // A single value is wrapped as a one-item list, and null gives an empty list.
        Collection<?> items = value instanceof Collection ? (Collection<?>) value
                : value == null ? new ArrayList<>() : java.util.Collections.singletonList(value);
        for (Object item : items) {
            // Multi-select rows are unwrapped to the record in fbasedataid. Items that are neither
            // records nor numbers, such as strings, are skipped.
            if (item instanceof DynamicObject && ((DynamicObject) item).containsProperty("fbasedataid")) {
                item = ((DynamicObject) item).get("fbasedataid");
            }
            if (item instanceof DynamicObject) {
                ids.add(((DynamicObject) item).getLong("id"));
            } else if (item instanceof Number) {
                ids.add(((Number) item).longValue());
            }
        }
        return ids;
    }
}
