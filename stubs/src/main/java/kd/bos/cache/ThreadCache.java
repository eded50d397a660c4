// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Values kept for the current thread only, for the length of one request. The host pools empty a
 * worker's cache after each task.
 */
public class ThreadCache {
    private static final ThreadLocal<Map<String, Object>> VALUES = ThreadLocal.withInitial(HashMap::new);

    public static boolean exists(String key) {
        return VALUES.get().containsKey(key);
    }

    public static Object get(String key) {
        return VALUES.get().get(key);
    }

    public static void put(String key, Object value) {
        VALUES.get().put(key, value);
    }

    /**
     * The cached value, or else the loader's value, which is then kept. A null from the loader is
     * kept only when cacheNull is true.
     */
    @SuppressWarnings("unchecked")
    public static <T> T get(String key, Supplier<T> loader, boolean cacheNull) {
        Map<String, Object> values = VALUES.get();
        if (values.containsKey(key)) {
            return (T) values.get(key);
        }
        T value = loader.get();
        if (value != null || cacheNull) {
            values.put(key, value);
        }
        return value;
    }

    /** Host side: empties the current thread's cache, as at the end of a request. */
    public static void clear() {
        VALUES.remove();
    }
}
