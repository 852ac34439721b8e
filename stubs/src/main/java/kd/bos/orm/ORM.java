// Stand-in for the platform's kd.bos.orm.ORM: flat queries on the in-memory store (as QueryServiceHelper.query)
// and a DataSet turned into plain DynamicObjects, one per row, keyed by the field names.
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ORM {
    private ORM() {
    }

    public static ORM create() {
        return new ORM();
    }

    public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return QueryServiceHelper.query(entityName, selectFields, filters, orderBy);
    }

    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet dataSet) {
        DynamicObjectType type = new DynamicObjectType();
        Field[] fields = dataSet.getRowMeta().getFields();
        for (Field field : fields) {
            type.registerProperty(field.getName(), Object.class, null, false);
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
        for (Row row : dataSet) {
            DynamicObject obj = new DynamicObject(type);
            for (int i = 0; i < fields.length; i++) {
                obj.set(fields[i].getName(), row.get(i));
            }
            rows.add(obj);
        }
        return rows;
    }
}
