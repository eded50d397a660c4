// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.dataentity.utils;

public class StringUtils extends kd.bos.util.StringUtils {
    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static String substring(String s, int start, int end) {
        if (s == null) {
            return null;
        }
        int from = Math.max(0, Math.min(start, s.length()));
        return s.substring(from, Math.max(from, Math.min(end, s.length())));
    }

    /** Whether the value is null or its text is blank. */
    public static boolean isBlank(Object value) {
        return value == null || isBlank(value.toString());
    }

    public static boolean isNotBlank(Object value) {
        return !isBlank(value);
    }
}
