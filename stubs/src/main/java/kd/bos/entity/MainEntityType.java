// Stand-in for the platform's kd.bos.entity.MainEntityType: an entity's type by name.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    public MainEntityType(String name) {
        super(name);
    }

    public String getAppId() {
        return "cdm";
    }
}
