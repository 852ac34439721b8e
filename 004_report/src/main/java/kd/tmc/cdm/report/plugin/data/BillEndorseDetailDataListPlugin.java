/*
 * Builds the bill endorsement detail report. query turns the report parameters into one filter,
 * and groupEndorseDetail uses it to read receivable and payable bills. It groups them by bill
 * number, sub-range, parties, settlement type, amounts and currency. For each group it runs two
 * more loads to build rows in order: at most one issuance row from the earliest payable bill, one
 * receipt row per receivable bill, and at most one endorsement row after each receipt row. Rows
 * are built one at a time and unioned into one result. If there are no rows, an empty dataset with
 * columns is returned.
 */
package kd.tmc.cdm.report.plugin.data;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.common.enums.BillEndorseTypeEnum;
import kd.tmc.cdm.common.enums.SettleMentTypeEnum;
import kd.tmc.cdm.report.helper.ReportDataHelper;
import kd.tmc.cdm.report.helper.RptFilterParamHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.report.data.AbstractTmcListDataPlugin;

public class BillEndorseDetailDataListPlugin extends AbstractTmcListDataPlugin {

    /**
     * Resource project passed to ResManager.loadKDString, so the bill kind and registration type
     * labels in the rows are loaded as localized text.
     */
    private static final String SYSTEM_TYPE = "tmc-cdm-report";

    /**
     * Maps report filter keys to property paths on the bill entities for
     * RptFilterParamHelper.initBillTypeFilter; an initial capacity of 4 holds the three entries.
     */
    private static final Map<String, String> PROPERTY_MAPPING_MAP = new HashMap<>(4);

    static {
        //映射字段
        PROPERTY_MAPPING_MAP.put("filter_company","company.id");
        PROPERTY_MAPPING_MAP.put("filter_billtypebase","draftbilltype.id");
        PROPERTY_MAPPING_MAP.put("filter_billmedium", "draftbilltype.billmedium");
    }

    @Override
    public DataSet query(ReportQueryParam param, Object o) throws Throwable {
        Map<String, Object> paramMap = ReportDataHelper.transQueryParam(param);
        QFilter filter = initEndorseDetailFilter(paramMap, PROPERTY_MAPPING_MAP);
        List<QFilter> filters = new ArrayList<>();
        filters.add(filter);
        return groupEndorseDetail(paramMap, filters);
    }


    /**
     * Joins conditions with and, starting from the constant '1' = 1 so every later condition
     * chains onto a non-null filter even when no optional parameter is set. Settlement types, bill
     * type, expiry and bill number are added only when they apply; the three status conditions are
     * always added.
     */
    public static QFilter initEndorseDetailFilter(Map<String, Object> paramMap, Map<String, String> propertyMapping){
        // 基础查询范围
        QFilter filter = new QFilter("'1'", "=", "1");
        // 结算方式
        String multiSettlementtype = (String) paramMap.get("filter_settlementtype");
        if(!EmptyUtil.isEmpty(multiSettlementtype)) {
            // Drops the first and last character before splitting on commas; e.g. ",1,2," becomes
            // "1,2" and then the array {"1","2"}. The parameter must therefore carry one delimiter
            // at each end.
            multiSettlementtype = multiSettlementtype.substring(1, multiSettlementtype.length() - 1);
            QFilter settlementtypeFilter = new QFilter("draftbilltype.settlementtype", "in", multiSettlementtype.split(","));
            filter = filter.and(settlementtypeFilter);
        }
        // 票据类型
        QFilter billTypeFilter= RptFilterParamHelper.initBillTypeFilter(paramMap,propertyMapping);
        if(billTypeFilter != null){
            filter = filter.and(billTypeFilter);
        }
        // 是否包含已到期票据
        boolean includeExpired = (Boolean)paramMap.get("filter_expiredbills");
        if(!includeExpired){
            // When expired bills are excluded, only bills whose expiry date is after the current
            // moment are kept.
            QFilter expireDateFilter = new QFilter("draftbillexpiredate", ">", new Date());
            filter = filter.and(expireDateFilter);
        }
        //票据状态
        QFilter billstatusFilter = new QFilter("billstatus", "=", "C");
        filter = filter.and(billstatusFilter);
        //交易状态
        QFilter draftbilltranstatusFilter = new QFilter("draftbilltranstatus", "=", "success");
        filter = filter.and(draftbilltranstatusFilter);
        //票据状态不等于已拆分
        QFilter draftBillStatusFilter = new QFilter("draftbillstatus", "!=", "splited");
        filter = filter.and(draftBillStatusFilter);
        //票据号码
        String draftbillno = (String) paramMap.get("filter_draftbillno");
        // Exact match on the bill number; a blank or absent value means no restriction.
        if(!EmptyUtil.isEmpty(draftbillno)){
            QFilter draftbillnoFilter = new QFilter("draftbillno", "=", draftbillno);
            filter = filter.and(draftbillnoFilter);
        }
        return filter;
    }

    /**
     * Returns rows in group order. Each group gives an optional issuance row, then receipt rows,
     * each of which may be followed by an endorsement row. Every group triggers two further entity
     * loads.
     */
    private DataSet groupEndorseDetail(Map<String, Object> paramMap, List<QFilter> filters) {
        DataSet baseDataSet = QueryServiceHelper.queryDataSet("cdm_receivablebill", "cdm_receivablebill",
                "id,billno,company.id as companyid,company.name as company,draftbillno,subbillrange,standardbillamount,drawername,receivername,acceptername," +
                        "draftbilltype.settlementtype as settlementtype,amount,supperbillamount,currency.id as currency", filters.toArray(new QFilter[0]), null);
        // Grouping on the nine key columns and summing standardbillamount merges receivable bills
        // that share them. The output keeps only these keys and the sum, so id, billno and the
        // company columns are dropped here.
        GroupbyDataSet receivableDataSetGroup = baseDataSet.groupBy(new String[]{
                "draftbillno","subbillrange","drawername","receivername","acceptername","settlementtype","amount","supperbillamount","currency" });
        baseDataSet = receivableDataSetGroup.sum("standardbillamount").finish();
        DataSet payableDataSet = QueryServiceHelper.queryDataSet("cdm_payablebill", "cdm_payablebill",
                "id,billno,company.id as companyid,company.name as company,draftbillno as draftbillno,subbillrange as subbillrange,standardbillamount,drawername,receivername,acceptername,draftbilltype.settlementtype as settlementtype,amount,supperbillamount,currency.id as currency", filters.toArray(new QFilter[0]), null);
        // Payable bills are grouped on the same keys, so both datasets end up with the same
        // columns, which the union below needs.
        GroupbyDataSet payableDataSetGroup = payableDataSet.groupBy(new String[]{
                "draftbillno","subbillrange","drawername","receivername","acceptername","settlementtype","amount","supperbillamount","currency" });

        payableDataSet = payableDataSetGroup.sum("standardbillamount").finish();

        baseDataSet = baseDataSet.union(payableDataSet);

        // A group found in both receivable and payable data appears twice after the union;
        // regrouping merges it into one row whose standardbillamount is the sum of both.
        GroupbyDataSet baseDataSetGroup = baseDataSet.groupBy(new String[]{
                "draftbillno","subbillrange","drawername","receivername","acceptername","settlementtype","amount","supperbillamount","currency" });
        baseDataSet = baseDataSetGroup.sum("standardbillamount").finish();

        // Fourteen columns whose order matches indices 0 to 13 in every rowDatas array below.
        // Index 10 holds the bill kind, 11 the registration or endorsement type, and 12 and 13 the
        // two parties.
        List<Field> fields = new ArrayList<>(16);
        fields.add(new Field("draftbillno", DataType.StringType));
        fields.add(new Field("drawer", DataType.StringType));
        fields.add(new Field("receiver", DataType.StringType));
        fields.add(new Field("accepter", DataType.StringType));
        fields.add(new Field("currency", DataType.LongType));
        fields.add(new Field("amount", DataType.BigDecimalType));
        fields.add(new Field("supperbillamount", DataType.BigDecimalType));
        fields.add(new Field("subbillrange", DataType.StringType));
        fields.add(new Field("settlementtype", DataType.StringType));
        fields.add(new Field("bizdate", DataType.StringType));
        fields.add(new Field("draftbilltype", DataType.StringType));
        fields.add(new Field("endortype", DataType.StringType));
        fields.add(new Field("endorsor", DataType.StringType));
        fields.add(new Field("beendorsor", DataType.StringType));
        // Stays null until the first row is built; each later row is unioned onto it.
        DataSet resultDataset = null;
        Iterator<Row> itIds = baseDataSet.iterator();
        while (itIds.hasNext()) {
            Row data = itIds.next();
            String draftBillNo = data.getString("draftbillno");
            String drawerName = data.getString("drawername");
            String receiverName = data.getString("receivername");
            String accepterName = data.getString("acceptername");
            Long currencyId = data.getLong("currency");
            BigDecimal amount = data.getBigDecimal("amount");
            BigDecimal supperBillAmount = data.getBigDecimal("supperbillamount");
            String subBillRange = data.getString("subbillrange");
            String settlementType = data.getString("settlementtype");
            // Display text for the settlement type code, shown in column 8.
            String settlementTypeStr = SettleMentTypeEnum.getName(settlementType);

            // Turns the group's nine key values into equality conditions and adds the three status
            // checks, so the loads below fetch bills that match this group's keys and statuses.
            List<QFilter> baseFilters = new ArrayList<QFilter>();
            baseFilters.add(new QFilter("draftbillno", "=", draftBillNo));
            baseFilters.add(new QFilter("subbillrange", "=", subBillRange));
            baseFilters.add(new QFilter("drawername", "=", drawerName));
            baseFilters.add(new QFilter("receivername", "=", receiverName));
            baseFilters.add(new QFilter("acceptername", "=", accepterName));
            baseFilters.add(new QFilter("draftbilltype.settlementtype", "=", settlementType));
            baseFilters.add(new QFilter("currency.id", "=", currencyId));
            baseFilters.add(new QFilter("amount", "=", amount));
            baseFilters.add(new QFilter("supperbillamount", "=", supperBillAmount));
            //票据状态
            baseFilters.add(new QFilter("billstatus", "=", "C"));
            // 交易状态
            baseFilters.add(new QFilter("draftbilltranstatus", "=", "success"));
            // 票据状态
            baseFilters.add(new QFilter("draftbillstatus", "!=", "splited"));


            List<QFilter> payableFilters = new ArrayList<>();
            payableFilters.addAll(baseFilters);
            // Only payable bills with rptype paybill count as issuance. Sorting by createtime
            // makes index 0 the earliest created one.
            payableFilters.add(new QFilter("rptype", "=", "paybill"));
            DynamicObject[] payableBills = TmcDataServiceHelper.load("cdm_payablebill",
                    "id,bizdate,drawername,receivername", payableFilters.toArray(new QFilter[0]), "createtime ASC");
            // At most one issuance row per group, taken from the earliest payable bill. It carries
            // the full bill identity plus that bill's business date and parties.
            if(!EmptyUtil.isEmpty(payableBills)){
                Date bizDateDb = (Date)payableBills[0].getDate("bizdate");
                String bizDateDbStr = DateUtils.formatString(bizDateDb, "yyyy-MM-dd");
                String drawerNameDb = payableBills[0].getString("drawername");
                String receiverNameDb = payableBills[0].getString("receivername");
                // 出票登记信息
                Object[] rowDatas = new Object[]{draftBillNo,drawerName,receiverName,accepterName,currencyId,amount,supperBillAmount,subBillRange,
                        settlementTypeStr,bizDateDbStr, ResManager.loadKDString("应付票据","BillEndorseDetailDataListPlugin0",SYSTEM_TYPE ),
                        ResManager.loadKDString("出票登记","BillEndorseDetailDataListPlugin1",SYSTEM_TYPE ),drawerNameDb,
                        receiverNameDb};
                // Each row gets its own single-row dataset from a new builder, which is then
                // unioned onto the result.
                RowMeta rowMeta = new RowMeta(fields.toArray(new Field[0]));
                Algo algo = Algo.create("cdm_getDataSet");
                DataSetBuilder dsBuilder = algo.createDataSetBuilder(rowMeta);
                dsBuilder.append(rowDatas);
                DataSet newDataSet = dsBuilder.build();
                if (resultDataset == null) {
                    resultDataset = newDataSet;
                } else {
                    resultDataset = resultDataset.union(newDataSet);
                }
            }

            List<QFilter> receivableFilters = new ArrayList<>();
            receivableFilters.addAll(baseFilters);
            receivableFilters.add(new QFilter("rptype", "=", "receivebill"));
            // Receivable bills with rptype receivebill, oldest created first; each one produces
            // one receipt row.
            DynamicObject[] receivableBills = TmcDataServiceHelper.load("cdm_receivablebill", "id,bizdate,delivername,deliver,company,endorseentry.entryid,endorseentry.signdate,endorseentry.endorsetype,endorseentry.initiatorname,endorseentry.opponentname",
                    receivableFilters.toArray(new QFilter[0]), "createtime ASC,endorseentry.signdate DESC");

            // Position of the current receivable bill within this group, starting at 1. It decides
            // when the identity columns are filled and whether an endorsement row is shown.
            int count = 0;
            for (DynamicObject receivableBill : receivableBills) {
                Date bizDateDb = (Date)receivableBill.getDate("bizdate");
                String bizDateDbStr = DateUtils.formatString(bizDateDb, "yyyy-MM-dd");
                String deliverNameDb = receivableBill.getString("delivername");
                DynamicObject company = receivableBill.getDynamicObject("company");
                String companyNameDb = "";
                // Without a company the name stays empty, so the self-endorsement check below can
                // only match if the opponent name is also empty.
                if(!EmptyUtil.isEmpty(company)){
                    companyNameDb = company.getString("name");
                }
                DynamicObjectCollection endorseentry = receivableBill.getDynamicObjectCollection("endorseentry");

                Object[] rowDatas = new Object[14];
                count++;
                // Identity columns 0 to 8 are filled only on the first receipt row, and only when
                // the group had no issuance row. Otherwise they stay null, so a group's identity
                // shows on its first row alone.
                if (EmptyUtil.isEmpty(payableBills) && count == 1) {
                    rowDatas[0] = draftBillNo;
                    rowDatas[1] = drawerName;
                    rowDatas[2] = receiverName;
                    rowDatas[3] = accepterName;
                    rowDatas[4] = currencyId;
                    rowDatas[5] = amount;
                    rowDatas[6] = supperBillAmount;
                    rowDatas[7] = subBillRange;
                    rowDatas[8] = settlementTypeStr;
                }
                rowDatas[9] = bizDateDbStr;
                rowDatas[10] = ResManager.loadKDString("应收票据","BillEndorseDetailDataListPlugin2",SYSTEM_TYPE );
                rowDatas[11] = ResManager.loadKDString("收票登记","BillEndorseDetailDataListPlugin3",SYSTEM_TYPE );
                rowDatas[12] = deliverNameDb;
                rowDatas[13] = companyNameDb;
                RowMeta rowMeta = new RowMeta(fields.toArray(new Field[0]));
                Algo algo = Algo.create("cdm_getDataSet");
                DataSetBuilder dsBuilder = algo.createDataSetBuilder(rowMeta);
                dsBuilder.append(rowDatas);
                DataSet newDataSet = dsBuilder.build();
                if (resultDataset == null) {
                    resultDataset = newDataSet;
                } else {
                    resultDataset = resultDataset.union(newDataSet);
                }
                // 收票记录数与背书分录数相等时才展示背书信息
                boolean displayFlag = count != endorseentry.size() ? false : true;
                if (!EmptyUtil.isEmpty(endorseentry) && displayFlag == true) {
                    // 取背书分录最后一行
                    DynamicObject endorseInfo = endorseentry.get(endorseentry.size() - 1);
                    Date signDate = endorseInfo.getDate("signdate");
                    // Stays null when the entry has no sign date; the date column is then empty.
                    String signDateStr = null;
                    if(!EmptyUtil.isEmpty(signDate)){
                        signDateStr = DateUtils.formatString(signDate, "yyyy-MM-dd");
                    }
                    String endorseType = endorseInfo.getString("endorsetype");
                    String endorseTypeStr = BillEndorseTypeEnum.getName(endorseType);
                    String initiatorName = endorseInfo.getString("initiatorname");
                    String opponentName = endorseInfo.getString("opponentname");
                    // 承兑背书、发票背书不单独展示
                    if (EmptyUtil.equals(endorseType, BillEndorseTypeEnum.ACCEPTANCE.getValue()) ||
                            EmptyUtil.equals(endorseType, BillEndorseTypeEnum.INVOICE.getValue())) {
                        // continue moves on to the next receivable bill. The receipt row already
                        // added stays, but no endorsement row is added for this one.
                        continue;
                    }
                    // Endorsement rows leave identity columns 0 to 8 empty and reuse the
                    // receivable bill kind label. The entry's initiator and opponent fill the two
                    // party columns.
                    Object[] rowDatas1 = new Object[14];
                    rowDatas1[9] = signDateStr;
                    rowDatas1[10] = ResManager.loadKDString("应收票据","BillEndorseDetailDataListPlugin2",SYSTEM_TYPE);
                    rowDatas1[11] = endorseTypeStr;
                    rowDatas1[12] = initiatorName;
                    rowDatas1[13] = opponentName;
                    // 背书日期与收票日期相同且被背书人为本公司时，不单独展示背书流水
                    boolean isNoNeedDisplay = StringUtils.equals(bizDateDbStr,signDateStr) && StringUtils.equals(companyNameDb,opponentName);
                    // Both conditions must hold to suppress the row. The same date with a
                    // different opponent still adds the endorsement row.
                    if(!isNoNeedDisplay) {
                        RowMeta rowMeta1 = new RowMeta(fields.toArray(new Field[0]));
                        Algo algo1 = Algo.create("cdm_getDataSet");
                        DataSetBuilder dsBuilder1 = algo1.createDataSetBuilder(rowMeta1);
                        dsBuilder1.append(rowDatas1);
                        DataSet newDataSet1 = dsBuilder1.build();
                        if (resultDataset == null) {
                            resultDataset = newDataSet1;
                        } else {
                            resultDataset = resultDataset.union(newDataSet1);
                        }
                    }
                }
            }
        }
        // If no group produced a row, resultDataset is still null, so callers get a dataset with
        // columns and no rows instead.
        if(EmptyUtil.isEmpty(resultDataset)){
            resultDataset = getEmptyDataSet(resultDataset);
        }
        return resultDataset;
    }


    /**
     * 返回一个有结构的空数据集
     */
    private DataSet getEmptyDataSet(DataSet dataSet) {
        // The passed-in dataset is never read. It is replaced by a zero-row dataset built from
        // these columns, using the same algo name as the row builders above.
        List<Field> fields = new ArrayList<>(16);
        fields.add(new Field("draftbillno", DataType.StringType));
        fields.add(new Field("drawer", DataType.StringType));
        fields.add(new Field("receiver", DataType.StringType));
        fields.add(new Field("accepter", DataType.StringType));
        fields.add(new Field("amount", DataType.BigDecimalType));
        fields.add(new Field("supperbillamount", DataType.BigDecimalType));
        fields.add(new Field("subbillrange", DataType.StringType));
        fields.add(new Field("settlementtype", DataType.StringType));
        fields.add(new Field("bizdate", DataType.StringType));
        fields.add(new Field("draftbilltype", DataType.StringType));
        fields.add(new Field("endortype", DataType.StringType));
        fields.add(new Field("endorsor", DataType.StringType));
        fields.add(new Field("beendorsor", DataType.StringType));
        RowMeta rowMeta = new RowMeta(fields.toArray(new Field[0]));
        Algo algo = Algo.create("cdm_getDataSet");
        DataSetBuilder dsBuilder = algo.createDataSetBuilder(rowMeta);
        dataSet = dsBuilder.build();
        return dataSet;
    }
}
