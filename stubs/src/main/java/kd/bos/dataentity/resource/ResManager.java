// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.dataentity.resource;

/** Gives back the default-language text; formats it only when arguments are passed. */
public class ResManager {
    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        return String.format(text, args);
    }
}
