// Stand-in for the platform's kd.bos.servicehelper.MetadataServiceHelper: an entity's type, its properties
// being those its bills in the store hold (see kd.bos.host.EntityTypes).
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import kd.bos.host.EntityTypes;

public final class MetadataServiceHelper {
    private MetadataServiceHelper() {
    }

    public static MainEntityType getDataEntityType(String entityName) {
        return EntityTypes.of(entityName);
    }
}
