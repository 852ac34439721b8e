/*
 * Builds the ORM query filter for a bill endorsement report from the report's filter parameter
 * map. initEndorseFilter starts from a company-in-orgIds condition and ANDs in the currency, draft
 * type, date range and bill medium conditions, each skipped when its helper returns null. The
 * optional propertyMapping lets a caller point a condition at a different entity field while the
 * parameter keys stay fixed. A named date range is turned into bounds by explainStartDate and
 * explainEndDate, while the custom range takes its bounds straight from the map.
 */
package kd.tmc.cdm.report.helper;

import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.enums.RptDateRangeEnum;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

public class BillEndorseHelper {

    public static QFilter initEndorseFilter(Map<String, Object> paramMap, Map<String, String> propertyMapping, List<Long> orgIds) {
        QFilter filter = new QFilter("company.id", "in", orgIds);
        // Each sub-filter is ANDed in only when its builder returns a non-null value, so a null
        // result means no condition for that parameter.
        QFilter currencyFilter = RptFilterParamHelper.initCurrencyFilter(paramMap, propertyMapping);
        if (currencyFilter != null) {
            filter = filter.and(currencyFilter);
        }
        QFilter billTypeFilter = initDraftTypeFilter(paramMap, propertyMapping);
        if (billTypeFilter != null) {
            filter = filter.and(billTypeFilter);
        }
        QFilter dateRangeFilter = initDateRange(paramMap, propertyMapping);
        if (dateRangeFilter != null) {
            filter = filter.and(dateRangeFilter);
        }
        QFilter billMediumFilter = draftMediumFilter(paramMap, propertyMapping);
        if (billMediumFilter != null) {
            filter = filter.and(billMediumFilter);
        }
        String endorseFlow = (String) paramMap.get("endorseflow");
        // The endorseflow value picks a set of payee type names; bd_supplier and bd_customer
        // appear in both the internal and the external set.
        if("internal".equals(endorseFlow)){
            QFilter qFilter = new QFilter("payeetypetext", "in", new String[] {"bos_org", "bd_supplier", "bd_customer"});
            filter.and(qFilter);
        }
        if("external".equals(endorseFlow)){
            QFilter qFilter = new QFilter("payeetypetext", "in", new String[] {"other", "bos_user", "bd_supplier", "bd_customer"});
            filter.and(qFilter);
        }
        String endorserType =(String) paramMap.get("endorsertype");
        // With endorsertype "others", beendorsertext is read as a comma-separated list of endorsee
        // names, e.g. "A,B" becomes the two values A and B.
        if(StringUtils.isNotEmpty(endorserType)&& "others".equals(endorserType)){
            String beEndorserTexts=(String)paramMap.get("beendorsertext");
            String[] beEndorserText = beEndorserTexts.split(",");
            filter.and(new QFilter("beendorsortext", "in", beEndorserText));
        }
        // Any other non-empty endorsertype expects a DynamicObject under beendorser and matches on
        // its name.
        if(StringUtils.isNotEmpty(endorserType)&& !"others".equals(endorserType)){
            DynamicObject beEndorser =(DynamicObject) paramMap.get("beendorser");
            String text = beEndorser.getString("name");
            filter.and(new QFilter("beendorsortext", "=", text));
        }
        return filter;
    }

    private static QFilter initDateRange(Map<String, Object> paramMap, Map<String, String> propertyMapping) {
        String property = "bizdate";
        // Uses bizdate unless the caller maps filter_dateranges to another property.
        if (propertyMapping != null && propertyMapping.containsKey("filter_dateranges")) {
            property = propertyMapping.get("filter_dateranges");
        }
        QFilter filter = null;
        // String.valueOf lets a non-string range value be compared as text; a missing or empty
        // value yields a null filter, so no date condition is added.
        String dateRange = paramMap.get("filter_dateranges") == null ? null : String.valueOf(paramMap.get("filter_dateranges"));
        if (!EmptyUtil.isEmpty(dateRange)) {
            // The custom range uses the start and end parameters as given, with both bounds
            // inclusive.
            if (RptDateRangeEnum.CUSTOM.getValue().equals(dateRange)) {
                filter = new QFilter(property, ">=", paramMap.get("filter_dateranges_startdate"))
                        .and(new QFilter(property, "<=", paramMap.get("filter_dateranges_enddate")));
            } else {
                filter = new QFilter(property, ">=", explainStartDate(dateRange))
                        .and(new QFilter(property, "<=", explainEndDate(dateRange)));
            }
        }
        return filter;
    }

    /**
     * Only the five listed range keys set a start date; any other key returns null for the lower
     * bound.
     */
    private static Date explainStartDate(String dateStr) {
        Date startDate = null;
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
        }
        return startDate;
    }

    private static Date explainEndDate(String dateStr) {
        // Defaults to the current moment, so sixmonth, oneyear and twoyear run up to now, while
        // thismonth and thisquarter end at their period's last date.
        Date endDate = new Date();
        switch (dateStr) {
            case "thismonth":
                endDate = DateUtils.getMaxMonthDate(DateUtils.getCurrentDate());
                break;
            case "thisquarter":
                endDate = DateUtils.getLastSeasonDate(DateUtils.getCurrentDate());
                break;
        }
        return endDate;
    }

    public static QFilter initDraftTypeFilter(Map<String, Object> paramMap, Map<String, String> propertyMapping) {
        String property = "drafttype.id";
        // Defaults to drafttype.id, with filter_billtypebase supplying the selected values through
        // the multi-select helper.
        if (propertyMapping != null && propertyMapping.containsKey("filter_billtypebase")) {
            property = propertyMapping.get("filter_billtypebase");
        }
        return RptFilterParamHelper.f7MultiSelectFilter(paramMap, "filter_billtypebase", property);
    }

    public static QFilter draftMediumFilter(Map<String, Object> paramMap, Map<String, String> propertyMapping) {
        // Defaults to drafttype.billmedium unless the caller maps filter_billmedium to another
        // property.
        String property = "drafttype.billmedium";
        if (propertyMapping != null && propertyMapping.containsKey("filter_billmedium")) {
            property = propertyMapping.get("filter_billmedium");
        }
        return RptFilterParamHelper.selectFilter(paramMap, "filter_billmedium", property);
    }

}
