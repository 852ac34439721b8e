// Stand-in for the platform's kd.bos.servicehelper.operation.SaveServiceHelper: writes bills to the store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

/**
 * Writes each bill to the in-memory store and returns the primary keys in the same order. The
 * DynamicObjectType and OperateOption arguments go unused.
 */
public final class SaveServiceHelper {
    private SaveServiceHelper() {
    }

    public static Object[] save(DynamicObject[] bills) {
        Object[] ids = new Object[bills.length];
        for (int i = 0; i < bills.length; i++) {
            Store.save(bills[i]);
            ids[i] = bills[i].getPkValue();
        }
        return ids;
    }

    public static Object[] save(kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type, DynamicObject[] bills) {
        return save(bills);
    }

    public static Object[] save(DynamicObject[] bills, OperateOption option) {
        return save(bills);
    }

    public static void update(DynamicObject[] bills) {
        save(bills);
    }

    public static void update(DynamicObject bill) {
        save(new DynamicObject[]{bill});
    }
}
