/*
 * Builds the distributed cache region per account and module: account 1 with ISBIZVOUCHER gives
 * region "fi-ai-dap:1:ISBIZVOUCHER".
 */
package kd.bos.ext.fi.ai.dap.cache;

import kd.bos.cache.CacheFactory;
import kd.bos.entity.cache.CacheKeyUtil;

public class CacheHelper {
    private static final String REGION_PREFIX = "fi-ai-dap";

    private CacheHelper() {
    }

    /** The distributed cache of the module for the current account. */
    public static DistributeCache getDistributeCache(CacheModule module) {
        String region = REGION_PREFIX + ":" + CacheKeyUtil.getAcctId() + ":" + module.name();
        // Each call wraps the region's cache in a new DistributeCache.
        return new DistributeCache(CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(region));
    }
}
