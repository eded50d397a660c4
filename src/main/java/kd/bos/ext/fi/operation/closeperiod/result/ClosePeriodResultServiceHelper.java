/*
 * Keeps close check results in a distributed sessionless cache region as a list of JSON strings
 * per key. addResults serializes and appends, getResults parses them back, and clear drops the
 * key.
 */
package kd.bos.ext.fi.operation.closeperiod.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.serialization.SerializationUtils;

/**
 * 结账检查结果缓存：调用方给出缓存键（操作参数 closeCacheKey），结账过程追加结果，调用方读取。
 */
public class ClosePeriodResultServiceHelper {

    private static final String REGION = "fi_closeperiod_result";

    public static void clear(String cacheKey) {
        cache().remove(cacheKey);
    }

    /** Appends the results after those already kept under the key. */
    public static void addResults(String cacheKey, List<CloseCheckItemResult> results) {
        String[] values = results.stream().map(SerializationUtils::toJsonString).toArray(String[]::new);
        // Appends rather than replaces, so results from an earlier run under the same key stay
        // until clear is called.
        cache().addList(cacheKey, values);
    }

    /** The results kept under the key, in the order they were added; empty when there are none. */
    public static List<CloseCheckItemResult> getResults(String cacheKey) {
        List<CloseCheckItemResult> results = new ArrayList<>();
        for (String value : cache().getList(cacheKey)) {
            results.add(SerializationUtils.fromJsonString(value, CloseCheckItemResult.class));
        }
        return results;
    }

    /**
     * Looks the region up on each call instead of holding it in a field.
     */
    private static DistributeSessionlessCache cache() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(REGION);
    }
}
