/*
 * Converts service results to and from JSON with fastjson. The default instance methods only
 * delegate to the static ones, so implementers and static callers get the same behaviour.
 */
package kd.bos.ext.fi.ai.v2.fah.service;

import com.alibaba.fastjson.JSON;

/**
 * 基础服务接口类
 *
 */
public interface IFahBaseMService {

    default String _serviceResultToJSONString(Object serviceResult) {
        return serviceResultToJSONString(serviceResult);
    }


    static String serviceResultToJSONString(Object serviceResult) {
        // A null result returns null at once, without calling fastjson.
        return serviceResult != null ? JSON.toJSONString(serviceResult) : null;
    }


    default <T> T _parseFromJSONString(String valueJson, Class<T> clsResult) {
        return parseFromJSONString(valueJson, clsResult);
    }


    static <T> T parseFromJSONString(String valueJson, Class<T> clsResult) {
        // Rejects a null target class, and a null or empty JSON string, with
        // IllegalArgumentException before fastjson sees them.
        if (clsResult == null || valueJson == null || valueJson.isEmpty()) {
            throw new IllegalArgumentException(String.format("%s cannot be null!", clsResult != null ? clsResult.getSimpleName() : null));
        }
        return JSON.parseObject(valueJson, clsResult);
    }
}
