// Stand-in for the platform's kd.bos.algo.JoinDataSet: joins two DataSets on pairs of key fields (all must be
// equal, nulls never match), keeps each left row without a match for a LEFT join, and selects the columns:
// select(both) reads each name from the left then the right side, select(left, right) reads each side's own.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.host.RowExpressions;
import kd.bos.host.RowExpressions.Item;

public class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private final JoinType type;
    private final List<String[]> on = new ArrayList<>();
    private String[] both;
    private String[] leftItems;
    private String[] rightItems;

    JoinDataSet(DataSet left, DataSet right, JoinType type) {
        this.left = left;
        this.right = right;
        this.type = type;
    }

    public JoinDataSet on(String leftField, String rightField) {
        on.add(new String[]{leftField, rightField});
        return this;
    }

    public JoinDataSet select(String[] fields) {
        this.both = fields;
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftItems = leftFields;
        this.rightItems = rightFields;
        return this;
    }

    public DataSet finish() {
        RowMeta lm = left.getRowMeta();
        RowMeta rm = right.getRowMeta();
        int[] lk = new int[on.size()];
        int[] rk = new int[on.size()];
        for (int i = 0; i < lk.length; i++) {
            lk[i] = lm.index(on.get(i)[0]);
            rk[i] = rm.index(on.get(i)[1]);
        }
        Map<List<Object>, List<Object[]>> index = new HashMap<>();
        for (Object[] row : right.rows()) {
            List<Object> key = DataSet.key(row, rk);
            if (!key.contains(null)) {
                index.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
            }
        }
        List<Item> l;
        List<Item> r;
        if (both != null) {
            l = DataSet.items(both);
            r = Collections.emptyList();
        } else if (leftItems != null || rightItems != null) {
            l = DataSet.items(leftItems == null ? new String[0] : leftItems);
            r = DataSet.items(rightItems == null ? new String[0] : rightItems);
        } else {
            l = DataSet.items(lm.getFieldNames());
            r = DataSet.items(rm.getFieldNames());
        }
        int width = l.size() + r.size();
        String[] names = new String[width];
        DataType[] known = new DataType[width];
        DataType[] fallback = new DataType[width];
        for (int i = 0; i < width; i++) {
            Item item = i < l.size() ? l.get(i) : r.get(i - l.size());
            names[i] = item.name;
            known[i] = both != null ? DataSet.known(item.expr, lm, rm) : DataSet.known(item.expr, i < l.size() ? lm : rm);
            fallback[i] = DataSet.fallback(item.expr);
        }
        Object[] noMatch = new Object[rm.getFieldCount()];
        List<Object[]> out = new ArrayList<>();
        for (Object[] lr : left.rows()) {
            List<Object> key = DataSet.key(lr, lk);
            List<Object[]> matches = key.contains(null) ? null : index.get(key);
            if (matches == null || matches.isEmpty()) {
                if (type == JoinType.LEFT) {
                    out.add(row(lr, noMatch, l, r, lm, rm));
                }
                continue;
            }
            for (Object[] rr : matches) {
                out.add(row(lr, rr, l, r, lm, rm));
            }
        }
        return new DataSet(names, known, fallback, out);
    }

    private Object[] row(Object[] lr, Object[] rr, List<Item> l, List<Item> r, RowMeta lm, RowMeta rm) {
        Object[] values = new Object[l.size() + r.size()];
        RowExpressions.Scope ls = both != null ? DataSet.scope(lm, lr, rm, rr, null) : DataSet.scope(lm, lr, null, null, null);
        RowExpressions.Scope rs = DataSet.scope(rm, rr, null, null, null);
        for (int i = 0; i < l.size(); i++) {
            values[i] = DataType.normalize(RowExpressions.eval(l.get(i).expr, ls));
        }
        for (int i = 0; i < r.size(); i++) {
            values[l.size() + i] = DataType.normalize(RowExpressions.eval(r.get(i).expr, rs));
        }
        return values;
    }
}
