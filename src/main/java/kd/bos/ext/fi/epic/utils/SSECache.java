package kd.bos.ext.fi.epic.utils;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

/**
 * 会话无关（sessionless）缓存: sse推送相关
 */
public final class SSECache {
    /**
     * sse缓存Key前缀
     */
    private final static String CACHE_KEY = "epic_sse";
    /**
     * 会话无关缓存
     */
    private final static DistributeSessionlessCache cache =
            CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();

    private SSECache() {
        // 工具类
    }

    /**
     * Key example: "abc" gives "epic_sse_ssedata_abc".
     */
    private static String getSseDataKey(String key) {
        return CACHE_KEY + "_ssedata_" + key;
    }

    private static String getSseEndKey(String key) {
        return CACHE_KEY + "_sseend_" + key;
    }

    /**
     * No separator is added: "x" gives "epic_ssex". These keys are distinct from the data and end
     * keys only while setKey does not start with "_ssedata_" or "_sseend_".
     */
    private static String getSseCacheKey(String setKey) {
        return CACHE_KEY + setKey;
    }

    public static DistributeSessionlessCache getCache() {
        return cache;
    }

    /**
     * 一次性取出指定条数sse数据
     *
     * @param valueKey  重点标识id
     * @param size      个数
     * @return          [data1,data2]
     */
    public static String[] popSseMoreData(String valueKey, int size) {
        String[] list;
        String key = getSseDataKey(valueKey);
        list = cache.getList(key, 0, size);
        // Only the number of items actually read is removed. A null or empty result removes
        // nothing and is returned as is.
        if (list != null && list.length > 0) {
            cache.removeListObjects(key, 0, list.length);
        }
        return list;
    }

    /**
     * 从集合头部取出sse数据
     *
     * @param valueKey  重点标识id
     * @return          data
     */
    public static String popSseData(String valueKey) {
        String s;
        String key = getSseDataKey(valueKey);
        // The head item is read first and removed only if present, giving first-in, first-out
        // order together with pushSseData.
        s = cache.getListObject(key, 0);
        if (s != null) {
            cache.removeListObject(key, 0);
        }
        return s;
    }

    /**
     * 获取sse集合数据量
     *
     * @param valueKey  重点标识id
     * @return          集合个数
     */
    public static int getSseDataSize(String valueKey) {
        String key = getSseDataKey(valueKey);
        return cache.getListLength(key);

    }

    /**
     * 获取所有的sse数据
     *
     * @param identifyId    重点标识id
     * @return              [data1,data2]
     */
    public static String[] popAllSseData(String identifyId) {
        String[] list;
        String key = getSseDataKey(identifyId);
        list = cache.getList(key);
        // Only the items actually read are removed from the head; anything appended since stays.
        if (list != null && list.length > 0) {
            cache.removeListObjects(key, 0, list.length);
        }
        return list;
    }

    /**
     * 判断sse是否结束
     *
     * @param endKey    重点标识id
     * @return          end
     */
    public static String getSseEnd(String endKey) {
        String s;
        String key = getSseEndKey(endKey);
        s = (String) cache.get(key);
        // The end flag is consumed: a second call returns null until setSseEnd runs again.
        if (s != null) {
            cache.remove(key);
        }
        return s;
    }

    /**
     * 设置sse结束标识
     *
     * @param endKey    重点标识id
     */
    public static void setSseEnd(String endKey) {
        String key = getSseEndKey(endKey);
        // Stored without a timeout, unlike setSseCache.
        cache.put(key, "end");
    }

    /**
     * 设置sse缓存
     *
     * @param setKey            重点标识Key
     * @param setValue          参数val
     * @param timeoutSeconds    有效时间/秒
     */
    public static void setSseCache(String setKey, String setValue, int timeoutSeconds) {
        String key = getSseCacheKey(setKey);
        cache.put(key, setValue, timeoutSeconds);
    }

    /**
     * 获取缓存值
     *
     * @param setKey    缓存Key
     * @return          缓存值
     */
    public static String getSseCache(String setKey) {
        String key = getSseCacheKey(setKey);
        return (String) cache.get(key);
    }

    /**
     * 删除缓存
     *
     * @param setKey    缓存Key
     */
    public static void deleteSseKey(String setKey) {
        cache.remove(getSseCacheKey(setKey));
    }

    /**
     * 添加一个sse数据到集合尾部
     *
     * @param identifyId        重点标识id
     * @param data              数据
     */
    public static void pushSseData(String identifyId, String data) {
        String key = getSseDataKey(identifyId);
        // Appends to the tail; pops read from the head.
        cache.addList(key, new String[]{data});
    }
}
