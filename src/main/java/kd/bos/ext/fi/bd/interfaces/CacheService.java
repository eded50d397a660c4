/*
 * Contract for a key-value cache with per-entry expiry and synchronous load-on-miss.
 */
package kd.bos.ext.fi.bd.interfaces;

import java.util.function.Supplier;

public interface CacheService<K, V> {
    V get(K key);

    void set(K key, V value, int expireTime);

    void delete(K key);

    boolean exists(K key);

    V getOrLoadSync(K key, Supplier<V> loader, int expireTime);
}
