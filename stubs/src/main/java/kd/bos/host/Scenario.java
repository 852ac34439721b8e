// Part of the host stand-in (kd.bos): turns a scenario's JSON into bills and bills back into text.
// A JSON object is a bill or an entry row; {"_entity": "bos_org", "id": 1} is a reference, resolved from
// the store by entity and id; an array is an entry; a whole number is a Long, a number with a point a
// BigDecimal, a text "yyyy-MM-dd" or "yyyy-MM-dd HH:mm:ss" a Date, "today", "today+N" or "today-N" the day it runs
// (N days later or earlier).
package kd.bos.host;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public final class Scenario {
    private Scenario() {
    }

    public static DynamicObject bill(String entity, JSONObject json) {
        DynamicObject bill = new DynamicObject(new DynamicObjectType(json.containsKey("_entity") ? json.getString("_entity") : entity));
        for (Map.Entry<String, Object> e : json.entrySet()) {
            if (!"_entity".equals(e.getKey())) {
                bill.set(e.getKey(), value(e.getKey(), e.getValue(), bill));
            }
        }
        return bill;
    }

    private static Object value(String name, Object v, DynamicObject parent) {
        if (v instanceof JSONObject) {
            return bill(name, (JSONObject) v);
        }
        if (v instanceof JSONArray) {
            DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(name), parent);
            for (Object row : (JSONArray) v) {
                rows.add(row instanceof JSONObject ? bill(name, (JSONObject) row) : refOrValue(name, row));
            }
            return rows;
        }
        if (v instanceof Integer || v instanceof Long || v instanceof java.math.BigInteger) {
            return ((Number) v).longValue();
        }
        if (v instanceof BigDecimal) {
            return v;
        }
        if (v instanceof String && ((String) v).matches("today([+-]\\d+)?")) {
            java.util.Calendar day = java.util.Calendar.getInstance();
            day.setTime(Values.date(new SimpleDateFormat("yyyy-MM-dd").format(new Date())));
            day.add(java.util.Calendar.DAY_OF_MONTH, ((String) v).length() > 5 ? Integer.parseInt(((String) v).substring(5).replace("+", "")) : 0);
            return day.getTime();
        }
        if (v instanceof String && ((String) v).matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?")) {
            return Values.date(v);
        }
        return v;
    }

    private static DynamicObject refOrValue(String name, Object v) {
        DynamicObject row = new DynamicObject(new DynamicObjectType(name));
        row.set("fbasedataid", v);
        return row;
    }

    /** A bill as one line of text: its properties, references by entity and id, entries in brackets. */
    public static String text(DynamicObject bill) {
        StringBuilder s = new StringBuilder("{");
        for (Map.Entry<String, Object> e : bill.values().entrySet()) {
            s.append(s.length() == 1 ? "" : ", ").append(e.getKey()).append('=').append(text(e.getValue()));
        }
        return s.append('}').toString();
    }

    public static String text(Object v) {
        if (v instanceof DynamicObjectCollection) {
            StringBuilder s = new StringBuilder("[");
            for (DynamicObject row : (DynamicObjectCollection) v) {
                s.append(s.length() == 1 ? "" : ", ").append(text(row));
            }
            return s.append(']').toString();
        }
        if (v instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) v;
            return ref.getDataEntityType().getName() + ":" + ref.getPkValue();
        }
        if (v instanceof Date) {
            String full = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
            return full.endsWith(" 00:00:00") ? full.substring(0, 10) : full;
        }
        return Values.text(v);
    }
}
