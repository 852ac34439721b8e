/*
 * Builds the print rows for the bill business-flow report from the report's filter and the query
 * helper. The print service calls customPrintDataEntities once per data source. For table_head it
 * adds one row holding the statistic unit and report currency captions. For table_field it runs
 * BillTradeQueryHelper.query and adds one row per result row. Each row's dynamic type is
 * registered from COLUMN_CONFIG_MAP under the data source name, and fillData fills only the fields
 * that BillTradeConstant lists for the report's data type. Nothing is added for either source when
 * no statistic currency is chosen in the filter.
 */
package kd.tmc.cdm.report.print;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractPrintServicePlugin;
import kd.bos.entity.plugin.args.CustomPrintDataEntitiesArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.print.dataprovider.ReportDataProvider;
import kd.tmc.cdm.report.helper.BillTradeConstant;
import kd.tmc.cdm.report.helper.BillTradeQueryHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 业务流水查询-打印插件
 */
public class BillTradeReportPrintPlugin extends AbstractPrintServicePlugin {
    /**
     * Column layout for each print data source. The outer key is the data source name, and the
     * inner map gives each field name with its value class; rigisterType turns these into
     * properties and getDefaultValue into their defaults. The keys are compile-time String
     * constants, so they are inlined and already usable in this initializer even though they are
     * declared further down. Every class here is String, so each field defaults to "" and amounts
     * print as plain text.
     */
    private static Map<String, Map<String, Class>> COLUMN_CONFIG_MAP = Collections.unmodifiableMap(
            new HashMap<String, Map<String, Class>>(4) {
                {
                    //字段
                    put(TABLE_FIELD, new HashMap<String, Class>(32) {{
                        put(COMPANYNAME, String.class);
                        put(BILLTYPE, String.class);
                        //金额
                        put(ORGINALCURRENCY, String.class);
                        put(REPORTCURRENCY, String.class);
                        put(ORIGINALAMOUNT, String.class);
                        put(ORIAMOUNTENDDATE, String.class);
                        put(ORIAMOUNTRECBILL, String.class);
                        put(ORIAMOUNTENDORSE, String.class);
                        put(ORIAMOUNTDISCOUNT, String.class);
                        put(ORIAMOUNTCOLLECT, String.class);
                        put(ORIAMOUNTPLEDGE, String.class);
                        put(ORIAMOUNTRLSPLEDGE, String.class);
                        put(ORIAMOUNTENTERPOOL, String.class);
                        put(ORIAMOUNTOUTPOOL, String.class);
                        put(ORIAMOUNTBILLING, String.class);
                        put(ORIAMOUNTPAYOFF, String.class);
                        put(REPORTAMOUNT, String.class);
                        put(REPAMOUNTENDDATE, String.class);
                        put(REPAMOUNTRECBILL, String.class);
                        put(REPAMOUNTENDORSE, String.class);
                        put(REPAMOUNTDISCOUNT, String.class);
                        put(REPAMOUNTCOLLECT, String.class);
                        put(REPAMOUNTPLEDGE, String.class);
                        put(REPAMOUNTRLSPLEDGE, String.class);
                        put(REPAMOUNTENTERPOOL, String.class);
                        put(REPAMOUNTOUTPOOL, String.class);
                        put(REPAMOUNTBILLING, String.class);
                        put(REPAMOUNTPAYOFF, String.class);
                        //票据池
                        put(BILLPOOL, String.class);
                        put(BILLPOOLNAME, String.class);
                        //辅助字段
                        put(REPORTCURRENCYNAME, String.class);
                        put(CURRENCYNAME, String.class);

                    }});

                    // The header source has only the two caption fields that
                    // customPrintDataEntities fills for table_head.
                    put(TABLE_HEAD, new HashMap<String, Class>(2) {{
                        put(CURRENCY_UNIT, String.class);
                        put(REPORT_CURRENCY, String.class);
                    }});
                }
            });


    private static final String TABLE_FIELD = "table_field";
    private static final String TABLE_HEAD = "table_head";
    private static final String COMPANYNAME = "companyname";
    private static final String BILLTYPE = "billtype";
    private static final String ORGINALCURRENCY = "orginalcurrency";
    private static final String REPORTCURRENCY = "reportcurrency";
    private static final String ORIGINALAMOUNT = "originalamount";
    private static final String REPORTAMOUNT = "reportamount";
    private static final String ORIAMOUNTENDDATE = "oriamountenddate";
    private static final String REPAMOUNTENDDATE = "repamountenddate";
    private static final String ORIAMOUNTRECBILL = "oriamountrecbill";
    private static final String REPAMOUNTRECBILL = "repamountrecbill";
    private static final String ORIAMOUNTENDORSE = "oriamountendorse";
    private static final String REPAMOUNTENDORSE = "repamountendorse";
    private static final String ORIAMOUNTDISCOUNT = "oriamountdiscount";
    private static final String REPAMOUNTDISCOUNT = "repamountdiscount";
    private static final String ORIAMOUNTCOLLECT = "oriamountcollect";
    private static final String REPAMOUNTCOLLECT = "repamountcollect";
    private static final String ORIAMOUNTPLEDGE = "oriamountpledge";
    private static final String REPAMOUNTPLEDGE = "repamountpledge";
    private static final String ORIAMOUNTRLSPLEDGE = "oriamountrlspledge";
    private static final String REPAMOUNTRLSPLEDGE = "repamountrlspledge";
    private static final String ORIAMOUNTENTERPOOL = "oriamountenterpool";
    private static final String REPAMOUNTENTERPOOL = "repamountenterpool";
    private static final String ORIAMOUNTOUTPOOL = "oriamountoutpool";
    private static final String REPAMOUNTOUTPOOL = "repamountoutpool";
    private static final String ORIAMOUNTBILLING = "oriamountbilling";
    private static final String REPAMOUNTBILLING = "repamountbilling";
    private static final String ORIAMOUNTPAYOFF = "oriamountpayoff";
    private static final String REPAMOUNTPAYOFF = "repamountpayoff";

    private static final String CURRENCY_UNIT = "currencyunit";
    /**
     * Has the same value as REPORTCURRENCY, so the header caption and the body column both use the
     * field name reportcurrency.
     */
    private static final String REPORT_CURRENCY = "reportcurrency";
    private static final String BILLPOOL = "billpool";
    private static final String BILLPOOLNAME = "billpoolname";
    private static final String REPORTCURRENCYNAME = "reportcurrencyname";
    private static final String CURRENCYNAME = "currencyname";


    /**
     * Appends rows to args.getDataEntities() for the one data source named in args. The statistic
     * currency filter is required: if the filter item or its value is null, the method returns
     * before adding any row, so both header and body print empty. The currency taken from the
     * filter is reloaded in full so that its name can be read for the header.
     */
    @Override
    public void customPrintDataEntities(CustomPrintDataEntitiesArgs args) {
        super.customPrintDataEntities(args);
        List<DynamicObject> dyns = args.getDataEntities();
        ReportDataProvider dataProvider = (ReportDataProvider) args.getSource();
        ReportQueryParam queryParam = dataProvider.getQueryParam();
        String dataSourceName = args.getDataSourceName();
        ReportDataProvider reportDataProvider = (ReportDataProvider) args.getSource();
        String typeName = reportDataProvider.getMainEntityType().getName();
        // Built on every call from COLUMN_CONFIG_MAP; a source name with no entry gets a type with
        // no properties.
        DynamicObjectType customDT = rigisterType(dataSourceName);
        FilterInfo filter = queryParam.getFilter();
        DynamicObject reportCurrency;
        FilterItemInfo filterItem = filter.getFilterItem("filter_statcurrency");
        if (Objects.isNull(filterItem) || Objects.isNull(reportCurrency = (DynamicObject) filterItem.getValue())) {
            return;
        }
        //获取完整的币别对象
        reportCurrency = BusinessDataServiceHelper.loadSingle(reportCurrency.getPkValue(), reportCurrency.getDynamicObjectType());
        // The header source gets exactly one row. Its two captions are localized templates whose
        // %s is filled with the description of the unit from filter_currencyunit and with the
        // report currency's name.
        if (StringUtils.equals(dataSourceName, TABLE_HEAD)) {
            String statisticunit = filter.getString("filter_currencyunit");
            DynamicObject capitalsumhead = new DynamicObject(customDT);
            capitalsumhead.set(CURRENCY_UNIT, ResManager.loadKDString("统计单位：%s", "BillTradeReportPrintPlugin1", "tmc-cdm-report", BillTradeQueryHelper.getCurrencyUnit(statisticunit).getName().getDescription()));
            capitalsumhead.set(REPORT_CURRENCY, ResManager.loadKDString("报告币：%s", "BillTradeReportPrintPlugin0", "tmc-cdm-report", reportCurrency.getString("name")));
            dyns.add(capitalsumhead);
        } else if (StringUtils.equals(dataSourceName, TABLE_FIELD)){
            DataSet dataSet = null;
            // The pool flag passed to the query depends only on whether the filter has a
            // filter_billtradepool property, not on that property's value.
            if (filter.containProp("filter_billtradepool")) {
                dataSet = BillTradeQueryHelper.query(queryParam, Boolean.TRUE);
            } else{
                dataSet = BillTradeQueryHelper.query(queryParam, Boolean.FALSE);
            }
            // dataType chooses which BillTradeConstant field list fillData keeps.
            // cdm_report_billstrade gives A when filter_datatype is "A" in any letter case, and B
            // for any other value. cdm_report_billpooltrade gives C. Any other entity leaves
            // dataType empty, so every registered field is filled.
            String dataType = "";
            if (typeName.equalsIgnoreCase("cdm_report_billstrade")) {
                //取值
                FilterItemInfo filter_datatype = filter.getFilterItem("filter_datatype");
                if ("A".equalsIgnoreCase(filter_datatype.getString())) {
                    dataType = "A";
                }else {
                    dataType = "B";
                }
            } else if (typeName.equalsIgnoreCase("cdm_report_billpooltrade")){
                dataType = "C";
            }
            // One print row is added per result row, in the order the query returns them, and the
            // whole data set is read before it is closed.
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                DynamicObject capitalsumbody = fillData(row, customDT, reportCurrency, dataType);
                dyns.add(capitalsumbody);
            }

            if(EmptyUtil.isNoEmpty(dataSet)){
                dataSet.close();
            }
        }
    }

    /**
     * Creates one row of the registered type and sets only the properties allowed for dataType; a
     * skipped property keeps the "" default from rigisterType. For example, with dataType A, a
     * property not in fieldArr_rec stays "", while with an empty dataType every property is copied
     * from the row.
     */
    private DynamicObject fillData(Row row, DynamicObjectType customDT, DynamicObject reportCurrency, String dataType) {
        DataEntityPropertyCollection properties = customDT.getProperties();
        DynamicObject capitalsumbody = new DynamicObject(customDT);
        for (IDataEntityProperty property : properties) {
            String name = property.getName();
            if (dataType.equalsIgnoreCase("A")) {
                if (!Arrays.asList(BillTradeConstant.fieldArr_rec).contains(name)){
                    continue;
                }
            } else if(dataType.equalsIgnoreCase("B")) {
                if (!Arrays.asList(BillTradeConstant.fieldArr_pay).contains(name)){
                    continue;
                }
            }else if(dataType.equalsIgnoreCase("C")){
                if(!Arrays.asList(BillTradeConstant.fieldArr_pool).contains(name)){
                    continue;
                }
            }
            capitalsumbody.set(name, getValueFormatIfNeed(name, row, reportCurrency, dataType));
        }
        return capitalsumbody;
    }

    /**
     * Reads the result column that has the same name as the property. A null becomes "" and any
     * other value becomes its toString text, so amounts are not formatted on this path.
     */
    private Object getValueFormatIfNeed(String name, Row row, DynamicObject reportCurrency, String dataType) {
        Object obj = row.get(name);
        if (Objects.isNull(obj)) {
            return "";
        }
        return obj.toString();
    }

    private String getDataSource(Object obj) {
        String value = (String) obj;
        switch (value) {
            case "frombank":
                return ResManager.loadKDString("银企接口",
                        "AbstractBeiQingAnlsDataPlugin_9", "tmc-bei-report");
            case "import":
                return ResManager.loadKDString("模板引入",
                        "AbstractBeiQingAnlsDataPlugin_10", "tmc-bei-report");
            case "modify":
                return ResManager.loadKDString("系统修复",
                        "AbstractBeiQingAnlsDataPlugin_11", "tmc-bei-report");
            default:
                return "";
        }
    }

    private String getAmountValue(Object obj, String currencySign, Integer currencyAmtPrecision) {
        String value = "";
        if(obj instanceof Integer){
            value = obj.toString();
        }else if(obj instanceof BigDecimal){
            BigDecimal amount = (BigDecimal) obj;
            if(amount.compareTo(BigDecimal.ZERO) == 0){
                return BigDecimal.ZERO.toString();
            }
            return currencySign + BillTradeReportPrintPlugin.formatDecimal(amount, currencyAmtPrecision);
        }else if(obj instanceof Double){
            Double doubleValue = (Double) obj;
            BigDecimal decimal = BigDecimal.valueOf(doubleValue);
            return currencySign + BillTradeReportPrintPlugin.formatDecimal(decimal, currencyAmtPrecision);
        }else{
            value = obj.toString();
        }
        return value;
    }


    /**
     * Formats val with thousands grouping and exactly scale fraction digits, using DecimalFormat's
     * default HALF_EVEN rounding and the default locale's symbols; for example, 1234567.891 with
     * scale 2 gives 1,234,567.89.
     */
    public static String formatDecimal(BigDecimal val, int scale) {
        DecimalFormat decimalFormat = new DecimalFormat();
        decimalFormat.applyPattern(BillTradeReportPrintPlugin.toPattern(scale));
        return decimalFormat.format(val);
    }


    /**
     * Builds a grouped integer part with at least one digit, then a decimal point, then scale
     * zeros. Scale 2 gives ###,###,###,###,##0.00, and a scale of zero or less appends no zeros.
     */
    public static String toPattern(int scale) {
        StringBuilder s = new StringBuilder(25);
        s.append("###,###,###,###,##0.");

        for(int i = 0; i < scale; ++i) {
            s.append('0');
        }

        return s.toString();
    }


    private String getAcctStyle(Object obj) {
        String value = (String) obj;
        switch (value) {
            case "basic":
                return ResManager.loadKDString("基本存款账户",
                        "AbstractBeiQingAnlsDataPlugin_0", "tmc-bei-report");
            case "normal":
                return ResManager.loadKDString("一般存款账户",
                        "AbstractBeiQingAnlsDataPlugin_1", "tmc-bei-report");
            case "temp":
                return ResManager.loadKDString("临时存款账户",
                        "AbstractBeiQingAnlsDataPlugin_2", "tmc-bei-report");
            case "spcl":
                return ResManager.loadKDString("专用存款账户",
                        "AbstractBeiQingAnlsDataPlugin_3", "tmc-bei-report");
            case "fgn_curr":
                return ResManager.loadKDString("经常项目外汇账户",
                        "AbstractBeiQingAnlsDataPlugin_4", "tmc-bei-report");
            case "fng_fin":
                return ResManager.loadKDString("资本项目外汇账户",
                        "AbstractBeiQingAnlsDataPlugin_5", "tmc-bei-report");
        }
        return "";
    }

    private String getAcctType(Object obj) {
        String value = (String) obj;
        switch (value) {
            case "in_out":
                return ResManager.loadKDString("收支户",
                        "AbstractBeiQingAnlsDataPlugin_6", "tmc-bei-report");
            case "in":
                return ResManager.loadKDString("收入户",
                        "AbstractBeiQingAnlsDataPlugin_7", "tmc-bei-report");
            case "out":
                return ResManager.loadKDString("支出户",
                        "AbstractBeiQingAnlsDataPlugin_8", "tmc-bei-report");
        }
        return "";
    }

    /**
     * Creates a fresh dynamic type for one data source by registering each configured field with
     * its class and the default from getDefaultValue. A name missing from COLUMN_CONFIG_MAP
     * returns the type with no properties.
     */
    private DynamicObjectType rigisterType(String dataSourceName) {
        DynamicObjectType customDT = new DynamicObjectType();
        Map<String, Class> classMap = COLUMN_CONFIG_MAP.get(dataSourceName);
        if (Objects.isNull(classMap)) return customDT;
        for (Map.Entry<String, Class> entry : classMap.entrySet()) {
            Class clazz = entry.getValue();
            customDT.registerProperty(entry.getKey(), entry.getValue(), getDefaultValue(clazz), false);
        }
        return customDT;
    }

    /**
     * Chooses the default by class: "" for String, zero for BigDecimal, 0 for Integer, and null
     * for any other class.
     */
    private Object getDefaultValue(Class clazz) {
        if (String.class.isAssignableFrom(clazz)) {
            return "";
        } else if (BigDecimal.class.isAssignableFrom(clazz)) {
            return BigDecimal.ZERO;
        } else if (Integer.class.isAssignableFrom(clazz)) {
            return 0;
        }
        return null;
    }

}
