/*
 * Null and the zero-length string count as empty; whitespace does not.
 */
package kd.bos.ext.fi.util;

/**
 * String checks shared by the finance extension code.
 */
public class StringUtils {

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }
}
