// Stand-in for the platform's kd.bos.db.tx.TXHandle: a transaction on the in-memory store. The handle that begins a
// transaction (see TX) takes a snapshot of the store and puts it back on close when it, or a handle that joined it, was
// marked for rollback; a handle outside any transaction (TX.notSupported) keeps what was written.
package kd.bos.db.tx;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class TXHandle implements AutoCloseable {
    /** The handle that began the transaction open now, null when none is. */
    private static TXHandle open;
    private final TXHandle suspended = open;
    private final TXHandle outermost;
    private final Map<String, Map<Object, DynamicObject>> snapshot;
    private boolean rollback;

    /** join: take part in the open transaction if there is one; begin: else begin a new one (neither: none). */
    TXHandle(boolean join, boolean begin) {
        outermost = join && open != null ? open : begin ? this : null;
        snapshot = outermost == this ? Store.snapshot() : null;
        open = outermost;
    }

    public void markRollback() {
        if (outermost != null) {
            outermost.rollback = true;
        }
    }

    @Override
    public void close() {
        open = suspended;
        if (outermost == this && rollback) {
            Store.restore(snapshot);
        }
    }
}
