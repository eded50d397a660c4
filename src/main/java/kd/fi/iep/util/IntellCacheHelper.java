/*
 * Single entry point to the fi-iep distributed cache, looked up by name through the common cache
 * factory on every call.
 */
package kd.fi.iep.util;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

public class IntellCacheHelper {

    /**
     * The distributed cache of intelligent accounting: run progress and stop flags, shared by every
     * node.
     */
    public static DistributeSessionlessCache getDistributeCache() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("fi-iep");
    }
}
