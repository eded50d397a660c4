// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.logging;

public final class LogFactory {
    private LogFactory() {
    }

    public static Log getLog(Class<?> cls) {
        return new Log(cls.getName());
    }

    public static Log getLog(String name) {
        return new Log(name);
    }
}
