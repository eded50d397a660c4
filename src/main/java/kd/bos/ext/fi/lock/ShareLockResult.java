/*
 * Outcome of a lock request that also frees the lock when closed, so it fits try-with-resources.
 */
package kd.bos.ext.fi.lock;

/**
 * 共享锁申请结果：是否拿到锁及锁的键；close 释放拿到的锁（可重复调用）。
 */
public class ShareLockResult implements AutoCloseable {

    private final String key;
    private final boolean locked;
    private final Runnable release;
    private boolean closed;

    /**
     * @param release frees the lock; run once, on the first close of a lock that was got
     */
    public ShareLockResult(String key, boolean locked, Runnable release) {
        this.key = key;
        this.locked = locked;
        this.release = release;
    }

    public boolean isLocked() {
        return locked;
    }

    public String getKey() {
        return key;
    }

    @Override
    public void close() throws Exception {
        // A refused result never runs release, so its release may be null.
        if (locked && !closed) {
            // Marking closed before running release means a second close does nothing, even if
            // release threw.
            closed = true;
            release.run();
        }
    }
}
