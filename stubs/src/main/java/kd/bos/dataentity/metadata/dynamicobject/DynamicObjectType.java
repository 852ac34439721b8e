// Stand-in for the platform's kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType:
// an entity's name and the properties registered on it (objects are schemaless, see DynamicObject).
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType {
    private String name;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType() {
        this("");
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAlias() {
        return "t_" + name;
    }

    public DynamicProperty registerProperty(String name, Class<?> propertyType, Object defaultValue, boolean isReadonly) {
        // The stub drops isReadonly; the platform keeps it.
        DynamicProperty property = new DynamicProperty(name, propertyType, defaultValue);
        properties.put(name, property);
        return property;
    }

    public DynamicProperty getProperty(String name) {
        // Unknown names get a new Object property here; the platform returns null.
        return properties.computeIfAbsent(name, n -> new DynamicProperty(n, Object.class, null));
    }

    public DataEntityPropertyCollection getProperties() {
        DataEntityPropertyCollection all = new DataEntityPropertyCollection();
        all.addAll(properties.values());
        return all;
    }
}
