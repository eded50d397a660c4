// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.dataentity.entity;

import java.util.HashMap;

import kd.bos.lang.Lang;

/** Text in several languages, keyed by language code (zh_CN, en_US). */
public class LocaleString extends HashMap<String, String> {
    private static final long serialVersionUID = 1L;

    public LocaleString() {
    }

    /** The text in the current language. */
    public LocaleString(String text) {
        put(Lang.get().toString(), text);
    }

    /** The text of the current language (Lang.get()), else of zh_CN, else the first text there is. */
    public String getLocaleValue() {
        String text = get(Lang.get().toString());
        if (text == null) {
            text = get(Lang.zh_CN.toString());
        }
        return text != null ? text : firstText();
    }

    /** The text of the default language (zh_CN), else the first text there is. */
    public String getDefaultItem() {
        String text = get(Lang.zh_CN.toString());
        return text != null ? text : firstText();
    }

    private String firstText() {
        for (String value : values()) {
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        String text = getLocaleValue();
        return text == null ? "" : text;
    }
}
