// Replacement for the treasury base library's kd.tmc.fbp.report.data.AbstractTmcTreeReportDataPlugin: a report
// query in three steps: queryDataSet (the plug-in's rows, or null), the base's own processing of those rows,
// then reDealResultDataSet (the plug-in's last word, and the whole work of plug-ins whose queryDataSet gives null).
// The base's processing: amounts (subAmountFields) divided by the filter's currency unit (isNeedCurrencyUnit),
// the report currency added as statcurrency, and, when the plug-in names groupFields and a sumNameField, one
// subtotal row (sumlevel 1) per value of the first group field (per currency first when isNeedDimCurrency and
// the rows have one) summing subAmountFields, and a total row (sumlevel 2) summing sumAmountFields.
package kd.tmc.fbp.report.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.host.Values;

public abstract class AbstractTmcTreeReportDataPlugin extends AbstractTmcListDataPlugin {

    public abstract DataSet queryDataSet(ReportQueryParam queryParam);

    public DataSet reDealResultDataSet(DataSet dataSet, ReportQueryParam queryParam) {
        return dataSet;
    }

    @Override
    public DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable {
        setQueryParam(queryParam);
        DataSet dataSet = queryDataSet(queryParam);
        if (dataSet != null) {
            dataSet = dealDataSet(dataSet, queryParam);
        }
        return reDealResultDataSet(dataSet, queryParam);
    }

    private DataSet dealDataSet(DataSet dataSet, ReportQueryParam queryParam) {
        Map<String, Object> filter = transQueryParam(queryParam);
        Object unit = filter.get("filter_currencyunit");
        if (isNeedCurrencyUnit() && unit != null && !"".equals(unit) && Values.decimal(unit).signum() != 0) {
            for (String field : subAmountFields()) {
                if (indexOrMinus(dataSet.getRowMeta(), field) >= 0) {
                    dataSet = dataSet.updateField(field, field + " / " + unit);
                }
            }
        }
        Object statCurrency = filter.get("filter_statcurrency");
        if (statCurrency != null && indexOrMinus(dataSet.getRowMeta(), "statcurrency") < 0) {
            dataSet = dataSet.addField(String.valueOf(Values.key(statCurrency)), "statcurrency");
        }
        List<String> groups = new ArrayList<>(groupFields());
        String nameField = sumNameField();
        if (groups.isEmpty() || nameField == null) {
            return dataSet;
        }
        if (isNeedDimCurrency() && !groups.contains("currency") && indexOrMinus(dataSet.getRowMeta(), "currency") >= 0) {
            groups.add(0, "currency");
        }
        if (indexOrMinus(dataSet.getRowMeta(), sumField) < 0) {
            dataSet = dataSet.addField("0", sumField);
        }
        DataSet subTotal = addSubTotalDataSet(dataSet, groups.subList(0, 1), subAmountFields(), nameField);
        DataSet total = addAllTotalDataSet(dataSet, sumAmountFields(), nameField);
        return dataSet.union(subTotal).orderBy(groups.get(0), sumField).union(total);
    }

    /** The fields the subtotal rows group by. */
    public List<String> groupFields() {
        return Collections.emptyList();
    }

    /** The amounts the total row sums (those that may be added across currencies). */
    public List<String> sumAmountFields() {
        return Collections.emptyList();
    }

    /** The amounts the subtotal rows sum and the currency unit divides. */
    public List<String> subAmountFields() {
        return sumAmountFields();
    }

    /** The field that names the subtotal and total rows. */
    public String sumNameField() {
        return null;
    }

    protected boolean isNeedCurrencyUnit() {
        return true;
    }

    protected boolean isNeedDimCurrency() {
        return true;
    }
}
