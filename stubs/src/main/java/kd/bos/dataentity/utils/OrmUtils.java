// Stand-in for the platform's kd.bos.dataentity.utils.OrmUtils: copies a bill with its entries.
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;

public class OrmUtils {

    /**
     * A deep copy of the bill as the given type; references are shared by id. With clearPrimaryKeyValue
     * the copy and its entry rows have no ids, so saving it stores a new bill.
     */
    public static Object clone(DataEntityBase dataEntity, DynamicObjectType type, boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        DynamicObject copy = Store.copy((DynamicObject) dataEntity);
        copy.getDataEntityType().setName(type.getName());
        copy.getDataEntityState().setFromDatabase(false);
        if (clearPrimaryKeyValue) {
            clearIds(copy);
        }
        return copy;
    }

    private static void clearIds(DynamicObject obj) {
        obj.set("id", 0L);
        for (Object v : obj.values().values()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    clearIds(row);
                }
            }
        }
    }
}
