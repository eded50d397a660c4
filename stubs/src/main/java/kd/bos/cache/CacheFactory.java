// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands out the caches of this process by region. A region's cache is created on first use and
 * shared by every thread from then on.
 */
public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();

    private final Map<String, DistributeSessionlessCache> distributeCaches = new ConcurrentHashMap<>();
    private final Map<String, LocalMemoryCache> localCaches = new ConcurrentHashMap<>();

    private CacheFactory() {
    }

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    /** The cache of the default region. */
    public DistributeSessionlessCache getDistributeSessionlessCache() {
        return getDistributeSessionlessCache("");
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        return distributeCaches.computeIfAbsent(region, r -> new DistributeSessionlessCache());
    }

    /**
     * The local cache of the account and region. The config applies when the cache is created;
     * later calls get the same cache whatever config they pass.
     */
    public LocalMemoryCache $getOrCreateLocalMemoryCache(String accountId, String region, CacheConfigInfo config) {
        return localCaches.computeIfAbsent(accountId + ":" + region, k -> new LocalMemoryCache(config));
    }

    /** Host side: empties every cache of every region (the caches themselves stay in use). */
    public static void reset() {
        COMMON.distributeCaches.values().forEach(DistributeSessionlessCache::clear);
        COMMON.localCaches.values().forEach(LocalMemoryCache::clear);
    }
}
