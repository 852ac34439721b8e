// Stand-in for the platform's kd.bos.servicehelper.operation.DeleteServiceHelper: removes bills from the store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class DeleteServiceHelper {
    private DeleteServiceHelper() {
    }

    public static int delete(String entityName, QFilter[] filters) {
        int count = 0;
        for (kd.bos.dataentity.entity.DynamicObject bill : BusinessDataServiceHelper.load(entityName, "id", filters)) {
            count += Store.delete(entityName, bill.getPkValue()) ? 1 : 0;
        }
        return count;
    }

    public static void delete(DynamicObjectType type, Object[] pks) {
        for (Object pk : pks) {
            Store.delete(type.getName(), pk);
        }
    }
}
