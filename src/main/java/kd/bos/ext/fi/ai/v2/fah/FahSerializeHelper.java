/*
 * Wraps fastjson in both directions; the singleton's instance method only forwards to the static
 * one.
 */
package kd.bos.ext.fi.ai.v2.fah;

import com.alibaba.fastjson.JSON;

/**
 * JSON text of the values passed between the event accounting forms and operations.
 */
public class FahSerializeHelper {

    private static final FahSerializeHelper INSTANCE = new FahSerializeHelper();

    private FahSerializeHelper() {
    }

    public static FahSerializeHelper getInstance() {
        return INSTANCE;
    }

    public String toJSONString(Object value) {
        return toJsonString(value);
    }

    public static String toJsonString(Object value) {
        return JSON.toJSONString(value);
    }

    /** The value of the text, or null for null or empty text. */
    public static <T> T fromJsonString(String text, Class<T> cls) {
        // Checked before fastjson is called, so empty text is never parsed.
        if (text == null || text.isEmpty()) {
            return null;
        }
        return JSON.parseObject(text, cls);
    }
}
