// Stand-in for the platform's kd.bos.entity.ExtendedDataEntity: a bill as a validator sees it.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {
    private final DynamicObject dataEntity;
    private final int dataEntityIndex;
    /** Values the platform keeps beside the bill (a conversion's "ConvertSource", "SourceRowsGroupKey"). */
    private final java.util.Map<String, Object> values = new java.util.HashMap<>();

    public ExtendedDataEntity(DynamicObject dataEntity, int dataEntityIndex) {
        this.dataEntity = dataEntity;
        this.dataEntityIndex = dataEntityIndex;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public int getDataEntityIndex() {
        return dataEntityIndex;
    }

    public Object getBillPkId() {
        return dataEntity.getPkValue();
    }

    public String getBillNo() {
        return dataEntity.getString("billno");
    }

    public Object getValue(String name) {
        return values.containsKey(name) ? values.get(name) : dataEntity.get(name);
    }

    public void setValue(String name, Object value) {
        values.put(name, value);
    }
}
