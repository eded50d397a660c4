// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.fs.util;

public class StringUtils {
    /** True for null and "". */
    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
