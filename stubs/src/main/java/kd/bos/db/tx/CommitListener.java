// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.db.tx;

/** Told when the transaction it was added to has ended, by commit or by rollback. */
public interface CommitListener {
    void onEnded(boolean rollbacked);
}
