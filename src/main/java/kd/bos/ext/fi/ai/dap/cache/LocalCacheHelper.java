/*
 * Keeps the account's local memory caches. cache() looks a region up by account id and region name
 * with the given size and timeout, and valueOf checks the type of what comes out.
 * DapBuildVoucherLocalCache uses the same two helpers with its own region.
 */
package kd.bos.ext.fi.ai.dap.cache;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.entity.cache.CacheKeyUtil;

/**
 * Per-process cache of looked-up names and parameters for the current account. Entries live 10
 * minutes; past 10000 entries the least recently used one is dropped.
 */
public class LocalCacheHelper {
    private static final String REGION = "fi-ai-localcache";

    private LocalCacheHelper() {
    }

    /** The cached value, or null when there is none, it expired, or it is not of the type asked. */
    public static <T> T get(LocalCacheKey key, Class<T> type) {
        return valueOf(cache(REGION, 10000, 600).get(key.toString()), type);
    }

    /** Stores the value; a null value stores nothing and drops nothing. */
    public static void put(LocalCacheKey key, Object value) {
        if (value != null) {
            cache(REGION, 10000, 600).put(key.toString(), value);
        }
    }

    static LocalMemoryCache cache(String region, int maxItemSize, int timeoutSeconds) {
        // A fresh config is built on each call; the factory keys the cache by account id and
        // region.
        CacheConfigInfo config = new CacheConfigInfo();
        config.setMaxItemSize(maxItemSize);
        config.setTimeout(timeoutSeconds);
        return CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(CacheKeyUtil.getAcctId(), region, config);
    }

    static <T> T valueOf(Object value, Class<T> type) {
        // isInstance is false for null, so a miss and a wrong type both give null: an Integer
        // asked for as a String returns null.
        return type.isInstance(value) ? type.cast(value) : null;
    }
}
