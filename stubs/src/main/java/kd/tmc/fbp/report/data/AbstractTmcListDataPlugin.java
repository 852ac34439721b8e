// Replacement for the treasury base library's kd.tmc.fbp.report.data.AbstractTmcListDataPlugin: the base of the
// treasury list reports' data plug-ins: the filter as a map, the organizations queried, subtotal and total rows
// (sumlevel 1 and 2 after the detail rows' 0) and the sums of a tree report (rowid/pid) by level.
package kd.tmc.fbp.report.data;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.host.Values;
import kd.tmc.fbp.common.enums.ReportOrgQueryWayEnum;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;

public abstract class AbstractTmcListDataPlugin extends AbstractReportListDataPlugin {
    /** The field telling detail (0), subtotal (1) and total (2) rows apart. */
    protected String sumField = "sumlevel";

    /** The filter values by field name. */
    public Map<String, Object> transQueryParam(ReportQueryParam queryParam) {
        Map<String, Object> map = new HashMap<>();
        for (FilterItemInfo item : queryParam.getFilter().getFilterItems()) {
            map.put(item.getPropName(), item.getValue());
        }
        return map;
    }

    /**
     * The organizations the query covers: those chosen in filter_org (all the user's fund organizations when none
     * is chosen), or, when filter_queryway is orgview, the user's organizations in the view filter_orgview.
     */
    public List<Long> getQueryOrgIds(ReportQueryParam queryParam) {
        Long userId = RequestContext.get().getCurrUserId();
        String formId = (String) queryParam.getCustomParam().get("formid");
        String appId = (String) queryParam.getCustomParam().get("appid");
        Object queryWay = queryParam.getFilter().getValue("filter_queryway");
        List<Long> chosen = ids(queryParam.getFilter().getValue("filter_org"));
        if (ReportOrgQueryWayEnum.ORGVIEW.getValue().equals(queryWay)) {
            Object view = queryParam.getFilter().getValue("filter_orgview");
            if (view == null) {
                return new ArrayList<>();
            }
            Long viewId = Values.decimal(Values.key(view)).longValue();
            if (chosen.isEmpty()) {
                return TmcOrgDataHelper.getAuthorizedAndSubordinateOrgByView(viewId, userId, appId, formId, "47150e89000000ac", true, true);
            }
            return TmcOrgDataHelper.getAllSubordinateOrgs(viewId, chosen, true, true);
        }
        return chosen.isEmpty() ? TmcOrgDataHelper.getAuthorizedBankOrgId(userId, appId, formId, "47150e89000000ac") : chosen;
    }

    /** Ids of a filter value: a list of ids, of base data items, or of rows holding them under fbasedataid. */
    protected static List<Long> ids(Object value) {
        List<Long> ids = new ArrayList<>();
        if (value instanceof Collection) {
            for (Object o : (Collection<?>) value) {
                if (o instanceof DynamicObject && ((DynamicObject) o).containsProperty("fbasedataid")) {
                    o = ((DynamicObject) o).get("fbasedataid");
                }
                if (o != null) {
                    ids.add(Values.decimal(Values.key(o)).longValue());
                }
            }
        } else if (value instanceof DynamicObject || value instanceof Number) {
            ids.add(Values.decimal(Values.key(value)).longValue());
        }
        return ids;
    }

    /**
     * One subtotal row per group of the group fields: the group's values, the sum fields summed, the name field
     * "小计" and sumlevel 1; the other fields empty. The rows have the data set's fields, for a union with it.
     */
    public DataSet addSubTotalDataSet(DataSet dataSet, List<String> groupFields, List<String> sumFields, String sumNameField) {
        RowMeta meta = dataSet.getRowMeta();
        Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
        for (Row row : dataSet.copy()) {
            List<Object> key = new ArrayList<>();
            for (String g : groupFields) {
                key.add(Values.key(row.get(g)));
            }
            Object[] total = groups.get(key);
            if (total == null) {
                total = new Object[meta.getFieldCount()];
                for (String g : groupFields) {
                    total[index(meta, g)] = row.get(g);
                }
                total[index(meta, sumNameField)] = ResManager.loadKDString("小计", "AbstractTmcListDataPlugin_0", "tmc-fbp-report");
                setLevel(meta, total, 1);
                groups.put(key, total);
            }
            add(meta, total, row, sumFields);
        }
        return build(meta, new ArrayList<>(groups.values()));
    }

    /** One total row: the sum fields summed over all rows, the name field "合计" and sumlevel 2. */
    public DataSet addAllTotalDataSet(DataSet dataSet, List<String> sumFields, String sumNameField) {
        RowMeta meta = dataSet.getRowMeta();
        Object[] total = new Object[meta.getFieldCount()];
        total[index(meta, sumNameField)] = ResManager.loadKDString("合计", "AbstractTmcListDataPlugin_1", "tmc-fbp-report");
        setLevel(meta, total, 2);
        for (Row row : dataSet.copy()) {
            add(meta, total, row, sumFields);
        }
        List<Object[]> rows = new ArrayList<>();
        rows.add(total);
        return build(meta, rows);
    }

    /**
     * A tree report (rows linked by rowid and pid): each row's sum fields become its own values plus those of all
     * the rows below it. The other fields are kept.
     */
    public DataSet getSumDataSetByLevel(DataSet dataSet, List<String> sumList, String selectFields) {
        RowMeta meta = dataSet.getRowMeta();
        List<Object[]> rows = new ArrayList<>();
        for (Row row : dataSet.copy()) {
            Object[] values = new Object[meta.getFieldCount()];
            for (int i = 0; i < values.length; i++) {
                values[i] = row.get(i);
            }
            rows.add(values);
        }
        int rowId = index(meta, "rowid");
        int pid = index(meta, "pid");
        Map<Object, List<Object[]>> children = new HashMap<>();
        for (Object[] r : rows) {
            children.computeIfAbsent(Values.key(r[pid]), k -> new ArrayList<>()).add(r);
        }
        Map<Object[], BigDecimal[]> totals = new HashMap<>();
        for (Object[] r : rows) {
            total(r, meta, sumList, rowId, children, totals, 0);
        }
        for (Object[] r : rows) {
            BigDecimal[] sums = totals.get(r);
            for (int i = 0; i < sumList.size(); i++) {
                r[index(meta, sumList.get(i))] = sums[i];
            }
        }
        return build(meta, rows);
    }

    private static BigDecimal[] total(Object[] r, RowMeta meta, List<String> sumList, int rowId, Map<Object, List<Object[]>> children,
                                      Map<Object[], BigDecimal[]> totals, int depth) {
        BigDecimal[] sums = totals.get(r);
        if (sums != null) {
            return sums;
        }
        sums = new BigDecimal[sumList.size()];
        for (int i = 0; i < sums.length; i++) {
            sums[i] = Values.decimal(r[index(meta, sumList.get(i))]);
        }
        Object id = Values.key(r[rowId]);
        if (depth < 100) {
            for (Object[] child : children.getOrDefault(id, new ArrayList<>())) {
                if (child == r) {
                    continue;
                }
                BigDecimal[] c = total(child, meta, sumList, rowId, children, totals, depth + 1);
                for (int i = 0; i < sums.length; i++) {
                    sums[i] = sums[i].add(c[i]);
                }
            }
        }
        totals.put(r, sums);
        return sums;
    }

    /** Drops the rows of a tree report (after getSumDataSetByLevel) whose sum fields are all zero: nothing below them. */
    public DataSet removeNoDataTreeDs(DataSet dataSet, List<String> sumList) {
        StringBuilder condition = new StringBuilder();
        for (String field : sumList) {
            condition.append(condition.length() == 0 ? "" : " or ").append("(").append(field).append(" is not null and ")
                    .append(field).append(" <> 0)");
        }
        return condition.length() == 0 ? dataSet : dataSet.filter(condition.toString());
    }

    private static void add(RowMeta meta, Object[] total, Row row, List<String> sumFields) {
        for (String f : sumFields) {
            int i = index(meta, f);
            Object v = row.get(f);
            if (v != null) {
                total[i] = Values.decimal(total[i]).add(Values.decimal(v));
            }
        }
    }

    private void setLevel(RowMeta meta, Object[] row, int level) {
        int i = indexOrMinus(meta, sumField);
        if (i >= 0) {
            row[i] = level;
        }
    }

    protected static DataSet build(RowMeta meta, List<Object[]> rows) {
        DataSetBuilder builder = Algo.create("tmc-report").createDataSetBuilder(meta);
        for (Object[] row : rows) {
            builder.append(row);
        }
        return builder.build();
    }

    protected static int index(RowMeta meta, String name) {
        int i = indexOrMinus(meta, name);
        if (i < 0) {
            throw new IllegalArgumentException("no field '" + name + "' in " + meta);
        }
        return i;
    }

    protected static int indexOrMinus(RowMeta meta, String name) {
        String[] names = meta.getFieldNames();
        for (int i = 0; i < names.length; i++) {
            if (names[i].equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }
}
