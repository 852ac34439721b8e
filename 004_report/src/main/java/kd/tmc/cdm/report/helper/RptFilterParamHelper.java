/*
 * Builds ORM query filters (QFilter) for report queries from the values a report filter panel
 * stores in the showParams map. Most init methods start from a default field path, let
 * fieldMapping override it under the same key as the parameter, and return null when the parameter
 * is empty so the caller can skip that filter. initFilter joins the org id list with the bank,
 * currency, bill type, account bank, date range and bill medium filters by AND. Multi-select
 * parameters arrive as DynamicObjectCollection and become id or name lists. Date range codes are
 * resolved to start and end dates relative to the current time.
 */
package kd.tmc.cdm.report.helper;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.enums.RptDateRangeEnum;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

public class RptFilterParamHelper {

    /**
     * Prefers "orgids" over "filter_company_ID", passing either value straight into an "in"
     * filter. Unlike the other init methods it never returns null: when both are empty it returns
     * a constant comparison of '1' with "1" instead.
     */
    public static QFilter initOrgFilter(Map<String, Object> showParams, Map<String,String> fieldMapping) {
        String orgField = "org.id";
        if (fieldMapping != null && fieldMapping.containsKey("filter_org")){
            orgField = fieldMapping.get("filter_org");
        }
        if (!EmptyUtil.isEmpty(showParams.get("orgids"))) {
            return new QFilter(orgField, "in", showParams.get("orgids"));
        }
        if (!EmptyUtil.isEmpty(showParams.get("filter_company_ID"))){
            return new QFilter(orgField, "in", showParams.get("filter_company_ID"));
        }
        return new QFilter("'1'", "=", "1");
    }

    /**
     * Defaults to bank.id; the fieldMapping key "filter_bank" is the same as the parameter key,
     * which is the pattern the currency, bill type and account bank methods below also follow.
     */
    public static QFilter initBankFilter(Map<String, Object> showParams, Map<String,String> fieldMapping) {
        String bankField = "bank.id";
        if (fieldMapping != null && fieldMapping.containsKey("filter_bank")){
            bankField = fieldMapping.get("filter_bank");
        }
        return f7MultiSelectFilter(showParams,"filter_bank", bankField);
    }

    /**
     * 币种
     * @param showParams
     * @param fieldMapping
     * @return
     */
    public static QFilter initCurrencyFilter(Map<String, Object> showParams, Map<String,String> fieldMapping) {
        String currencyField = "currency.id";
        if (fieldMapping != null && fieldMapping.containsKey("filter_currencies")){
            currencyField = fieldMapping.get("filter_currencies");
        }
        return f7MultiSelectFilter(showParams, "filter_currencies", currencyField);
    }

    public static QFilter initBillTypeFilter(Map<String, Object> showParams, Map<String,String> fieldMapping) {
        String billType = "billtype.id";
        if (fieldMapping != null && fieldMapping.containsKey("filter_billtypebase")){
            billType = fieldMapping.get("filter_billtypebase");
        }
        return f7MultiSelectFilter(showParams, "filter_billtypebase", billType);
    }

    public static QFilter initAccountBankFilter(Map<String, Object> showParams, Map<String,String> fieldMapping) {
        String accountBankField = "accountbank.id";
        if (fieldMapping != null && fieldMapping.containsKey("filter_accountbank")){
            accountBankField = fieldMapping.get("filter_accountbank");
        }
        return f7MultiSelectFilter(showParams, "filter_accountbank", accountBankField);
    }

    /**
     * Bill medium is a single-select value, so it goes through selectFilter and yields an equality
     * condition rather than an "in" list.
     */
    public static QFilter initBillMediumFilter(Map<String, Object> showParams, Map<String,String> fieldMapping) {
        String billMedium = "billtype.billmedium";
        if (fieldMapping != null && fieldMapping.containsKey("filter_billmedium")){
            billMedium = fieldMapping.get("filter_billmedium");
        }
        return selectFilter(showParams, "filter_billmedium", billMedium);
    }

    /**
     * Casts the parameter to DynamicObjectCollection, so any other non-empty value type fails with
     * ClassCastException. Collects each element's "id"; for example, two selected rows with ids 10
     * and 20 give filterField in (10, 20). Returns null when the parameter is empty or yields no
     * ids. The currency-named locals are reused for every F7 field.
     */
    public static QFilter f7MultiSelectFilter(Map<String, Object> showParams, String condition, String filterField){
        QFilter filter = null;
        if (!EmptyUtil.isEmpty(showParams.get(condition))) {
            DynamicObjectCollection currencies = (DynamicObjectCollection) showParams.get(condition);
            List<Long> currencyIds = new ArrayList<>();
            for (DynamicObject currency : currencies) {
                currencyIds.add(currency.getLong("id"));
            }
            if (!currencyIds.isEmpty()){
                filter = new QFilter(filterField, "in", currencyIds);
            }
        }
        return filter;
    }


    /**
     * Used where the target field stores names as text rather than ids: the selected ids are
     * looked up in entityNumber and the filter matches their "name" values. Each call costs one
     * database load, and ids with no matching record simply add no name. Returns null when nothing
     * was selected or no names were found.
     */
    public static QFilter f7MultiSelectNameFilter(Map<String, Object> showParams, String condition, String filterField, String entityNumber){
        QFilter filter = null;
        if (!EmptyUtil.isEmpty(showParams.get(condition))) {
            DynamicObjectCollection currencies = (DynamicObjectCollection) showParams.get(condition);
            List<Long> currencyIds = new ArrayList<>();
            for (DynamicObject currency : currencies) {
                currencyIds.add(currency.getLong("id"));
            }
            List<String> nameList = new ArrayList<>(8);
            DynamicObject[] entitys = BusinessDataServiceHelper.load(entityNumber,"id,name", new QFilter[]{new QFilter("id", "in", currencyIds)});
            for (DynamicObject entity : entitys){
                nameList.add(entity.getString("name"));
            }
            if (!EmptyUtil.isEmpty(nameList)){
                filter = new QFilter(filterField, "in", nameList);
            }
        }
        return filter;
    }

    /**
     * The value is cast to String; "all" means no restriction and gives null, as does an empty
     * value.
     */
    public static QFilter selectFilter(Map<String, Object> showParams, String condition, String filterField){
        QFilter filter = null;
        if (!EmptyUtil.isEmpty(showParams.get(condition))) {
            String obj = (String) showParams.get(condition);
            if (EmptyUtil.isNoEmpty(obj) && !"all".equals(obj)){
                filter = new QFilter(filterField, "=", obj);
            }
        }
        return filter;
    }

    /**
     * Data type "A" is handled as bank acceptance; any other non-empty data type goes to the
     * financial institution branch. An empty data type gives null, so no acceptor restriction is
     * applied.
     */
    public static QFilter initBillAccepterFilter(Map<String, Object> showParams, Map<String,String> fieldMapping) {
        String dataType = (String)showParams.get("filter_datatype");
        QFilter filter = null;
        if (EmptyUtil.isNoEmpty(dataType)) {
            //银行承兑
            if (StringUtils.equals(dataType, "A")){
                filter = accepterBankFilter(showParams, fieldMapping);
            }else {
                filter = accepterFiFilter(showParams, fieldMapping);
            }
        }
        return filter;
    }

    /**
     * Acceptor type "A" filters on the selected institutions' ids in accepterfinorg.id. Any other
     * type except "all" reads a comma-separated free-text list and matches it against
     * acceptername.
     */
    private static QFilter accepterFiFilter(Map<String, Object> showParams, Map<String, String> fieldMapping) {
        String accepterType = (String)showParams.get("filter_acceptertyp_fi");
        QFilter filter = null;
        if (EmptyUtil.isNoEmpty(accepterType) && !StringUtils.equals(accepterType, "all")) {
            if (StringUtils.equals(accepterType, "A")){
                filter = f7MultiSelectFilter(showParams, "filter_accepter_fi", "accepterfinorg.id");
            }
            else {
                String accepterName = (String)showParams.get("filter_acceptername");
                if (!EmptyUtil.isEmpty(accepterName)){
                    // String.split drops trailing empty strings and does not trim, so "X, Y" gives
                    // "X" and " Y", and a lone "," gives no names at all, which is why the
                    // emptiness check below is still needed.
                    String[] names = accepterName.split(",");
                    List<String> nameList = new ArrayList<>(8);
                    for (String name : names){
                        nameList.add(name);
                    }
                    if (!nameList.isEmpty()) {
                        filter = new QFilter("acceptername", "in", nameList);
                    }
                }
            }
        }
        return filter;
    }

    /**
     * Same structure as accepterFiFilter, except that type "A" resolves the selected bd_bebank
     * records to their names, because the bank branch matches on acceptername instead of an id
     * field.
     */
    private static QFilter accepterBankFilter(Map<String, Object> showParams, Map<String, String> fieldMapping) {
        String accepterType = (String)showParams.get("filter_acceptertyp_bank");
        QFilter filter = null;
        if (EmptyUtil.isNoEmpty(accepterType) && !StringUtils.equals(accepterType, "all")) {
            if (StringUtils.equals(accepterType, "A")){
                filter = f7MultiSelectNameFilter(showParams, "filter_accepter_bank", "acceptername", "bd_bebank");
            }
            else {
                String accepterName = (String)showParams.get("filter_acceptername");
                if (!EmptyUtil.isEmpty(accepterName)){
                    String[] names = accepterName.split(",");
                    List<String> nameList = new ArrayList<>(8);
                    for (String name : names){
                        nameList.add(name);
                    }
                    if (!nameList.isEmpty()) {
                        filter = new QFilter("acceptername", "in", nameList);
                    }
                }
            }
        }
        return filter;
    }

    /**
     * The parameter is converted with String.valueOf so non-String values can still be compared
     * with the enum value. Both bounds are inclusive.
     */
    public static QFilter initDateRange(Map<String, Object> showParams, Map<String,String> fieldMapping){
        String bizDate = "bizdate";
        if (fieldMapping != null && fieldMapping.containsKey("filter_dateranges")){
            bizDate = fieldMapping.get("filter_dateranges");
        }
        QFilter filter = null;
        String dateRange = showParams.get("filter_dateranges") == null ? null : String.valueOf(showParams.get("filter_dateranges"));
        if (!EmptyUtil.isEmpty(dateRange)) {
            if (RptDateRangeEnum.CUSTOM.getValue().equals(dateRange)) {
                // For the custom range the start and end parameters are passed as stored, without
                // conversion.
                filter = new QFilter(bizDate, ">=", showParams.get("filter_dateranges_startdate")).and(new QFilter(bizDate, "<=", showParams.get("filter_dateranges_enddate")));
            } else {
                // For codes other than those handled in the explain methods, the start value is
                // null and the end value is the current time.
                filter = new QFilter(bizDate, ">=", explainStartDate(dateRange)).and(new QFilter(bizDate, "<=", explainEndDate(dateRange)));
            }
        }
        return filter;
    }

    /**
     * Selects rows whose draftbillexpiredate falls between a start computed by
     * DateUtils.getNextDay with the negated filter_warndays count and filter_expireddate itself.
     * The cast to int unboxes the parameter, so filter_warndays must be present even when no
     * expiry date is chosen, or a NullPointerException is thrown. Returns null when no expiry date
     * is set.
     */
    public static QFilter initWarnDateRange(Map<String, Object> showParams, Map<String,String> fieldMapping){
        QFilter filter = null;
        Date warnDays = (Date)showParams.get("filter_expireddate");
        int days = (int)showParams.get("filter_warndays");
        if (!EmptyUtil.isEmpty(warnDays)){
            filter = new QFilter("draftbillexpiredate", ">=", DateUtils.getNextDay(warnDays, -days));
            filter.and(new QFilter("draftbillexpiredate", "<=", warnDays));
        }
        return filter;
    }

    /**
     * thismonth and thisquarter start at the first date of the current month or quarter; sixmonth,
     * oneyear and twoyear count 6 months, 1 year or 2 years back from the current timestamp. Any
     * other code returns null.
     */
    private static Date explainStartDate(String dateRange){
        Date startDate = null;
        Timestamp nowTime = DateUtils.getCurrentTime();
        switch (dateRange){
            case "thismonth":
                startDate = DateUtils.getMinMonthDate(new Date());
                break;
            case "thisquarter":
                startDate = DateUtils.getFirstSeasonDate(DateUtils.getCurrentDate());
                break;
            case "sixmonth":
                startDate = DateUtils.getLastMonth(nowTime, 6);
                break;
            case "oneyear":
                startDate = DateUtils.getLastYear(nowTime, 1);
                break;
            case "twoyear":
                startDate = DateUtils.getLastYear(nowTime, 2);
                break;
            default:
                break;
        }
        return startDate;
    }

    /**
     * The end defaults to the moment of the call; only thismonth and thisquarter are moved to the
     * last date of the current period, which can lie in the future.
     */
    private static Date explainEndDate(String dateRange){
        Date endDate = new Date();
        switch (dateRange){
            case "thismonth":
                endDate = DateUtils.getMaxMonthDate(DateUtils.getCurrentDate());
                break;
            case "thisquarter":
                endDate = DateUtils.getLastSeasonDate(DateUtils.getCurrentDate());
                break;
            default:
                break;
        }
        return endDate;
    }

    /**
     * 构建过滤条件
     * @param showParams
     * @return
     */
    public static QFilter initFilter(Map<String, Object> showParams, Map<String, String> fieldMapping, List<Long> orgIds){
        // The org restriction always uses the literal org.id path and the orgIds list passed in,
        // ignoring fieldMapping and the org parameters that initOrgFilter reads. Each optional
        // filter is ANDed only when it is not null; the acceptor and warning date filters are not
        // part of this combination.
        QFilter filter = new QFilter("org.id", "in", orgIds);
        QFilter bankFilter = initBankFilter(showParams, fieldMapping);
        if (bankFilter != null){
            filter = filter.and(bankFilter);
        }
        QFilter currencyFilter = initCurrencyFilter(showParams, fieldMapping);
        if (currencyFilter != null){
            filter = filter.and(currencyFilter);
        }
        QFilter billTypeFilter = initBillTypeFilter(showParams, fieldMapping);
        if (billTypeFilter != null){
            filter = filter.and(billTypeFilter);
        }
        QFilter accountBankFilter = initAccountBankFilter(showParams, fieldMapping);
        if (accountBankFilter != null){
            filter = filter.and(accountBankFilter);
        }
        QFilter dateRange = initDateRange(showParams, fieldMapping);
        if (dateRange != null){
            filter = filter.and(dateRange);
        }
        QFilter billMediumFilter = initBillMediumFilter(showParams, fieldMapping);
        if (billMediumFilter != null){
            filter = filter.and(billMediumFilter);
        }
        return filter;
    }
}
