/*
 * A single check that judges collections by their content and everything else by null.
 */
package kd.bos.ext.fi.plugin.ArApConvert.util;

import java.util.Collection;

/**
 * Empty checks: null and an empty collection are empty.
 */
public class EmptyUtils {

    private EmptyUtils() {
    }

    public static boolean isNotEmpty(Object value) {
        if (value instanceof Collection) {
            return !((Collection<?>) value).isEmpty();
        }
        // Anything other than a collection counts as non-empty once it is non-null, including an
        // empty string or map.
        return value != null;
    }
}
