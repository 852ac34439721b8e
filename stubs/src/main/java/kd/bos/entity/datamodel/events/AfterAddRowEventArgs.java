// Stand-in for the platform's kd.bos.entity.datamodel.events.AfterAddRowEventArgs: rows added to an entry.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

public class AfterAddRowEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String entryKey;

    /**
     * This stub drops rowIndexes, so the added rows can't be read back, unlike the platform's
     * class, which hands them on.
     */
    public AfterAddRowEventArgs(Object source, String entryKey, int[] rowIndexes) {
        super(source);
        this.entryKey = entryKey;
    }

    public String getEntryKey() {
        return entryKey;
    }
}
