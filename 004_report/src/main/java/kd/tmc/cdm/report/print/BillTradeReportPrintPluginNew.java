/*
 * Supplies the rows for the bill business-flow report's custom print data sources in the print
 * framework. loadCustomData reads the query parameters from the report view open on the data
 * source's page. It then adds one caption row for table_head, or runs BillTradeQueryHelper.query
 * and adds one row per result row for table_field. fillData fills only the template's query fields
 * allowed for the report's data type. getValueFormatIfNeed formats original amounts with each
 * row's currency precision and report amounts with the statistic currency's precision.
 */
package kd.tmc.cdm.report.print;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.report.ReportView;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.CustomDataSource;
import kd.bos.print.core.data.field.ObjectField;
import kd.bos.print.core.data.field.TextField;
import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cdm.report.helper.BillTradeConstant;
import kd.tmc.cdm.report.helper.BillTradeQueryHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 新版插件
 * 业务流水查询-打印插件
 */
public class BillTradeReportPrintPluginNew extends AbstractPrintPlugin {
    private static final Log logger = LogFactory.getLog(BillTradeReportPrintPluginNew.class);

    private static final String TABLE_FIELD = "table_field";
    private static final String TABLE_HEAD = "table_head";


    /**
     * Appends rows to evt.getCustomDataRows() for one custom data source. The view is looked up in
     * the current session by the data source's page id, so the filter used is the one on the
     * report on screen. No rows are added for either source unless filter_statcurrency holds a
     * currency.
     */
    public void loadCustomData(CustomDataLoadEvent evt) {
        CustomDataSource dataSource = evt.getDataSource();
        String dataSourceName = dataSource.getDsName();
        List<DataRowSet> dyns = evt.getCustomDataRows();
        ReportView view = (ReportView) SessionManager.getCurrent().getView(dataSource.getPageId());
        ReportQueryParam queryParam = view.getQueryParam();
        String typeName = view.getModel().getDataEntityType().getName();
        FilterInfo filter = queryParam.getFilter();
        DynamicObject reportCurrency;
        FilterItemInfo filterItem = filter.getFilterItem("filter_statcurrency");
        // Report amounts use two fraction digits unless the statistic currency supplies its own
        // amtprecision.
        int reportScale = 2;
        if (!Objects.isNull(filterItem) && !Objects.isNull(reportCurrency = (DynamicObject) filterItem.getValue())) {
            reportCurrency = BusinessDataServiceHelper.loadSingle(reportCurrency.getPkValue(), reportCurrency.getDynamicObjectType());
            if (StringUtils.equals(dataSourceName, TABLE_HEAD)) {

                String statisticUnit = filter.getString("filter_currencyunit");
                DataRowSet capitalSumHead = new DataRowSet();
                capitalSumHead.put("currencyunit", new TextField(ResManager.loadKDString("统计单位：%s", "BillTradeReportPrintPlugin1", "tmc-cdm-report", new Object[]{BillTradeQueryHelper.getCurrencyUnit(statisticUnit).getName().getDescription()})));
                capitalSumHead.put("reportcurrency", new TextField(ResManager.loadKDString("报告币：%s", "BillTradeReportPrintPlugin0", "tmc-cdm-report", new Object[]{reportCurrency.getString("name")})));
                dyns.add(capitalSumHead);

            } else {
                if (StringUtils.equals(dataSourceName, TABLE_FIELD)) {

                    //报告精度
                    if (reportCurrency != null) {
                        // After the reload this holds the full currency record, and its
                        // amtprecision replaces the default of 2 for every report-amount column.
                        reportScale = reportCurrency.getInt("amtprecision");
                    }
                    DataSet dataSet ;

                    // 按是否存在票据池过滤字段查询
                    if (filter.containProp("filter_billtradepool")) {
                        dataSet = BillTradeQueryHelper.query(queryParam, Boolean.TRUE);
                    } else {
                        dataSet = BillTradeQueryHelper.query(queryParam, Boolean.FALSE);
                    }

                    //报表类型，记录需要查询的字段的类型
                    String dataType = "";
                    if (typeName.equalsIgnoreCase("cdm_report_billstrade")) {
                        //取值
                        FilterItemInfo filterDataType = filter.getFilterItem("filter_datatype");
                        if ("A".equalsIgnoreCase(filterDataType.getString())) {
                            dataType = "A";
                        } else {
                            dataType = "B";
                        }
                    } else if (typeName.equalsIgnoreCase("cdm_report_billpooltrade")) {
                        //票据资金池台账
                        dataType = "C";
                    }
                    //查询字段
                    List<String> fieldList = dataSource.getQueryField();
                    // Only the fields the print template asks for are considered, and fillData
                    // narrows them further by dataType.
                    while (dataSet.hasNext()) {
                        Row row = dataSet.next();
                        DataRowSet capitalsumbody = fillData(row, fieldList, dataType, reportScale);
                        dyns.add(capitalsumbody);
                    }

                    if (EmptyUtil.isNoEmpty(dataSet)) {
                        dataSet.close();
                    }
                }

            }
        }
    }

    /**
     * For each requested field allowed by dataType, loads the row's orginalcurrency from
     * bd_currency to read amtprecision. The scale falls back to 2 when the currency id is null or
     * no record is found. The lookup runs once per field, so a row with ten allowed fields loads
     * its currency ten times.
     */
    private DataRowSet fillData(Row row, List<String> fieldList, String dataType, int reportScale) {
        DataRowSet capitalsumbody = new DataRowSet();
        for (String name : fieldList) {
            if (dataType.equalsIgnoreCase("A")) {
                if (!Arrays.asList(BillTradeConstant.fieldArr_rec).contains(name)) {
                    continue;
                }
            } else if (dataType.equalsIgnoreCase("B")) {
                if (!Arrays.asList(BillTradeConstant.fieldArr_pay).contains(name)) {
                    continue;
                }
            } else if (dataType.equalsIgnoreCase("C")) {
                if (!Arrays.asList(BillTradeConstant.fieldArr_pool).contains(name)) {
                    continue;
                }
            }

            int scale = 2;
            Object currencyPk = row.get("orginalcurrency");
            if (currencyPk != null) {
                try {
                    DynamicObject currency = BusinessDataServiceHelper.loadSingle(currencyPk, "bd_currency", "amtprecision");
                    if (currency != null) {
                        scale = currency.getInt("amtprecision");
                    }
                } catch (Exception e) {
                    logger.error("查询币别失败，currencyId: {}, error: {}", currencyPk, e);
                    continue;
                }
            }
            capitalsumbody.put(name, new ObjectField(getValueFormatIfNeed(name, row, scale, reportScale)));
        }
        return capitalsumbody;
    }

    /**
     * A null prints as "". Original-amount columns use the row currency's scale, report-amount
     * columns use reportScale, and any other column passes through as read. The amount columns are
     * cast to BigDecimal, so they must hold that type; for example, oriamountendorse 1234.5 with
     * scale 2 gives 1,234.50.
     */
    private Object getValueFormatIfNeed(String name, Row row, int scale, int reportScale) {
        Object obj = row.get(name);
        if (Objects.isNull(obj)) {
            return "";
        } else {
            switch (name) {
                case "originalamount":
                case "oriamountenddate":
                case "oriamountrecbill":
                case "oriamountendorse":
                case "oriamountdiscount":
                case "oriamountcollect":
                case "oriamountpledge":
                case "oriamountrlspledge":
                case "oriamountenterpool":
                case "oriamountoutpool":
                case "oriamountbilling":
                case "oriamountpayoff":
                    obj = formatDecimal((BigDecimal) obj, scale);
                    break;
                case "reportamount":
                case "repamountenddate":
                case "repamountrecbill":
                case "repamountendorse":
                case "repamountdiscount":
                case "repamountcollect":
                case "repamountpledge":
                case "repamountrlspledge":
                case "repamountenterpool":
                case "repamountoutpool":
                case "repamountbilling":
                case "repamountpayoff":
                    obj = formatDecimal((BigDecimal) obj, reportScale);
                    break;
            }
            return obj;
        }
    }

    /**
     * Uses the pattern from toPattern: thousands grouping and exactly scale fraction digits, with
     * DecimalFormat's default HALF_EVEN rounding; 1234567.891 with scale 2 gives 1,234,567.89.
     */
    public static String formatDecimal(BigDecimal val, int scale) {
        DecimalFormat decimalFormat = new DecimalFormat();
        decimalFormat.applyPattern(toPattern(scale));
        return decimalFormat.format(val);
    }

    /**
     * Scale 3 gives ###,###,###,###,##0.000. The integer part always shows at least one digit, so
     * 0.5 prints as 0.50 with scale 2.
     */
    public static String toPattern(int scale) {
        StringBuilder s = new StringBuilder(25);
        s.append("###,###,###,###,##0.");
        for (int i = 0; i < scale; ++i) {
            s.append('0');
        }
        return s.toString();
    }
}
