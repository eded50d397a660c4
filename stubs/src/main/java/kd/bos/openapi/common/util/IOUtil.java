// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.openapi.common.util;

import java.io.IOException;
import java.io.InputStream;

/** Stream helpers. */
public class IOUtil {

    /** Every byte left in the stream. */
    public static byte[] getByteArray(InputStream in) throws IOException {
        return in.readAllBytes();
    }
}
