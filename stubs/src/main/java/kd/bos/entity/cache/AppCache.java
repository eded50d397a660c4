// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.entity.cache;

import com.alibaba.fastjson.JSON;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

/**
 * The shared cache of an app for the current account, kept in a region of the common
 * DistributeSessionlessCache. Values are stored as JSON text and read back as a new object of the
 * asked type, so a reader never shares an object with the writer.
 */
public class AppCache {
    public static IAppCache get(String appId) {
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
                .getDistributeSessionlessCache("appcache:" + CacheKeyUtil.getAcctId() + ":" + appId);
        return new IAppCache() {
            @Override
            public <T> T get(String key, Class<T> type) {
                String json = cache.get(key);
                return json == null ? null : JSON.parseObject(json, type);
            }

            @Override
            public void put(String key, Object value) {
                cache.put(key, JSON.toJSONString(value));
            }

            @Override
            public void remove(String key) {
                cache.remove(key);
            }
        };
    }
}
