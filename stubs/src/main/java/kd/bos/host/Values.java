// Part of the host stand-in (kd.bos): the value conversions the platform's typed getters and filters make.
package kd.bos.host;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public final class Values {
    private Values() {
    }

    public static String text(Object v) {
        if (v == null) {
            return "";
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        return v.toString();
    }

    public static BigDecimal decimal(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null) {
            return BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof Date) {
            return BigDecimal.valueOf(((Date) v).getTime());
        }
        String s = v.toString().trim();
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }

    public static boolean bool(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public static Date date(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + s, e);
        }
    }

    /** The key a store, a filter or a map uses for an id or a value: numbers as Long, references by id. */
    public static Object key(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Number && new BigDecimal(v.toString()).stripTrailingZeros().scale() <= 0) {
            return ((Number) v).longValue();
        }
        if (v instanceof String && ((String) v).matches("-?\\d{1,18}")) {
            return Long.valueOf((String) v);
        }
        return v;
    }

    /** Equality as the database sees it: numbers by value, references by id, booleans as 1/0, dates by time. */
    public static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject) {
            a = ((DynamicObject) a).getPkValue();
        }
        if (b instanceof DynamicObject) {
            b = ((DynamicObject) b).getPkValue();
        }
        if (a == null || b == null) {
            return a == b || "".equals(a) || "".equals(b);
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return bool(a) == bool(b);
        }
        Integer c = compareOrNull(a, b);
        return c != null ? c == 0 : a.toString().equals(b.toString());
    }

    public static int compare(Object a, Object b) {
        Integer c = compareOrNull(a, b);
        if (c != null) {
            return c;
        }
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        return text(a).compareTo(text(b));
    }

    private static Integer compareOrNull(Object a, Object b) {
        if (a == null || b == null) {
            return null;
        }
        if (a instanceof Date || b instanceof Date) {
            return date(a).compareTo(date(b));
        }
        if (a instanceof Number || b instanceof Number) {
            try {
                return decimal(a).compareTo(decimal(b));
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    public static boolean in(Object v, Object set) {
        if (set instanceof Collection) {
            for (Object o : (Collection<?>) set) {
                if (same(v, o)) {
                    return true;
                }
            }
            return false;
        }
        if (set instanceof Object[]) {
            for (Object o : (Object[]) set) {
                if (same(v, o)) {
                    return true;
                }
            }
            return false;
        }
        if (set != null && set.getClass().isArray()) {
            for (int i = 0; i < java.lang.reflect.Array.getLength(set); i++) {
                if (same(v, java.lang.reflect.Array.get(set, i))) {
                    return true;
                }
            }
            return false;
        }
        return same(v, set);
    }
}
