// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.db.splittingread;

/**
 * A scope in which reads may go to a read replica. There is one database here, so the scope
 * changes nothing.
 */
public class RWContext implements AutoCloseable {
    @Override
    public void close() {
    }

    /** What DB.rw() returns. */
    public static class Factory {
        public RWContext create(String name) {
            return new RWContext();
        }
    }
}
