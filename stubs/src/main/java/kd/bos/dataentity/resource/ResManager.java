// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.dataentity.resource;

import kd.bos.dataentity.entity.LocaleString;

/** Gives back the default-language text; formats it only when arguments are passed. */
public class ResManager {
    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        return String.format(text, args);
    }

    /** The default-language text as a LocaleString. */
    public static LocaleString getLocaleString(String text, String resourceId, String project) {
        return new LocaleString(text);
    }
}
