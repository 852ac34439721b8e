// Stand-in for the platform's kd.bos.algo.DataSet: rows in memory under a RowMeta. Every operation returns a new
// DataSet and leaves this one as it is; expressions are evaluated by kd.bos.host.RowExpressions.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import kd.bos.host.RowExpressions;
import kd.bos.host.RowExpressions.Item;
import kd.bos.host.Values;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.DoubleValue;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.SignedExpression;
import net.sf.jsqlparser.expression.operators.arithmetic.Addition;
import net.sf.jsqlparser.expression.operators.arithmetic.Division;
import net.sf.jsqlparser.expression.operators.arithmetic.Multiplication;
import net.sf.jsqlparser.expression.operators.arithmetic.Subtraction;
import net.sf.jsqlparser.schema.Column;

public class DataSet implements Iterable<Row>, AutoCloseable {
    private final RowMeta meta;
    private final List<Object[]> rows;
    private int cursor;

    DataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    /** Stand-in only: a DataSet over plain rows (one value per name); column types come from the values. */
    public DataSet(String[] names, List<Object[]> rows) {
        this(names, new DataType[names.length], new DataType[names.length], normalized(rows));
    }

    /** Each column's type: the known one, else the type of its first value, else the fallback, else text. */
    DataSet(String[] names, DataType[] known, DataType[] fallback, List<Object[]> rows) {
        Field[] fields = new Field[names.length];
        for (int i = 0; i < names.length; i++) {
            DataType type = known[i];
            for (int r = 0; type == null && r < rows.size(); r++) {
                type = DataType.of(rows.get(r)[i]);
            }
            type = type != null ? type : fallback[i] != null ? fallback[i] : DataType.StringType;
            fields[i] = new Field(names[i], type);
        }
        this.meta = new RowMeta(fields);
        this.rows = rows;
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    public DataSet copy() {
        return new DataSet(meta, new ArrayList<>(rows));
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    /** Select lists: each text holds one or more items ("a", "b.c as d", "case when ... end e"). */
    public DataSet select(String... items) {
        List<Item> list = items(items);
        String[] names = new String[list.size()];
        DataType[] known = new DataType[list.size()];
        DataType[] fallback = new DataType[list.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = list.get(i).name;
            known[i] = known(list.get(i).expr, meta);
            fallback[i] = fallback(list.get(i).expr);
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : rows) {
            RowExpressions.Scope scope = scope(meta, row, null, null, null);
            Object[] values = new Object[names.length];
            for (int i = 0; i < names.length; i++) {
                values[i] = DataType.normalize(RowExpressions.eval(list.get(i).expr, scope));
            }
            out.add(values);
        }
        return new DataSet(names, known, fallback, out);
    }

    public DataSet filter(String expression) {
        return filter(expression, null);
    }

    /** Keeps the rows where the condition holds; names that are not fields are read from the parameters. */
    public DataSet filter(String expression, Map<String, Object> params) {
        Expression condition = RowExpressions.parse(expression);
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : rows) {
            if (RowExpressions.test(condition, scope(meta, row, null, null, params))) {
                out.add(row);
            }
        }
        return new DataSet(meta, out);
    }

    public DataSet where(String expression) {
        return filter(expression, null);
    }

    public DataSet addField(String expression, String name) {
        return addFields(new String[]{expression}, new String[]{name});
    }

    public DataSet addFields(String[] expressions, String[] names) {
        Expression[] exprs = new Expression[expressions.length];
        for (int i = 0; i < exprs.length; i++) {
            exprs[i] = RowExpressions.parse(expressions[i]);
        }
        return withColumns(names, exprs);
    }

    public DataSet addNullField(String... names) {
        return withColumns(names, new Expression[names.length]);
    }

    /** Replaces the field's values with the expression computed on each row. */
    public DataSet updateField(String name, String expression) {
        int index = meta.index(name);
        Expression expr = RowExpressions.parse(expression);
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : rows) {
            Object[] values = row.clone();
            values[index] = DataType.normalize(RowExpressions.eval(expr, scope(meta, row, null, null, null)));
            out.add(values);
        }
        String[] names = meta.getFieldNames();
        DataType[] known = types(meta);
        DataType[] fallback = types(meta);
        known[index] = null;
        return new DataSet(names, known, fallback, out);
    }

    public DataSet removeFields(String... names) {
        Set<Integer> removed = new LinkedHashSet<>();
        for (String name : names) {
            removed.add(meta.index(name));
        }
        List<Integer> keep = new ArrayList<>();
        for (int i = 0; i < meta.getFieldCount(); i++) {
            if (!removed.contains(i)) {
                keep.add(i);
            }
        }
        Field[] fields = new Field[keep.size()];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = meta.field(keep.get(i));
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : rows) {
            Object[] values = new Object[fields.length];
            for (int i = 0; i < fields.length; i++) {
                values[i] = row[keep.get(i)];
            }
            out.add(values);
        }
        return new DataSet(new RowMeta(fields), out);
    }

    /** Sorts by "name [asc|desc]" items; a text may hold several, separated by commas. Nulls come first. */
    public DataSet orderBy(String... items) {
        Comparator<Object[]> order = null;
        for (String text : items) {
            for (String part : text.split(",")) {
                String[] words = part.trim().split("\\s+");
                if (words[0].isEmpty()) {
                    continue;
                }
                final int index = meta.index(words[0]);
                Comparator<Object[]> c = (a, b) -> Values.compare(a[index], b[index]);
                if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                    c = c.reversed();
                }
                order = order == null ? c : order.thenComparing(c);
            }
        }
        List<Object[]> out = new ArrayList<>(rows);
        if (order != null) {
            out.sort(order);
        }
        return new DataSet(meta, out);
    }

    public DataSet distinct() {
        Set<List<Object>> seen = new LinkedHashSet<>();
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : rows) {
            if (seen.add(key(row, null))) {
                out.add(row);
            }
        }
        return new DataSet(meta, out);
    }

    /** The rows of this and the others, by column position; the columns are this one's. */
    public DataSet union(DataSet... others) {
        List<Object[]> out = new ArrayList<>(rows);
        for (DataSet other : others) {
            if (other.meta.getFieldCount() != meta.getFieldCount()) {
                throw new IllegalArgumentException("union of " + meta + " and " + other.meta + ": field counts differ");
            }
            out.addAll(other.rows);
        }
        DataType[] known = types(meta);
        for (int i = 0; i < known.length; i++) {
            boolean valued = false;
            for (Object[] row : rows) {
                valued |= row[i] != null;
            }
            known[i] = valued ? known[i] : null;
        }
        return new DataSet(meta.getFieldNames(), known, types(meta), out);
    }

    public GroupbyDataSet groupBy(String... fields) {
        return new GroupbyDataSet(this, fields);
    }

    public JoinDataSet join(DataSet right) {
        return new JoinDataSet(this, right, JoinType.INNER);
    }

    public JoinDataSet join(DataSet right, JoinType type) {
        return new JoinDataSet(this, right, type);
    }

    public JoinDataSet leftJoin(DataSet right) {
        return new JoinDataSet(this, right, JoinType.LEFT);
    }

    @Override
    public Iterator<Row> iterator() {
        // This iterates over a copy of the rows, so it can be called any number of times; the
        // platform's DataSet is used up by a single pass.
        final Iterator<Object[]> it = new ArrayList<>(rows).iterator();
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public Row next() {
                return new Row(meta, it.next());
            }
        };
    }

    public boolean hasNext() {
        return cursor < rows.size();
    }

    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new Row(meta, rows.get(cursor++));
    }

    /**
     * Does nothing here, whereas closing the platform's DataSet releases the resources behind it.
     */
    @Override
    public void close() {
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(meta.toString());
        for (Object[] row : rows) {
            text.append('\n').append(Arrays.toString(row));
        }
        return text.toString();
    }

    List<Object[]> rows() {
        return Collections.unmodifiableList(rows);
    }

    private DataSet withColumns(String[] names, Expression[] exprs) {
        int width = meta.getFieldCount();
        String[] allNames = Arrays.copyOf(meta.getFieldNames(), width + names.length);
        DataType[] known = Arrays.copyOf(types(meta), width + names.length);
        DataType[] fallback = Arrays.copyOf(types(meta), width + names.length);
        for (int i = 0; i < names.length; i++) {
            if (meta.indexOf(names[i]) >= 0) {
                throw new IllegalArgumentException("field '" + names[i] + "' already in " + meta);
            }
            allNames[width + i] = names[i].trim();
            known[width + i] = exprs[i] == null ? DataType.StringType : known(exprs[i], meta);
            fallback[width + i] = exprs[i] == null ? null : fallback(exprs[i]);
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : rows) {
            Object[] values = Arrays.copyOf(row, width + names.length);
            RowExpressions.Scope scope = scope(meta, row, null, null, null);
            for (int i = 0; i < names.length; i++) {
                values[width + i] = exprs[i] == null ? null : DataType.normalize(RowExpressions.eval(exprs[i], scope));
            }
            out.add(values);
        }
        return new DataSet(allNames, known, fallback, out);
    }

    static List<Item> items(String... texts) {
        List<Item> list = new ArrayList<>();
        for (String text : texts) {
            list.addAll(RowExpressions.selectList(text));
        }
        return list;
    }

    /** Names are read from the first row, then the second (for joins), then the parameters. */
    static RowExpressions.Scope scope(final RowMeta m1, final Object[] r1, final RowMeta m2, final Object[] r2,
                                      final Map<String, Object> params) {
        return name -> {
            int i = m1.indexOf(name);
            if (i >= 0) {
                return r1[i];
            }
            if (m2 != null && (i = m2.indexOf(name)) >= 0) {
                return r2[i];
            }
            if (params != null && params.containsKey(name)) {
                return params.get(name);
            }
            throw new IllegalArgumentException("no field '" + name + "' in " + m1 + (m2 == null ? "" : " or " + m2));
        };
    }

    /** The type a plain field reference keeps; null for computed values. */
    static DataType known(Expression e, RowMeta... metas) {
        if (e instanceof Column) {
            String name = RowExpressions.name((Column) e);
            for (RowMeta m : metas) {
                if (m != null && m.indexOf(name) >= 0) {
                    return m.field(m.indexOf(name)).getDataType();
                }
            }
        }
        return null;
    }

    /** The type a computed column takes when it holds no value to tell. */
    static DataType fallback(Expression e) {
        if (e instanceof Addition || e instanceof Subtraction || e instanceof Multiplication || e instanceof Division
                || e instanceof DoubleValue || e instanceof SignedExpression) {
            return DataType.BigDecimalType;
        }
        return e instanceof LongValue ? DataType.LongType : null;
    }

    static DataType[] types(RowMeta m) {
        DataType[] types = new DataType[m.getFieldCount()];
        for (int i = 0; i < types.length; i++) {
            types[i] = m.field(i).getDataType();
        }
        return types;
    }

    /** The values (or those at the indexes) as keys that match the way the database compares them. */
    static List<Object> key(Object[] row, int[] indexes) {
        List<Object> key = new ArrayList<>();
        int n = indexes == null ? row.length : indexes.length;
        for (int i = 0; i < n; i++) {
            Object v = Values.key(row[indexes == null ? i : indexes[i]]);
            key.add(v instanceof java.math.BigDecimal ? ((java.math.BigDecimal) v).stripTrailingZeros() : v);
        }
        return key;
    }

    private static List<Object[]> normalized(List<Object[]> rows) {
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : rows) {
            Object[] values = new Object[row.length];
            for (int i = 0; i < row.length; i++) {
                values[i] = DataType.normalize(row[i]);
            }
            out.add(values);
        }
        return out;
    }
}
