// Part of the host stand-in (kd.bos): a form's data model (kd.bos.entity.datamodel.IDataModel) over one bill.
// A field's type comes from the form's metadata (KIND.ID.fields, see Forms): setValue converts to it (an id of a
// base data field loads that bill from the store) and tells the form's plug-ins when the value changed; an unset
// field reads as an empty field of its type. A field typed @FIELD is a base data field of the entity the bill's
// FIELD names (none while FIELD is empty).
// Entries: KIND.ID.entries=ENTRY[:N],... names the form's entries (N: the empty rows a new bill starts with) and
// KIND.ID.entry.ENTRY=NAME:TYPE,... their typed fields. A field of an entry set or read without a row index is the
// one of the entry's current row (the last row added, clicked or selected; -1 when the entry has none).
package kd.bos.host;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.mvc.form.FormView;

public final class FormModel extends AbstractFormDataModel implements kd.bos.entity.datamodel.IBillModel {
    private final FormView view;
    private final Map<String, String> types;
    private DynamicObject data;
    private boolean dataChanged;
    /** Each entry's typed fields, and the row the user is on in it. */
    private final Map<String, Map<String, String>> entries = new LinkedHashMap<>();
    private final Map<String, Integer> currentRows = new LinkedHashMap<>();
    private boolean initializing;

    public FormModel(FormView view, Map<String, String> types, DynamicObject data) {
        this.view = view;
        this.types = types;
        String prefix = view.getKind() + "." + view.getId();
        for (String entry : Meta.list(prefix + ".entries")) {
            String name = entry.contains(":") ? entry.substring(0, entry.indexOf(':')).trim() : entry;
            Map<String, String> fields = new LinkedHashMap<>();
            for (String item : Meta.list(prefix + ".entry." + name)) {
                int colon = item.indexOf(':');
                if (colon > 0) {
                    fields.put(item.substring(0, colon).trim(), item.substring(colon + 1).trim());
                }
            }
            entries.put(name, fields);
            if (!data.containsProperty("id") && entry.contains(":")) {
                // a new bill starts with the entry's empty rows
                int rows = Integer.parseInt(entry.substring(entry.indexOf(':') + 1).trim());
                for (int i = 0; i < rows; i++) {
                    data.getDynamicObjectCollection(name).addNew();
                }
            }
        }
        bind(data);
    }

    /** Takes a bill as the form's data, its typed fields converted. */
    public void bind(DynamicObject bill) {
        this.data = bill;
        for (Map.Entry<String, String> field : types.entrySet()) {
            if (bill.containsProperty(field.getKey())) {
                bill.set(field.getKey(), convert(entityOf(field.getValue()), bill.get(field.getKey())));
            }
        }
        currentRows.clear();
        for (Map.Entry<String, Map<String, String>> entry : entries.entrySet()) {
            // an entry the bill does not hold yet reads as empty (it is added when a plug-in asks for it)
            DynamicObjectCollection rows = bill.containsProperty(entry.getKey()) ? bill.getDynamicObjectCollection(entry.getKey())
                    : new DynamicObjectCollection();
            for (DynamicObject row : rows) {
                for (Map.Entry<String, String> field : entry.getValue().entrySet()) {
                    if (row.containsProperty(field.getKey())) {
                        row.set(field.getKey(), convert(field.getValue(), row.get(field.getKey())));
                    }
                }
            }
            currentRows.put(entry.getKey(), rows.isEmpty() ? -1 : 0);
        }
        dataChanged = false;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        // includeEntry is ignored and the whole bill, entries included, comes back either way; on
        // the platform the flag decides whether entry rows are loaded.
        return data;
    }

    /** The form's own spelling of a field name: the platform's field names ignore case. */
    private String named(String name) {
        if (types.containsKey(name) || entries.containsKey(name) || data.containsProperty(name) || entryOf(name) != null) {
            return name;
        }
        for (String key : types.keySet()) {
            if (key.equalsIgnoreCase(name)) {
                return key;
            }
        }
        for (Map<String, String> fields : entries.values()) {
            for (String key : fields.keySet()) {
                if (key.equalsIgnoreCase(name)) {
                    return key;
                }
            }
        }
        return name;
    }

    @Override
    public IDataEntityProperty getProperty(String name) {
        // Gives an untyped Object property, and null for fields of an entry; the platform's model
        // returns the field's own property from the entity metadata, entry fields included.
        return types.containsKey(name) || data.containsProperty(name) ? new DynamicProperty(name, Object.class, null) : null;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return EntityTypes.of(data.getDataEntityType().getName());
    }

    @Override
    public Object getValue(String name) {
        name = named(name);
        if (entries.containsKey(name)) {
            return getEntryEntity(name);
        }
        String entry = entryOf(name);
        if (entry != null && !data.containsProperty(name)) {
            return getValue(name, getEntryCurrentRowIndex(entry));
        }
        return data.containsProperty(name) || name.contains(".") ? data.get(name) : empty(types.get(name));
    }

    @Override
    public void setValue(String name, Object value) {
        name = named(name);
        String entry = entryOf(name);
        if (entry != null) {
            int row = getEntryCurrentRowIndex(entry);
            if (row >= 0) {
                setValue(name, value, row);
            }
            return;
        }
        Object newValue = convert(entityOf(types.get(name)), value);
        Object oldValue = getValue(name);
        data.set(name, newValue);
        dataChanged = true;
        if (!Values.same(oldValue, newValue) && !initializing) {
            view.firePropertyChanged(name, oldValue, newValue);
        }
    }

    /** A field's type; for @FIELD the entity the bill's FIELD names now (null while it names none). */
    public String entityOf(String type) {
        String named = type != null && type.startsWith("@") ? Values.text(getValue(type.substring(1))) : type;
        return "".equals(named) ? null : named;
    }

    /** The entry a field belongs to (null: a field of the bill's head). */
    private String entryOf(String name) {
        for (Map.Entry<String, Map<String, String>> entry : entries.entrySet()) {
            if (entry.getValue().containsKey(name)) {
                return entry.getKey();
            }
        }
        return null;
    }

    private String entryOrFail(String name) {
        String entry = entryOf(name);
        if (entry == null) {
            throw new IllegalArgumentException("not a field of an entry of " + view.getId() + ": " + name);
        }
        return entry;
    }

    @Override
    public Object getValue(String name, int rowIndex) {
        name = named(name);
        String entry = entryOrFail(name);
        DynamicObjectCollection rows = getEntryEntity(entry);
        if (rowIndex < 0 || rowIndex >= rows.size()) {
            return empty(entries.get(entry).get(name));
        }
        DynamicObject row = rows.get(rowIndex);
        return row.containsProperty(name) ? row.get(name) : empty(entries.get(entry).get(name));
    }

    @Override
    public void setValue(String name, Object value, int rowIndex) {
        name = named(name);
        String entry = entryOrFail(name);
        DynamicObjectCollection rows = getEntryEntity(entry);
        if (rowIndex < 0 || rowIndex >= rows.size()) {
            throw new IndexOutOfBoundsException("row " + rowIndex + " of " + entry + " (" + rows.size() + " rows)");
        }
        Object newValue = convert(entries.get(entry).get(name), value);
        Object oldValue = getValue(name, rowIndex);
        rows.get(rowIndex).set(name, newValue);
        dataChanged = true;
        if (!Values.same(oldValue, newValue) && !initializing) {
            view.firePropertyChanged(name, rowIndex, rows.get(rowIndex), oldValue, newValue);
        }
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return data.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return rowIndex < 0 || rowIndex >= rows.size() ? null : rows.get(rowIndex);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        Integer row = currentRows.get(entryKey);
        int size = getEntryRowCount(entryKey);
        return row == null ? (size > 0 ? 0 : -1) : Math.min(row, size - 1);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
        currentRows.put(entryKey, rowIndex);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.addNew();
        int row = rows.size() - 1;
        currentRows.put(entryKey, row);
        dataChanged = true;
        view.fireAfterAddRow(entryKey, new int[]{row});
        return row;
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rowIndexes) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] sorted = rowIndexes.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < rows.size()) {
                rows.remove(sorted[i]);
            }
        }
        currentRows.put(entryKey, rows.isEmpty() ? -1 : Math.min(Math.max(getEntryCurrentRowIndex(entryKey), 0), rows.size() - 1));
        dataChanged = true;
        view.fireAfterDeleteRow(entryKey, rowIndexes);
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.put(entryKey, -1);
        dataChanged = true;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter values) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        Map<String, String> fields = entries.containsKey(entryKey) ? entries.get(entryKey) : new LinkedHashMap<>();
        int[] added = new int[values.getCount()];
        for (int i = 0; i < added.length; i++) {
            DynamicObject row = rows.addNew();
            for (String field : values.getFields()) {
                row.set(field, convert(fields.get(field), values.getValue(field, i)));
            }
            added[i] = rows.size() - 1;
        }
        if (added.length > 0) {
            currentRows.put(entryKey, added[added.length - 1]);
            dataChanged = true;
            view.fireAfterAddRow(entryKey, added);
        }
        return added;
    }

    @Override
    public void forceClearNoDataRow() {
        for (String entry : entries.keySet()) {
            DynamicObjectCollection rows = getEntryEntity(entry);
            List<DynamicObject> empty = new java.util.ArrayList<>();
            for (DynamicObject row : rows) {
                boolean hasData = false;
                for (Map.Entry<String, Object> v : row.values().entrySet()) {
                    if (!"id".equals(v.getKey()) && !"seq".equals(v.getKey()) && !Values.same(v.getValue(), empty(entries.get(entry).get(v.getKey())))
                            && v.getValue() != null && !"".equals(v.getValue())) {
                        hasData = true;
                    }
                }
                if (!hasData) {
                    empty.add(row);
                }
            }
            rows.removeAll(empty);
            currentRows.put(entry, rows.isEmpty() ? -1 : rows.size() - 1);
        }
    }

    @Override
    public void beginInit() {
        initializing = true;
    }

    @Override
    public void endInit() {
        initializing = false;
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.dataChanged = changed;
    }

    private static Object empty(String type) {
        if (type == null) {
            return null;
        }
        switch (type) {
            case "int":
                return 0;
            case "long":
                return 0L;
            case "decimal":
                return BigDecimal.ZERO;
            case "text":
            case "combo":
                return "";
            case "bool":
                return false;
            default:
                return null;
        }
    }

    /** A value as a field of the type holds it; a base data field (its type an entity) holds the stored bill. */
    private static Object convert(String type, Object v) {
        if (type == null) {
            return v;
        }
        switch (type) {
            case "int":
                return Values.decimal(v).intValue();
            case "long":
                return Values.decimal(v).longValue();
            case "decimal":
                return Values.decimal(v);
            case "text":
            case "combo":
                return v == null ? "" : Values.text(v);
            case "localetext":
                return v == null || v instanceof OrmLocaleValue ? v : new OrmLocaleValue(v.toString());
            case "date":
                return Values.date(v);
            case "bool":
                return Values.bool(v);
            default:
                if (v instanceof DynamicObject || v == null) {
                    return v;
                }
                Object id = Values.key(v);
                if ("".equals(id) || Values.decimal(id).signum() == 0) {
                    return null;
                }
                return Store.load(type, id);
        }
    }
}
