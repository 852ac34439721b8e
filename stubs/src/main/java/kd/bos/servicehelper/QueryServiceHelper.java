// Stand-in for the platform's kd.bos.servicehelper.QueryServiceHelper: flat rows from the store, one per
// entry row when entry fields are selected, keyed by the selected names or their aliases.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Paths;
import kd.bos.host.RowExpressions;
import kd.bos.host.Store;
import kd.bos.host.Values;
import kd.bos.orm.query.QFilter;

public final class QueryServiceHelper {
    private QueryServiceHelper() {
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return query(entityName, selectFields, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return query(entityName, selectFields, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy, int top) {
        DynamicObjectType type = new DynamicObjectType(entityName);
        List<String[]> fields = fields(selectFields);
        List<DynamicObject> rows = new ArrayList<>();
        List<String> used = new ArrayList<>();
        for (String[] f : fields) {
            used.add(f[0]);
        }
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null) {
                    used.add(filter.getProperty());
                }
            }
        }
        for (DynamicObject bill : Store.all(entityName)) {
            for (Map<String, DynamicObject> context : contexts(bill, used)) {
                if (!QFilter.testAll(filters, bill, context)) {
                    continue;
                }
                DynamicObject row = new DynamicObject(type);
                for (String[] f : fields) {
                    Object v = Paths.first(bill, f[0], context);
                    row.set(f[1], v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
                }
                rows.add(row);
            }
        }
        sort(rows, orderBy);
        if (top >= 0 && rows.size() > top) {
            rows = rows.subList(0, top);
        }
        return new DynamicObjectCollection(type, null, rows);
    }

    /**
     * The rows of query(...) as a DataSet. The select list may hold expressions ("amount / 100 as amount",
     * "case when ... end kind", "0 sumlevel"): the paths they read are queried (and sorted by orderBy), then
     * the list is selected on those rows.
     */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        Set<String> paths = new LinkedHashSet<>();
        for (RowExpressions.Item item : RowExpressions.selectList(selectFields)) {
            RowExpressions.columns(item.expr, paths);
        }
        List<String> keys = new ArrayList<>();
        for (String[] f : fields(String.join(",", paths))) {
            keys.add(f[1]);
        }
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject row : query(entityName, String.join(",", paths), filters, orderBy)) {
            Object[] values = new Object[keys.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = row.values().get(keys.get(i));
            }
            rows.add(values);
        }
        return new DataSet(keys.toArray(new String[0]), rows).select(selectFields);
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        for (DynamicObject bill : Store.all(entityName)) {
            if (QFilter.testAll(filters, bill, null)) {
                return true;
            }
        }
        return false;
    }

    public static boolean exists(String entityName, Object pk) {
        return Store.exists(entityName, pk);
    }

    /** The selected fields as {path, key}: "a.b as c", "a.b c" and "a.b" (key a.b). */
    public static List<String[]> fields(String selectFields) {
        List<String[]> fields = new ArrayList<>();
        if (selectFields == null) {
            return fields;
        }
        for (String part : selectFields.split(",")) {
            String s = part.trim();
            if (s.isEmpty()) {
                continue;
            }
            String[] words = s.split("\\s+");
            if (words.length >= 3 && "as".equalsIgnoreCase(words[words.length - 2])) {
                fields.add(new String[]{words[0], words[words.length - 1]});
            } else if (words.length == 2) {
                fields.add(new String[]{words[0], words[1]});
            } else {
                fields.add(new String[]{s, s});
            }
        }
        return fields;
    }

    /** One context per row of the entry that the used paths name (the bill once when they name none). */
    private static List<Map<String, DynamicObject>> contexts(DynamicObject bill, List<String> used) {
        String entry = null;
        for (String path : used) {
            int dot = path.indexOf('.');
            if (dot > 0 && bill.values().get(path.substring(0, dot)) instanceof DynamicObjectCollection) {
                entry = path.substring(0, dot);
                break;
            }
        }
        if (entry == null) {
            return Collections.singletonList(null);
        }
        List<Map<String, DynamicObject>> contexts = new ArrayList<>();
        for (DynamicObject row : bill.getDynamicObjectCollection(entry)) {
            Map<String, DynamicObject> context = new LinkedHashMap<>();
            context.put(entry, row);
            contexts.add(context);
        }
        if (contexts.isEmpty()) {
            Map<String, DynamicObject> context = new LinkedHashMap<>();
            context.put(entry, new DynamicObject(new DynamicObjectType(entry)));
            contexts.add(context);
        }
        return contexts;
    }

    /** Sorts rows by "a asc, b desc". */
    public static void sort(List<DynamicObject> rows, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> order = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            String key = words[0];
            Comparator<DynamicObject> c = (a, b) -> Values.compare(Paths.first(a, key, null), Paths.first(b, key, null));
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                c = c.reversed();
            }
            order = order == null ? c : order.thenComparing(c);
        }
        rows.sort(order);
    }
}
