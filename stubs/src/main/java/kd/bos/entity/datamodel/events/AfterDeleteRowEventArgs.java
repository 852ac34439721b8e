// Stand-in for the platform's kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs: rows deleted from an entry.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

public class AfterDeleteRowEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String entryKey;
    private final int[] rowIndexs;

    public AfterDeleteRowEventArgs(Object source, String entryKey, int[] rowIndexs) {
        super(source);
        this.entryKey = entryKey;
        this.rowIndexs = rowIndexs;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public int[] getRowIndexs() {
        return rowIndexs;
    }

    /** The entry's property (its name is the entry's key). */
    public kd.bos.dataentity.metadata.IDataEntityProperty getEntryProp() {
        return new kd.bos.dataentity.metadata.dynamicobject.DynamicProperty(entryKey, Object.class, null);
    }
}
