/*
 * Builds cache keys for counterparty matching and stores and reads match results as JSON strings.
 * A caller builds a key with getMatchingRedisKey, looks it up with getMatchDataFromCache and
 * stores a result with putCache under the same key.
 */
package kd.bos.ext.fi.util;

import com.alibaba.fastjson.JSON;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.fi.func.BaseDataBean;

/**
 * The cache of counterparty matching results, in the distributed cache for ten minutes. A key
 * holds every input of a match, so that a match is reused only for the same inputs; a miss is
 * kept as an empty bean.
 */
public class MatchingHelper {

    private static final String KEY_PREFIX = "fi_basedata_matching_";

    private static final int TIMEOUT_SECONDS = 600;

    private MatchingHelper() {
    }

    /**
     * The key of a match: the entity, the org and the text, and for a bank transaction detail the
     * company and the opposite account it is matched on.
     */
    public static String getMatchingRedisKey(DynamicObject detail, String matchingText, String entity, Long orgId) {
        // Parts are joined with '|'; example: entity E, org 100 and text T give the prefix
        // followed by E|100|T, and a null org appears as the text null.
        StringBuilder key = new StringBuilder(KEY_PREFIX).append(entity).append('|').append(orgId).append('|')
                .append(matchingText);
        if (detail != null) {
            // Two details with the same text but a different company or opposite bank number get
            // separate keys.
            key.append('|').append(detail.getLong("company.id")).append('|').append(detail.getString("oppbanknumber"));
        }
        return key.toString();
    }

    /** The cached result, or null when the key holds none. */
    public static BaseDataBean getMatchDataFromCache(String key) {
        String value = cache().get(key);
        // Null means the key is absent or has expired, which differs from a stored empty bean.
        return value == null ? null : JSON.parseObject(value, BaseDataBean.class);
    }

    public static void putCache(String key, BaseDataBean bean) {
        // The value is stored as JSON for 600 seconds, and a later put under the same key replaces
        // it.
        cache().put(key, JSON.toJSONString(bean), TIMEOUT_SECONDS);
    }

    private static DistributeSessionlessCache cache() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
    }
}
