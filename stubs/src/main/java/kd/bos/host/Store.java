// Part of the host stand-in (kd.bos): the in-memory database. Bills are kept per entity and id; loads
// return copies whose references are resolved by entity and id, so what one bill saves is seen through
// every reference to it. A save of a stored bill writes only the properties set since it was loaded, as the
// platform writes only the fields that changed. An entity listed as view.NAME in the metadata reads the entities it names.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public final class Store {
    private static final Map<String, Map<Object, DynamicObject>> TABLES = new LinkedHashMap<>();
    private static long sequence = 100000L;

    private Store() {
    }

    public static synchronized void clear() {
        TABLES.clear();
        sequence = 100000L;
    }

    /** A copy of the whole store, for rolling back a failed operation or for showing what changed. */
    public static synchronized Map<String, Map<Object, DynamicObject>> snapshot() {
        Map<String, Map<Object, DynamicObject>> copy = new LinkedHashMap<>();
        for (Map.Entry<String, Map<Object, DynamicObject>> table : TABLES.entrySet()) {
            Map<Object, DynamicObject> rows = new LinkedHashMap<>();
            table.getValue().forEach((id, bill) -> rows.put(id, copy(bill)));
            copy.put(table.getKey(), rows);
        }
        return copy;
    }

    public static synchronized void restore(Map<String, Map<Object, DynamicObject>> snapshot) {
        TABLES.clear();
        TABLES.putAll(snapshot(snapshot));
    }

    private static Map<String, Map<Object, DynamicObject>> snapshot(Map<String, Map<Object, DynamicObject>> tables) {
        Map<String, Map<Object, DynamicObject>> copy = new LinkedHashMap<>();
        tables.forEach((name, rows) -> {
            Map<Object, DynamicObject> c = new LinkedHashMap<>();
            rows.forEach((id, bill) -> c.put(id, copy(bill)));
            copy.put(name, c);
        });
        return copy;
    }

    public static synchronized long nextId() {
        return ++sequence;
    }

    /** The entities whose rows an entity name reads: itself, or those of its view. */
    private static List<String> sources(String entity) {
        List<String> view = Meta.list("view." + entity);
        if (view.isEmpty()) {
            List<String> one = new ArrayList<>();
            one.add(entity);
            return one;
        }
        return view;
    }

    private static Map<Object, DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(entity, e -> new LinkedHashMap<>());
    }

    /** Where a bill of this entity name and id is kept: the view's entity that holds it, or the entity itself. */
    private static String home(String entity, Object id) {
        for (String source : sources(entity)) {
            if (TABLES.containsKey(source) && TABLES.get(source).containsKey(Values.key(id))) {
                return source;
            }
        }
        return sources(entity).get(0);
    }

    /** Saves a copy of the bill; new ids are given to the bill and its entry rows. A new bill is written whole. */
    public static synchronized void save(DynamicObject bill) {
        giveIds(bill);
        Object id = Values.key(bill.getPkValue());
        String entity = bill.getDataEntityType().getName();
        String home = home(entity, id);
        DynamicObject old = table(home).get(id);
        DynamicObject copy = copy(bill);
        referIds(home, copy);
        if (old != null && !home.equals(entity)) {
            copy.getDataEntityType().setName(home);
        }
        if (old != null) {
            // a stored bill writes only the properties set since it was loaded (and its entries); the rest stay as stored
            boolean loaded = bill.getDataEntityState().getFromDatabase();
            for (Map.Entry<String, Object> e : old.values().entrySet()) {
                if (!copy.containsProperty(e.getKey()) || loaded && !bill.changed().contains(e.getKey())
                        && !(e.getValue() instanceof DynamicObjectCollection)) {
                    copy.set(e.getKey(), e.getValue());
                }
            }
        }
        table(home).put(id, copy);
        bill.getDataEntityState().setFromDatabase(true);
        bill.changed().clear();
    }

    /** A reference set by its id alone (bill.set("org", orgId)) is stored as the reference, where the entity's
     *  other stored bills hold a reference under that property, else where the metadata names the field's entity
     *  (basedata.ENTITY.FIELD=ENTITY). */
    private static void referIds(String entity, DynamicObject bill) {
        for (Map.Entry<String, Object> e : bill.values().entrySet()) {
            if (!(e.getValue() instanceof Long) || (Long) e.getValue() == 0L) {
                continue;
            }
            String refEntity = Meta.get("basedata." + entity + "." + e.getKey());
            for (DynamicObject other : table(entity).values()) {
                if (other.values().get(e.getKey()) instanceof DynamicObject) {
                    refEntity = ((DynamicObject) other.values().get(e.getKey())).getDataEntityType().getName();
                    break;
                }
            }
            if (refEntity != null) {
                e.setValue(new DynamicObject(new DynamicObjectType(refEntity), e.getValue()));
            }
        }
    }

    /** Gives new ids to the bill and its entry rows where they have none. */
    public static synchronized void giveIds(DynamicObject obj) {
        Object id = obj.values().get("id");
        if (id == null || Values.decimal(id).signum() == 0) {
            obj.set("id", nextId());
        } else {
            sequence = Math.max(sequence, Values.decimal(id).longValue());
        }
        for (Object v : obj.values().values()) {
            if (v instanceof DynamicObjectCollection) {
                int seq = 1;
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    giveIds(row);
                    if (!row.containsProperty("seq")) {
                        row.set("seq", seq);
                    }
                    seq++;
                }
            }
        }
    }

    public static synchronized boolean delete(String entity, Object id) {
        return table(home(entity, id)).remove(Values.key(id)) != null;
    }

    public static synchronized boolean exists(String entity, Object id) {
        return TABLES.containsKey(home(entity, id)) && table(home(entity, id)).containsKey(Values.key(id));
    }

    /** A copy of the stored bill, references resolved, or null. */
    public static synchronized DynamicObject load(String entity, Object id) {
        DynamicObject stored = table(home(entity, id)).get(Values.key(id));
        if (stored == null) {
            return null;
        }
        DynamicObject copy = resolve(copy(stored), 3);
        copy.getDataEntityType().setName(entity);
        copy.getDataEntityState().setFromDatabase(true);
        return copy;
    }

    /** Copies of all the bills an entity name reads, in the order they were stored. */
    public static synchronized List<DynamicObject> all(String entity) {
        List<DynamicObject> rows = new ArrayList<>();
        for (String source : sources(entity)) {
            for (Object id : new ArrayList<>(table(source).keySet())) {
                rows.add(load(entity, id));
            }
        }
        return rows;
    }

    /** The stored bill itself, for the raw SQL of DB: changes to it are changes to the store. */
    public static synchronized List<DynamicObject> rows(String entity) {
        List<DynamicObject> rows = new ArrayList<>();
        for (String source : sources(entity)) {
            rows.addAll(table(source).values());
        }
        return rows;
    }

    /** A deep copy: entry rows and references are copied, other values shared (they are immutable). */
    public static DynamicObject copy(DynamicObject obj) {
        DynamicObject copy = new DynamicObject(new DynamicObjectType(obj.getDataEntityType().getName()));
        for (Map.Entry<String, Object> e : obj.values().entrySet()) {
            copy.values().put(e.getKey(), copyValue(e.getValue(), copy));
        }
        copy.getDataEntityState().setFromDatabase(obj.getDataEntityState().getFromDatabase());
        return copy;
    }

    private static Object copyValue(Object v, DynamicObject parent) {
        if (v instanceof DynamicObject) {
            return copy((DynamicObject) v);
        }
        if (v instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) v;
            DynamicObjectCollection copy = new DynamicObjectCollection(rows.getDynamicObjectType(), parent);
            for (DynamicObject row : rows) {
                copy.add(copy(row));
            }
            return copy;
        }
        if (v instanceof Date) {
            return new Date(((Date) v).getTime());
        }
        return v;
    }

    /** Replaces each reference of a new bill by the stored bill it names, as a form's base data fields hold them. */
    public static synchronized DynamicObject resolve(DynamicObject bill) {
        return resolve(bill, 3);
    }

    /** Replaces each reference by the stored bill it names, to the given depth. */
    private static DynamicObject resolve(DynamicObject obj, int depth) {
        if (depth <= 0) {
            return obj;
        }
        for (Map.Entry<String, Object> e : obj.values().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) v;
                DynamicObject stored = TABLES.containsKey(home(ref.getDataEntityType().getName(), ref.getPkValue()))
                        ? table(home(ref.getDataEntityType().getName(), ref.getPkValue())).get(Values.key(ref.getPkValue())) : null;
                if (stored != null) {
                    DynamicObject copy = resolve(copy(stored), depth - 1);
                    copy.getDataEntityType().setName(ref.getDataEntityType().getName());
                    e.setValue(copy);
                }
            } else if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    resolve(row, depth);
                }
            }
        }
        return obj;
    }
}
