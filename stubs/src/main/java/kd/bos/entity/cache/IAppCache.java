// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.entity.cache;

/** The shared cache of one app, see {@link AppCache}. */
public interface IAppCache {
    /** The value read back as the given type, or null when the key is absent. */
    <T> T get(String key, Class<T> type);

    void put(String key, Object value);

    void remove(String key);
}
