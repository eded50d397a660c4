// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.dataentity.serialization;

import java.util.List;

import com.alibaba.fastjson.JSON;

/** JSON text of beans, maps and lists, through fastjson. */
public class SerializationUtils {
    public static String toJsonString(Object value) {
        return JSON.toJSONString(value);
    }

    /** A LocaleString is read from a language map or from a plain text (the text of the current language). */
    public static <T> T fromJsonString(String json, Class<T> cls) {
        if (cls == kd.bos.dataentity.entity.LocaleString.class && JSON.parse(json) instanceof String) {
            return cls.cast(new kd.bos.dataentity.entity.LocaleString((String) JSON.parse(json)));
        }
        return JSON.parseObject(json, cls);
    }

    public static <T> List<T> fromJsonStringToList(String json, Class<T> cls) {
        return JSON.parseArray(json, cls);
    }
}
