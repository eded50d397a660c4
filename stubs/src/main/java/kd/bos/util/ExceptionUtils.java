// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionUtils {
    /** The exception's stack trace, as printed. */
    public static String getExceptionStackTraceMessage(Throwable t) {
        StringWriter text = new StringWriter();
        t.printStackTrace(new PrintWriter(text));
        return text.toString();
    }
}
