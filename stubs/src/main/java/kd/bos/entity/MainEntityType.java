// Stand-in for the platform's kd.bos.entity.MainEntityType: an entity's type by name; its application is the
// name's prefix (cdm_payablebill belongs to cdm, cas_paybill to cas).
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    public MainEntityType(String name) {
        super(name);
    }

    public String getAppId() {
        int underscore = getName().indexOf('_');
        return underscore > 0 ? getName().substring(0, underscore) : getName();
    }
}
