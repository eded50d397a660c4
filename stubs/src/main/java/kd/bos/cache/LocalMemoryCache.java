// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.cache;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An in-process cache. An entry expires the configured number of seconds after it was put (0 or
 * less: never), and past the configured size the least recently used entry is dropped (0 or
 * less: no limit).
 */
public class LocalMemoryCache {
    private final int maxItemSize;
    private final long timeoutMillis;
    private final Map<String, Entry> entries;

    LocalMemoryCache(CacheConfigInfo config) {
        this.maxItemSize = config == null ? 0 : config.getMaxItemSize();
        this.timeoutMillis = config == null ? 0L : config.getTimeout() * 1000L;
        this.entries = new LinkedHashMap<String, Entry>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Entry> eldest) {
                return maxItemSize > 0 && size() > maxItemSize;
            }
        };
    }

    /** The value, or null when it is absent or expired. */
    public synchronized Object get(String key) {
        Entry entry = entries.get(key);
        if (entry == null) {
            return null;
        }
        if (entry.expiresAt != 0L && System.currentTimeMillis() >= entry.expiresAt) {
            entries.remove(key);
            return null;
        }
        return entry.value;
    }

    public synchronized void put(String key, Object value) {
        long expiresAt = timeoutMillis > 0L ? System.currentTimeMillis() + timeoutMillis : 0L;
        entries.put(key, new Entry(value, expiresAt));
    }

    synchronized void clear() {
        entries.clear();
    }

    private static final class Entry {
        private final Object value;
        private final long expiresAt;

        private Entry(Object value, long expiresAt) {
            this.value = value;
            this.expiresAt = expiresAt;
        }
    }
}
