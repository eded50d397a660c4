/*
 * Wraps a sessionless distributed cache with string get and put. Its constructor is
 * package-private, so instances come only from CacheHelper, which picks the region.
 */
package kd.bos.ext.fi.ai.dap.cache;

import kd.bos.cache.DistributeSessionlessCache;

/**
 * Text values shared by every node, kept in the region of one cache module of one account.
 */
public class DistributeCache {
    private final DistributeSessionlessCache cache;

    DistributeCache(DistributeSessionlessCache cache) {
        this.cache = cache;
    }

    /** The value, or null when nothing is stored under the key. */
    public String get(String key) {
        return cache.get(key);
    }

    public void put(String key, String value) {
        cache.put(key, value);
    }
}
