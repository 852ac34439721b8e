// Part of the host stand-in (kd.bos): a form's data model (kd.bos.entity.datamodel.IDataModel) over one bill.
// A field's type comes from the form's metadata (KIND.ID.fields, see Forms): setValue converts to it (an id of a
// base data field loads that bill from the store) and tells the form's plug-ins when the value changed; an unset
// field reads as an empty field of its type.
package kd.bos.host;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.mvc.form.FormView;

public final class FormModel implements IDataModel {
    private final FormView view;
    private final Map<String, String> types;
    private DynamicObject data;
    private boolean dataChanged;

    public FormModel(FormView view, Map<String, String> types, DynamicObject data) {
        this.view = view;
        this.types = types;
        bind(data);
    }

    /** Takes a bill as the form's data, its typed fields converted. */
    public void bind(DynamicObject bill) {
        this.data = bill;
        for (Map.Entry<String, String> field : types.entrySet()) {
            if (bill.containsProperty(field.getKey())) {
                bill.set(field.getKey(), convert(field.getValue(), bill.get(field.getKey())));
            }
        }
        dataChanged = false;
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
    public IDataEntityProperty getProperty(String name) {
        return types.containsKey(name) || data.containsProperty(name) ? new DynamicProperty(name, Object.class, null) : null;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return EntityTypes.of(data.getDataEntityType().getName());
    }

    @Override
    public Object getValue(String name) {
        return data.containsProperty(name) || name.contains(".") ? data.get(name) : empty(types.get(name));
    }

    @Override
    public void setValue(String name, Object value) {
        Object newValue = convert(types.get(name), value);
        Object oldValue = getValue(name);
        data.set(name, newValue);
        dataChanged = true;
        if (!Values.same(oldValue, newValue)) {
            view.firePropertyChanged(name, oldValue, newValue);
        }
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.dataChanged = changed;
    }

    public boolean isDataChanged() {
        return dataChanged;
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
