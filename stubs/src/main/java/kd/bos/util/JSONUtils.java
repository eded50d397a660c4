// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.util;

import java.io.IOException;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.util.ParameterizedTypeImpl;

/** JSON text through fastjson; parse failures surface as IOException. */
public class JSONUtils {
    public static String toString(Object value) throws IOException {
        return toString(value, false);
    }

    public static String toString(Object value, boolean prettyFormat) throws IOException {
        try {
            return prettyFormat ? JSON.toJSONString(value, SerializerFeature.PrettyFormat) : JSON.toJSONString(value);
        } catch (JSONException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    public static <T> T cast(String json, Class<T> cls) throws IOException {
        try {
            return JSON.parseObject(json, cls);
        } catch (JSONException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    public static <T> T cast(String json, Class<T> cls, Class<?> elementClass) throws IOException {
        try {
            return JSON.parseObject(json, new ParameterizedTypeImpl(new Class<?>[]{elementClass}, null, cls));
        } catch (JSONException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
