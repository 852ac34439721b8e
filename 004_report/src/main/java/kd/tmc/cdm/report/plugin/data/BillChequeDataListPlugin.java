/*
 * Builds the data for the cheque book summary report. reDealResultDataSet does not use the
 * incoming data set; it queries cdm_cheque_book itself, using the common filters, the organization
 * scope and the report parameters. For each batch it works out the span of blank (status 0) cheque
 * numbers and joins that span back onto every row. It then groups the rows to total amounts and
 * status counts, converts the totals to the report currency, and for the org or orgview query way
 * builds an organization tree with subtotals. Finally it tags every row with the report currency
 * id.
 */
package kd.tmc.cdm.report.plugin.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.report.helper.ReportDataHelper;
import kd.tmc.cdm.report.helper.RptFilterParamHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.report.data.AbstractTmcTreeReportDataPlugin;

/**
 * 支票簿汇总报表数据
 */
public class BillChequeDataListPlugin extends AbstractTmcTreeReportDataPlugin {

    /**
     * Maps the tree columns for ReportDataHelper: company maps to orgname and companyid maps to
     * rowid.
     */
    private static final Map<String, String> V_TREE_BASE_COMPANY_MAP = new HashMap<>(3);

    static {
        V_TREE_BASE_COMPANY_MAP.put("company", "orgname");
        V_TREE_BASE_COMPANY_MAP.put("companyid", "rowid");
    }

    /**
     * Tells initFilter that the date range filter applies to the purchdate column.
     */
    private static final Map<String, String> PROPERTY_MAPPING_MAP = new HashMap<>(1);
    static {
        PROPERTY_MAPPING_MAP.put("filter_dateranges", "purchdate");
    }

    /**
     * The empty, fill and invalid columns are 1 or 0 per row, so summing them counts cheques by
     * status. For example, three rows with statuses 0, 0 and 2 give empty_sum 2 and fill_sum 1.
     */
    public static final String SELECT =
            "id,org.name as company,org.id as companyid " +
            ",batchno,billno,chequestatus,purchdate,billtype.name as billtype,bank.name as bank" +
            ",accountbank.bankaccountnumber as bankaccountnumber,currency,relateamount,amount,(case when chequestatus = '0' then 1 else  0 end) as empty" +
            ",(case when chequestatus = '2' then 1 else  0 end) as fill,(case when chequestatus = '3' then 1 else  0 end) as invalid";


    public DataSet queryDataSet(ReportQueryParam queryParam) {
        return null;
    }

    @Override
    public DataSet reDealResultDataSet(DataSet dataSet, ReportQueryParam param) {

        Map<String, QFilter> commFilter = param.getFilter().getCommFilter();
        Map<String, Object> paramMap = ReportDataHelper.transQueryParam(param);
        List<Long> orgIds = this.getQueryOrgIds(param);
        QFilter filter = RptFilterParamHelper.initFilter(paramMap, PROPERTY_MAPPING_MAP, orgIds);
        boolean isEmpty = (boolean) paramMap.get("filter_isempty");
        // When filter_isempty is true, only blank cheques (status 0) are kept.
        if (isEmpty) {
            filter.and(new QFilter("chequestatus", "=", "0"));
        }
        List<QFilter> filters = new ArrayList<>(commFilter.size());
        for (Map.Entry<String, QFilter> entry : commFilter.entrySet()) {
            filters.add(entry.getValue());
        }
        filters.add(filter);

        dataSet = QueryServiceHelper.queryDataSet("cdm_cheque_book", "cdm_cheque_book",
                SELECT, filters.toArray(new QFilter[0]), null);
        // A copy is filtered, so the full data set stays available for the join. batchno is
        // renamed batchno1 so the join columns do not clash.
        DataSet emptyDataSet = dataSet.copy().filter("chequestatus = '0'").select("id,batchno as batchno1,billno");

        GroupbyDataSet groupby = emptyDataSet.groupBy(new String[]{"batchno1"});
        groupby.minP("id", "billno", "billno_min");
        groupby.maxP("id", "billno", "billno_max");

        emptyDataSet = groupby.finish();
        // For example, a single blank cheque A100 gives billno_start "A100", while a min of A100
        // and a max of A105 give "A100-A105".
        emptyDataSet = emptyDataSet.addField("case when billno_min = billno_max then billno_min else " +
                "concat(billno_min,'-',billno_max) end", "billno_start");

        // The selectors are built from both sides' aliases, so every column survives the join.
        // Batches with no blank cheques get a null billno_start.
        String[] leftSelector = Arrays.stream(dataSet.getRowMeta().getFields())
                .map(Field::getAlias)
                .toArray(String[]::new);
        String[] rightSelector = Arrays.stream(emptyDataSet.getRowMeta().getFields())
                .map(Field::getAlias)
                .toArray(String[]::new);
        dataSet = dataSet.leftJoin(emptyDataSet).on("batchno", "batchno1").select(leftSelector, rightSelector).finish();

        // A unit of 1 leaves amounts unchanged; a unit of "10000" divides relateamount by 10000
        // before it is summed.
        String calUnits = "1";
        if (!EmptyUtil.isEmpty(paramMap.get("filter_currencyunit"))) {
            calUnits = (String) paramMap.get("filter_currencyunit");
        }
        dataSet = getSumDataSet(dataSet, calUnits);
        DynamicObjectCollection filterCurrencies;
        // Without a currency filter, all enabled currencies are passed to the rate conversion.
        if (!EmptyUtil.isEmpty(paramMap.get("filter_currencies"))) {
            filterCurrencies = (DynamicObjectCollection)paramMap.get("filter_currencies");
        } else {
            filterCurrencies = QueryServiceHelper.query("bd_currency", "id", new QFilter[]{new QFilter("enable", "=", "1")});
        }
        DynamicObject reportCurrency = (DynamicObject) paramMap.get("filter_statcurrency");
        dataSet = ReportDataHelper.exchangeRate(dataSet, filterCurrencies, reportCurrency, (DynamicObject)paramMap.get("filter_exratetable"));
        // Uses the excval column supplied by the conversion step to express relateamount_sum in
        // the report currency.
        dataSet = dataSet.addField("relateamount_sum * excval", "report_amount_sum");
        // The org query way builds the tree from the user's authorized organizations, and orgview
        // builds it from the chosen company view. Any other query way leaves the rows flat and
        // unsorted.
        if ("org".equals(paramMap.get("filter_queryway"))) {
            List<Long> orgIdList = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), "cdm", "cdm_report_cheque_sum", "47150e89000000ac");
            dataSet = getTreeDataSet(dataSet, null, orgIdList);
            dataSet = dataSet.orderBy(new String[]{"longnumber", "purchdate desc"});

        } else if ("orgview".equals(paramMap.get("filter_queryway"))){
            Long companyViewId = (Long)paramMap.get("companyviewnum");
            dataSet = getTreeDataSet(dataSet, companyViewId, null);
            dataSet = dataSet.orderBy(new String[]{"longnumber", "purchdate desc"});

        }
        // verifyQuery on the form requires a statistics currency, so the id is added as a constant
        // column on every row.
        return dataSet.addField(String.valueOf(reportCurrency.getPkValue()), "report_currency");
    }

    private DataSet getSumDataSet(DataSet bizDs, String calUnits) {
        // amount and billno_start are part of the group key, so rows in one batch that differ in
        // either value stay separate.
        StringBuilder group = new StringBuilder("company,companyid " +
                ",batchno,purchdate,billtype,bank" +
                ",bankaccountnumber,currency,amount,billno_start");
        List<String> bankAccountGroup = new ArrayList<>();
        bankAccountGroup.addAll(Arrays.asList(group.toString().split(",")));
        GroupbyDataSet groupby = bizDs.groupBy(bankAccountGroup.toArray(new String[0]));
        // The unit is concatenated into the expression, so the division happens per row before the
        // sum.
        groupby.sum("relateamount /" + calUnits, "relateamount_sum");
        groupby.sum("empty", "empty_sum");
        groupby.sum("fill", "fill_sum");
        groupby.sum("invalid", "invalid_sum");
        bizDs = groupby.finish();
        return bizDs;
    }

    private DataSet getTreeDataSet(DataSet bizDs, Long companyViewId, List<Long> orgIdList){
        Map<String, String> vTreeBaseMap = V_TREE_BASE_COMPANY_MAP;
        // These are the columns that the tree build and the subtotal step add up.
        List<String> statList = new ArrayList<>(Arrays.asList("amount", "report_amount_sum",
                "empty_sum", "fill_sum", "invalid_sum"));
        Map<String, String> vbizBaseMap = ReportDataHelper.getBizBaseMap(bizDs, statList, vTreeBaseMap);
        bizDs = ReportDataHelper.getBizDsWithOrgTree(bizDs,"rowid", "companyid",
                statList, vTreeBaseMap, vbizBaseMap, companyViewId, orgIdList);
        // Subtotals are added after the organization tree is built.
        bizDs = ReportDataHelper.getSumDataSet(bizDs, statList, true, this);
        return bizDs;
    }


}
