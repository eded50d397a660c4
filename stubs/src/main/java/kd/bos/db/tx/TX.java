// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * Transactions on the one database, one connection per transaction, kept per thread. required()
 * joins the transaction open on this thread or begins one; requiresNew() always begins one on its
 * own connection, and the outer one goes on when it closes.
 */
public final class TX {
    private static final ThreadLocal<Deque<TXHandle>> HANDLES = ThreadLocal.withInitial(ArrayDeque::new);

    private TX() {
    }

    public static TXHandle required() {
        return required(null);
    }

    public static TXHandle required(String name) {
        TXHandle outer = HANDLES.get().peek();
        if (outer == null) {
            return push(new TXHandle(begin(), true));
        }
        return push(new TXHandle(outer.transaction, false));
    }

    public static TXHandle requiresNew() {
        return requiresNew(null);
    }

    public static TXHandle requiresNew(String name) {
        return push(new TXHandle(begin(), true));
    }

    /** The listener is told when the transaction open on this thread ends; with none open, at once. */
    public static void addCommitListener(CommitListener listener) {
        TXHandle current = HANDLES.get().peek();
        if (current == null) {
            listener.onEnded(false);
        } else {
            current.transaction.listeners.add(listener);
        }
    }

    /** Host side: the connection of the transaction open on this thread, or null when none is; DB runs its statements on it. */
    public static Connection currentConnection() {
        TXHandle current = HANDLES.get().peek();
        return current == null ? null : current.transaction.connection;
    }

    static void end(TXHandle handle) {
        HANDLES.get().removeFirstOccurrence(handle);
        if (!handle.begun) {
            return;
        }
        Transaction transaction = handle.transaction;
        boolean rollbacked = transaction.rollbackOnly;
        try (Connection connection = transaction.connection) {
            if (rollbacked) {
                connection.rollback();
            } else {
                try {
                    connection.commit();
                } catch (SQLException e) {
                    rollbacked = true;
                    connection.rollback();
                    throw e;
                }
            }
        } catch (SQLException e) {
            throw new KDException(e, BosErrorCode.sQL, e.getMessage());
        } finally {
            for (CommitListener listener : transaction.listeners) {
                listener.onEnded(rollbacked);
            }
        }
    }

    private static Transaction begin() {
        Connection connection = DB.openConnection();
        try {
            connection.setAutoCommit(false);
        } catch (SQLException e) {
            throw new KDException(e, BosErrorCode.sQL, e.getMessage());
        }
        return new Transaction(connection);
    }

    private static TXHandle push(TXHandle handle) {
        HANDLES.get().push(handle);
        return handle;
    }

    static final class Transaction {
        final Connection connection;
        final List<CommitListener> listeners = new ArrayList<>();
        boolean rollbackOnly;

        Transaction(Connection connection) {
            this.connection = connection;
        }
    }
}
