// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.lang;

import kd.bos.context.RequestContext;

/** The user's language; the request's own, or zh_CN where the request names none. */
public enum Lang {
    zh_CN,
    en_US;

    public static Lang get() {
        Lang lang = RequestContext.get().getLang();
        return lang == null ? zh_CN : lang;
    }
}
