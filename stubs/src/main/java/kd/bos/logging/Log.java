// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.logging;

/**
 * Writes to standard error: warnings and errors always, info only when the system property
 * host.log.info is true. Messages use {} placeholders.
 */
public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String msg, Object... args) {
        if (Boolean.getBoolean("host.log.info")) {
            write("INFO", msg, args);
        }
    }

    public void warn(String msg, Object... args) {
        write("WARN", msg, args);
    }

    public void warn(Throwable t) {
        write("WARN", String.valueOf(t), new Object[]{t});
    }

    public void error(String msg, Object... args) {
        write("ERROR", msg, args);
    }

    public void error(Throwable t) {
        write("ERROR", String.valueOf(t), new Object[]{t});
    }

    private void write(String level, String msg, Object[] args) {
        StringBuilder sb = new StringBuilder(String.valueOf(msg));
        Throwable thrown = null;
        if (args != null) {
            for (Object arg : args) {
                int at = sb.indexOf("{}");
                if (at >= 0) {
                    sb.replace(at, at + 2, String.valueOf(arg));
                } else if (arg instanceof Throwable) {
                    thrown = (Throwable) arg;
                }
            }
        }
        System.err.println("[" + level + "] " + name + " - " + sb + (thrown == null ? "" : " : " + thrown));
    }
}
