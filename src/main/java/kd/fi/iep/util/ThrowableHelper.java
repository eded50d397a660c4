/*
 * Renders a throwable's full printStackTrace output, causes and suppressed exceptions included, as
 * one string; a null throwable throws.
 */
package kd.fi.iep.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ThrowableHelper {

    /**
     * The stack trace text of the throwable, causes included.
     */
    public static String toString(Throwable throwable) {
        StringWriter text = new StringWriter();
        throwable.printStackTrace(new PrintWriter(text));
        return text.toString();
    }
}
