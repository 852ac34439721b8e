// Stand-in for the platform's kd.bos.algo.GroupbyDataSet: groups a DataSet's rows by key fields (in the order the
// groups first appear) and adds one column per aggregate; finish() makes the DataSet. Nulls are left out of
// sum/max/min; a sum of integers stays whole, any decimal makes it a BigDecimal; count counts the group's rows.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.host.RowExpressions;
import kd.bos.host.Values;
import net.sf.jsqlparser.expression.Expression;

public class GroupbyDataSet {
    private final DataSet source;
    private final List<String> keys = new ArrayList<>();
    private final List<Aggregate> aggregates = new ArrayList<>();

    private static final class Aggregate {
        final String kind;
        final Expression value;
        final Expression project;
        final String name;

        Aggregate(String kind, String value, String project, String name) {
            this.kind = kind;
            this.value = value == null ? null : RowExpressions.parse(value);
            this.project = project == null ? null : RowExpressions.parse(project);
            this.name = name.trim();
        }
    }

    GroupbyDataSet(DataSet source, String[] fields) {
        this.source = source;
        if (fields != null) {
            for (String field : fields) {
                if (field != null && !field.trim().isEmpty()) {
                    keys.add(field.trim());
                }
            }
        }
    }

    public GroupbyDataSet sum(String field) {
        return sum(field, field);
    }

    public GroupbyDataSet sum(String expression, String alias) {
        aggregates.add(new Aggregate("sum", expression, null, alias));
        return this;
    }

    public GroupbyDataSet count() {
        return count("count");
    }

    public GroupbyDataSet count(String alias) {
        aggregates.add(new Aggregate("count", null, null, alias));
        return this;
    }

    public GroupbyDataSet max(String field) {
        return max(field, field);
    }

    public GroupbyDataSet max(String field, String alias) {
        aggregates.add(new Aggregate("max", field, null, alias));
        return this;
    }

    public GroupbyDataSet min(String field) {
        return min(field, field);
    }

    public GroupbyDataSet min(String field, String alias) {
        aggregates.add(new Aggregate("min", field, null, alias));
        return this;
    }

    /** The projected field's value on the group's row with the largest field value. */
    public GroupbyDataSet maxP(String field, String projectField, String alias) {
        aggregates.add(new Aggregate("max", field, projectField, alias));
        return this;
    }

    /** The projected field's value on the group's row with the smallest field value. */
    public GroupbyDataSet minP(String field, String projectField, String alias) {
        aggregates.add(new Aggregate("min", field, projectField, alias));
        return this;
    }

    public DataSet finish() {
        RowMeta meta = source.getRowMeta();
        int[] keyIndexes = new int[keys.size()];
        for (int i = 0; i < keyIndexes.length; i++) {
            keyIndexes[i] = meta.index(keys.get(i));
        }
        Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
        for (Object[] row : source.rows()) {
            groups.computeIfAbsent(DataSet.key(row, keyIndexes), k -> new ArrayList<>()).add(row);
        }
        int width = keyIndexes.length + aggregates.size();
        String[] names = new String[width];
        DataType[] known = new DataType[width];
        DataType[] fallback = new DataType[width];
        for (int i = 0; i < keyIndexes.length; i++) {
            names[i] = meta.field(keyIndexes[i]).getName();
            known[i] = meta.field(keyIndexes[i]).getDataType();
        }
        for (int a = 0; a < aggregates.size(); a++) {
            Aggregate agg = aggregates.get(a);
            int i = keyIndexes.length + a;
            names[i] = agg.name;
            known[i] = "count".equals(agg.kind) ? DataType.LongType : null;
            Expression typed = agg.project != null ? agg.project : agg.value;
            fallback[i] = "sum".equals(agg.kind) ? DataType.BigDecimalType : DataSet.known(typed, meta);
        }
        List<Object[]> out = new ArrayList<>();
        for (List<Object[]> group : groups.values()) {
            Object[] values = new Object[width];
            for (int i = 0; i < keyIndexes.length; i++) {
                values[i] = group.get(0)[keyIndexes[i]];
            }
            for (int a = 0; a < aggregates.size(); a++) {
                values[keyIndexes.length + a] = aggregate(aggregates.get(a), meta, group);
            }
            out.add(values);
        }
        return new DataSet(names, known, fallback, out);
    }

    private static Object aggregate(Aggregate agg, RowMeta meta, List<Object[]> group) {
        if ("count".equals(agg.kind)) {
            return (long) group.size();
        }
        Object result = null;
        Object best = null;
        boolean whole = true;
        BigDecimal total = BigDecimal.ZERO;
        for (Object[] row : group) {
            RowExpressions.Scope scope = DataSet.scope(meta, row, null, null, null);
            Object v = DataType.normalize(RowExpressions.eval(agg.value, scope));
            if (v == null) {
                continue;
            }
            if ("sum".equals(agg.kind)) {
                whole &= v instanceof Long || v instanceof Integer;
                total = total.add(Values.decimal(v));
                result = whole ? (Object) total.longValue() : total;
                continue;
            }
            int c = best == null ? 0 : Values.compare(v, best);
            if (best == null || ("max".equals(agg.kind) ? c > 0 : c < 0)) {
                best = v;
                result = agg.project == null ? v : DataType.normalize(RowExpressions.eval(agg.project, scope));
            }
        }
        return result;
    }
}
