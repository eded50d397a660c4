/*
 * Thin wrappers over System.getProperty. Each call reads the JVM-wide property anew, so a value
 * set at runtime is seen by the next call.
 */
package kd.bos.ext.fi.ai.v2.fah;

/**
 * Switches and sizes of voucher and event generation, read from the system properties of the
 * process (for example -Dfah.evt.sqlExecuteBatchSize=500).
 */
public class SysParamConfig {

    private SysParamConfig() {
    }

    /** The value of the key, or null when it is not set. */
    public static String get(String key) {
        return System.getProperty(key);
    }

    /** The value of the key, or the default when it is not set. */
    public static String get(String key, String defaultValue) {
        return System.getProperty(key, defaultValue);
    }
}
