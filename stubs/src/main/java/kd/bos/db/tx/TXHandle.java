// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.db.tx;

/**
 * One scope opened by TX. Closing the scope that began a transaction commits it, or rolls it back
 * when this or any scope that joined it called markRollback.
 */
public class TXHandle implements AutoCloseable {
    final TX.Transaction transaction;
    final boolean begun;
    private boolean closed;

    TXHandle(TX.Transaction transaction, boolean begun) {
        this.transaction = transaction;
        this.begun = begun;
    }

    public void markRollback() {
        transaction.rollbackOnly = true;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        TX.end(this);
    }
}
