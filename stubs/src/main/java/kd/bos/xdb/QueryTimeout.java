// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.xdb;

/**
 * A time limit for the statements that DB runs on this thread until the timeout is closed.
 * Closing brings back the limit that was in force before.
 */
public class QueryTimeout implements AutoCloseable {
    private static final ThreadLocal<Integer> SECONDS = new ThreadLocal<>();

    private final Integer previous;
    private boolean closed;

    /** Host side: sets the limit of this thread, in seconds (0 for none); DB.timeout makes these. */
    public QueryTimeout(int seconds) {
        this.previous = SECONDS.get();
        SECONDS.set(seconds);
    }

    /** Host side: the limit in force on this thread, in seconds; 0 when there is none. */
    public static int currentSeconds() {
        Integer seconds = SECONDS.get();
        return seconds == null ? 0 : seconds;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        if (previous == null) {
            SECONDS.remove();
        } else {
            SECONDS.set(previous);
        }
    }
}
