// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.dlock;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** A lock by key, shared by every thread of the process; closing the lock that holds a key frees it. */
public class DLock implements AutoCloseable {
    private static final Set<String> HELD = ConcurrentHashMap.newKeySet();

    private final String key;
    private boolean holding;

    private DLock(String key) {
        this.key = key;
    }

    public static DLock create(String key) {
        return new DLock(key);
    }

    public DLock fastMode() {
        return this;
    }

    /** Takes the key at once when it is free; false, without waiting, when any lock holds it. */
    public synchronized boolean tryLock() {
        if (!holding) {
            holding = HELD.add(key);
        }
        return holding;
    }

    @Override
    public synchronized void close() {
        if (holding) {
            HELD.remove(key);
            holding = false;
        }
    }
}
