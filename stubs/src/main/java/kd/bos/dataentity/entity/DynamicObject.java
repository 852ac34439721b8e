// Stand-in for the platform's kd.bos.dataentity.entity.DynamicObject: a schemaless bill or row.
// A property exists once set or loaded; typed getters of an unset property give an empty field's value, and
// getString the default of the type the entity type (made from the stored bills) gives it: "0" for a number.
// The bill knows which properties were set since it was loaded or saved: a save of a stored bill writes only those.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.host.EntityTypes;
import kd.bos.host.Values;

public class DynamicObject extends DataEntityBase {
    private DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final DataEntityState state = new DataEntityState();
    private final Set<String> changed = new HashSet<>();

    public DynamicObject() {
        this(new DynamicObjectType());
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObject(DynamicObjectType type, Object pk) {
        this(type);
        set("id", pk);
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    /** The property values, in the order they were set. */
    public Map<String, Object> values() {
        return values;
    }

    /** The properties set since the bill was loaded or last saved. */
    public Set<String> changed() {
        return changed;
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name);
    }

    @Override
    public Object getPkValue() {
        Object id = values.get("id");
        return id == null ? 0L : id;
    }

    /**
     * An unknown name gives null here, unlike the platform, which throws for a property its entity
     * type does not declare.
     */
    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (e.getKey().equalsIgnoreCase(name)) {
                return e.getValue(); // property names ignore case, as on the platform
            }
        }
        if (name.endsWith("_id")) {
            Object ref = values.get(name.substring(0, name.length() - 3));
            if (ref instanceof DynamicObject) {
                return ((DynamicObject) ref).getPkValue();
            }
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        return null;
    }

    /** The value of the index-th property: the primary key first (as the platform's types declare it), then the
     *  others in the order they were set (a multi-base-data row: 0 its id, 1 fbasedataid). */
    public Object get(int index) {
        java.util.List<Object> ordered = new java.util.ArrayList<>();
        ordered.add(getPkValue());
        values.forEach((k, v) -> {
            if (!"id".equals(k)) {
                ordered.add(v);
            }
        });
        return index < ordered.size() ? ordered.get(index) : null;
    }

    /**
     * Any name is stored here, unlike the platform, which throws for a property the entity type
     * does not declare.
     */
    public void set(String name, Object value) {
        values.put(name, value);
        changed.add(name);
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null) {
            for (IDataEntityProperty p : EntityTypes.of(type.getName()).getProperties()) {
                if (p.getName().equalsIgnoreCase(name) && p instanceof DynamicProperty
                        && Number.class.isAssignableFrom(((DynamicProperty) p).getPropertyType())) {
                    return "0"; // an unset number field reads as the platform's does (a long field "0")
                }
            }
        }
        return v == null ? "" : Values.text(v);
    }

    public BigDecimal getBigDecimal(String name) {
        return Values.decimal(get(name));
    }

    public long getLong(String name) {
        return Values.decimal(get(name) instanceof DynamicObject ? ((DynamicObject) get(name)).getPkValue() : get(name)).longValue();
    }

    public int getInt(String name) {
        return Values.decimal(get(name)).intValue();
    }

    public boolean getBoolean(String name) {
        return Values.bool(get(name));
    }

    public Date getDate(String name) {
        return Values.date(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = values.get(name);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        if (name.indexOf('.') > 0) {
            // a path through a reference or an entry is not a property of this bill: nothing is added to it
            Object atPath = get(name);
            return atPath instanceof DynamicObjectCollection ? (DynamicObjectCollection) atPath : new DynamicObjectCollection(new DynamicObjectType(name), this);
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(name), this);
        values.put(name, rows);
        return rows;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
