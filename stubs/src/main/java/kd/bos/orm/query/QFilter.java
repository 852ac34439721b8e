// Stand-in for the platform's kd.bos.orm.query.QFilter: a condition on a dotted property path, joined to
// others with and/or in the order they were added, evaluated on the in-memory store.
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Paths;
import kd.bos.host.Values;

/**
 * Filters here are evaluated in memory, by test and testAll, against objects already loaded,
 * whereas the platform's QFilter becomes the where clause of an SQL query that its database runs.
 */
public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private String property;
    private final String cp;
    private Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, QCP.is_null, null);
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("AND", filter));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("OR", filter));
        }
        return this;
    }

    public QFilter copy() {
        QFilter copy = new QFilter(property, cp, value);
        for (QFilterNest nest : nests) {
            copy.nests.add(new QFilterNest(nest.op, nest.filter.copy()));
        }
        return copy;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public List<QFilterNest> getNests(boolean includeChildren) {
        return nests;
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    public void __setProperty(String property) {
        this.property = property;
    }

    public void __setValue(Object value) {
        this.value = value;
    }

    /** The filter as text (its Java serialization in Base64), read back by fromSerializedString. */
    public String toSerializedString() {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try (java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(bytes)) {
            out.writeObject(this);
        } catch (java.io.IOException e) {
            throw new IllegalArgumentException("the filter cannot be serialized: " + this, e);
        }
        return java.util.Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    public static QFilter fromSerializedString(String text) {
        return (QFilter) kd.bos.dataentity.serialization.SerializationUtils.deSerializeFromBase64(text);
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder("(" + property + " " + cp + " " + (value instanceof Object[] ? java.util.Arrays.asList((Object[]) value) : value) + ")");
        for (QFilterNest nest : nests) {
            s.append(' ').append(nest.op).append(' ').append(nest.filter.nests.isEmpty() ? nest.filter.toString() : "(" + nest.filter + ")");
        }
        return s.toString();
    }

    /** Whether the bill (with the entry rows fixed in the context, if any) meets the filter. */
    public boolean test(DynamicObject obj, Map<String, DynamicObject> context) {
        boolean result = testSelf(obj, context);
        for (QFilterNest nest : nests) {
            result = "AND".equals(nest.op) ? result && nest.filter.test(obj, context) : result || nest.filter.test(obj, context);
        }
        return result;
    }

    public static boolean testAll(QFilter[] filters, DynamicObject obj, Map<String, DynamicObject> context) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(obj, context)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean testSelf(DynamicObject obj, Map<String, DynamicObject> context) {
        if ("1".equals(property) || "0".equals(property)) {
            return Values.same(property, value);
        }
        if (property.length() > 1 && property.startsWith("'") && property.endsWith("'")) {
            return Values.same(property.substring(1, property.length() - 1), value);
        }
        for (Object v : Paths.values(obj, property, context)) {
            if (testValue(v)) {
                return true;
            }
        }
        return false;
    }

    private boolean testValue(Object v) {
        switch (cp) {
            case "=":
                return Values.same(v, value);
            case "!=":
            case "<>":
                return !Values.same(v, value);
            case ">":
                return v != null && Values.compare(v, value) > 0;
            case ">=":
                return v != null && Values.compare(v, value) >= 0;
            case "<":
                return v != null && Values.compare(v, value) < 0;
            case "<=":
                return v != null && Values.compare(v, value) <= 0;
            case "in":
                return Values.in(v, value);
            case "not in":
                return !Values.in(v, value);
            case "is null":
                return v == null || "".equals(v.toString().trim()) || (v instanceof DynamicObject && Values.decimal(v).signum() == 0);
            case "is not null":
                return !(v == null || "".equals(v.toString().trim()) || (v instanceof DynamicObject && Values.decimal(v).signum() == 0));
            case "like":
                return v != null && Values.text(v).matches(like(Values.text(value)));
            case "not like":
                return v == null || !Values.text(v).matches(like(Values.text(value)));
            default:
                throw new IllegalArgumentException("compare operator not known: " + cp);
        }
    }

    private static String like(String pattern) {
        StringBuilder regex = new StringBuilder("(?s)");
        for (char c : pattern.toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : java.util.regex.Pattern.quote(String.valueOf(c)));
        }
        return regex.toString();
    }

    public static class QFilterNest implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String op;
        private final QFilter filter;

        QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public QFilter getFilter() {
            return filter;
        }
    }
}
