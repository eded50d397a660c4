/*
 * Decides emptiness by checking the value's runtime type in a fixed order, so each kind of value
 * gets its own test. Any other type, such as a Boolean or a Date, counts as not empty.
 */
package kd.bos.ext.fi.botp.helper;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

/**
 * Empty checks for values read from bills: null, a blank string, an empty collection, map or
 * array, and a zero number all count as empty. Zero counts because amount and id fields hold 0
 * when they are not filled.
 */
public class CasHelper {

    private CasHelper() {
    }

    public static boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof String) {
            // A string of only spaces, such as "  ", is empty after trimming.
            return ((String) value).trim().isEmpty();
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        // This also covers primitive arrays such as int[], which are not Object[].
        if (value.getClass().isArray()) {
            return Array.getLength(value) == 0;
        }
        // Tested by signum, so 0.00 counts as zero whatever its scale. This test must come before
        // the general Number test.
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).signum() == 0;
        }
        if (value instanceof Number) {
            // Other numbers are compared as doubles, so 0, 0L and -0.0 all count as empty.
            return ((Number) value).doubleValue() == 0;
        }
        return false;
    }

    public static boolean isNotEmpty(Object value) {
        return !isEmpty(value);
    }
}
