// Stand-in for the platform's kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection: the value of a
// multi-select base data field, one row per chosen item, the item under "fbasedataid" (its id under "fbasedataid_id").
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {
    private static final long serialVersionUID = 1L;

    public MulBasedataDynamicObjectCollection() {
        super();
    }

    public MulBasedataDynamicObjectCollection(DynamicObjectType type, Object parent) {
        super(type, parent);
    }

    /** Adds a row holding the item. */
    public DynamicObject addItem(DynamicObject item) {
        DynamicObject row = new DynamicObject(new DynamicObjectType("fbasedataid"));
        row.set("fbasedataid", item);
        row.set("fbasedataid_id", item == null ? null : item.getPkValue());
        add(row);
        return row;
    }
}
