// Part of the host stand-in (kd.bos): the data model of a report form (its filter panel). The form's fields and
// their kinds are metadata: report.FORMID.fields=NAME:KIND,... where KIND is a base data entity (bd_currency), a
// multi-select base data entity (bos_org[]), int (a whole number field) or a control kind (text, itemclass,
// daterange, field, reportlist, iframe). Base data values set by id are loaded from the store; a multi-select value becomes rows holding each
// item under fbasedataid. Setting a value that changes fires propertyChanged on the form's plug-ins.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class ReportFormModel implements IDataModel {
    private static final List<String> CONTROL_KINDS = java.util.Arrays.asList("text", "itemclass", "daterange", "field",
            "reportlist", "iframe", "combo", "date", "bool", "int");
    private final MainEntityType type;
    private final DynamicObject data;
    private final Map<String, String> kinds = new LinkedHashMap<>();
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();

    public ReportFormModel(String formId) {
        this.type = new MainEntityType(formId);
        this.data = new DynamicObject(type);
        for (String item : Meta.list("report." + formId + ".fields")) {
            String[] parts = item.split(":", 2);
            kinds.put(parts[0].trim(), parts.length > 1 ? parts[1].trim() : "field");
        }
    }

    /** The plug-ins told of changed values. */
    public List<AbstractFormPlugin> plugins() {
        return plugins;
    }

    /** The filter fields the metadata declares (not the controls without a value: list, embedded page, date range). */
    public List<String> fieldNames() {
        List<String> names = new ArrayList<>();
        for (Map.Entry<String, String> kind : kinds.entrySet()) {
            if (!java.util.Arrays.asList("reportlist", "iframe", "daterange").contains(kind.getValue())) {
                names.add(kind.getKey());
            }
        }
        return names;
    }

    /** The kind the metadata gives the field or control (null when it gives none). */
    public String kind(String name) {
        return kinds.get(name);
    }

    /** The base data entity of a (multi-select) base data field, null for other fields. */
    public String basedataEntity(String name) {
        String kind = kinds.get(name);
        if (kind == null || CONTROL_KINDS.contains(kind)) {
            return null;
        }
        return kind.endsWith("[]") ? kind.substring(0, kind.length() - 2) : kind;
    }

    public boolean isMulti(String name) {
        String kind = kinds.get(name);
        return kind != null && kind.endsWith("[]");
    }

    @Override
    public Object getValue(String name) {
        if (isMulti(name) && !(data.get(name) instanceof MulBasedataDynamicObjectCollection)) {
            MulBasedataDynamicObjectCollection empty = new MulBasedataDynamicObjectCollection(new DynamicObjectType(name), data);
            data.set(name, empty);
            return empty;
        }
        return data.get(name);
    }

    @Override
    public void setValue(String name, Object value) {
        Object old = data.get(name);
        Object now = convert(name, value);
        data.set(name, now);
        if (!same(old, now)) {
            PropertyChangedArgs args = new PropertyChangedArgs(getProperty(name), new ChangeData[]{new ChangeData(0, data, old, now)});
            for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
                plugin.propertyChanged(args);
            }
        }
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public IDataEntityProperty getProperty(String name) {
        return kinds.containsKey(name) || data.containsProperty(name) ? type.getProperty(name) : null;
    }

    /** The value as the field holds it. */
    private Object convert(String name, Object value) {
        if ("int".equals(kinds.get(name)) && value instanceof Number) {
            return ((Number) value).intValue();
        }
        String entity = basedataEntity(name);
        if (entity == null) {
            return value;
        }
        if (!isMulti(name)) {
            return item(entity, value);
        }
        MulBasedataDynamicObjectCollection rows = new MulBasedataDynamicObjectCollection(new DynamicObjectType(name), data);
        Collection<?> items = value instanceof Object[] ? java.util.Arrays.asList((Object[]) value)
                : value instanceof Collection ? (Collection<?>) value : value == null || "".equals(value) ? new ArrayList<>()
                : java.util.Collections.singletonList(value);
        for (Object v : items) {
            if (v instanceof DynamicObject && ((DynamicObject) v).containsProperty("fbasedataid")) {
                v = ((DynamicObject) v).get("fbasedataid");
            }
            DynamicObject item = item(entity, v);
            if (item != null) {
                rows.addItem(item);
            }
        }
        return rows;
    }

    /** A base data item: the stored one for an id (or a reference), null for nothing. */
    private static DynamicObject item(String entity, Object v) {
        if (v == null || "".equals(v) || (v instanceof Number && ((Number) v).longValue() == 0L)) {
            return null;
        }
        Object id = Values.key(v);
        DynamicObject stored = Store.load(entity, id);
        if (stored != null) {
            return stored;
        }
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof Collection || b instanceof Collection) {
            return ids(a).equals(ids(b));
        }
        if (a == null || b == null) {
            return a == b;
        }
        return Values.same(a, b) && Values.text(a).equals(Values.text(b)) || a instanceof DynamicObject && Values.same(a, b);
    }

    private static List<Object> ids(Object v) {
        List<Object> ids = new ArrayList<>();
        if (v instanceof Collection) {
            for (Object o : (Collection<?>) v) {
                Object item = o instanceof DynamicObject && ((DynamicObject) o).containsProperty("fbasedataid") ? ((DynamicObject) o).get("fbasedataid") : o;
                ids.add(Values.key(item));
            }
        }
        return ids;
    }
}
