// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.servicehelper;

import java.util.Date;

/** The host's clock. */
public class TimeServiceHelper {

    /** The current time. */
    public static Date now() {
        // The JVM's local clock is used, whereas the platform's helper takes the time from its
        // servers.
        return new Date();
    }
}
