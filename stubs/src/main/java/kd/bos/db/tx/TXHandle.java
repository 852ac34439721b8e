// Stand-in for the platform's kd.bos.db.tx.TXHandle: a transaction handle with no real transaction behind it.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    /** Nothing to roll back: the in-memory store keeps what was written. */
    public void markRollback() {
    }

    @Override
    public void close() {
    }
}
