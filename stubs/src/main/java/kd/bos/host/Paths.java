// Part of the host stand-in (kd.bos): reads a dotted property path (entrys.draftbill.id) on a bill, through
// references (resolved from the store when the copy at hand lacks the property) and entry rows.
package kd.bos.host;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public final class Paths {
    private Paths() {
    }

    /** All values the path reaches; entry rows fan out. Rows fixed in the context stand for their entry. */
    public static List<Object> values(DynamicObject obj, String path, Map<String, DynamicObject> context) {
        List<Object> out = new ArrayList<>();
        collect(obj, path.trim(), context, out, 0);
        return out;
    }

    public static Object first(DynamicObject obj, String path, Map<String, DynamicObject> context) {
        List<Object> all = values(obj, path, context);
        return all.isEmpty() ? null : all.get(0);
    }

    private static void collect(DynamicObject obj, String path, Map<String, DynamicObject> context, List<Object> out, int depth) {
        if (obj == null || depth > 6) {
            out.add(null);
            return;
        }
        if (obj.containsProperty(path)) {
            out.add(obj.values().get(path));
            return;
        }
        int dot = path.indexOf('.');
        String head = named(obj, dot < 0 ? path : path.substring(0, dot));
        String rest = dot < 0 ? null : path.substring(dot + 1);
        if (context != null && depth == 0 && context.containsKey(head)) {
            if (rest == null) {
                out.add(context.get(head).getPkValue());
            } else {
                collect(context.get(head), rest, null, out, depth + 1);
            }
            return;
        }
        Object v;
        if (obj.containsProperty(head)) {
            v = obj.values().get(head);
        } else if ("id".equals(head)) {
            v = obj.getPkValue();
        } else if (head.endsWith("_id")) {
            v = obj.get(head);
        } else if (obj.containsProperty("id") && Store.exists(obj.getDataEntityType().getName(), obj.getPkValue())) {
            DynamicObject stored = Store.load(obj.getDataEntityType().getName(), obj.getPkValue());
            v = stored.containsProperty(head) ? stored.values().get(head) : inEntries(stored, head);
        } else {
            v = inEntries(obj, head);
        }
        if (rest == null) {
            if (v instanceof List && !(v instanceof DynamicObjectCollection)) {
                out.addAll((List<?>) v);
            } else {
                out.add(v);
            }
            return;
        }
        if (v instanceof DynamicObjectCollection || v instanceof List) {
            for (Object row : (List<?>) v) {
                collect((DynamicObject) row, rest, null, out, depth + 1);
            }
            if (((List<?>) v).isEmpty()) {
                out.add(null);
            }
        } else if (v instanceof DynamicObject) {
            collect((DynamicObject) v, rest, null, out, depth + 1);
        } else if (v != null && "id".equals(rest)) {
            out.add(v);
        } else {
            out.add(null);
        }
    }

    /** The bill's own spelling of a property name: the platform's property names ignore case. */
    private static String named(DynamicObject obj, String name) {
        if (!obj.containsProperty(name)) {
            for (String key : obj.values().keySet()) {
                if (key.equalsIgnoreCase(name)) {
                    return key;
                }
            }
        }
        return name;
    }

    /** A property that the bill lacks but its entry rows hold: the values of all rows. */
    private static Object inEntries(DynamicObject obj, String name) {
        for (Object v : obj.values().values()) {
            if (v instanceof DynamicObjectCollection && !((DynamicObjectCollection) v).isEmpty()
                    && ((DynamicObjectCollection) v).get(0).containsProperty(name)) {
                List<Object> all = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    all.add(row.values().get(name));
                }
                return all;
            }
        }
        return null;
    }
}
