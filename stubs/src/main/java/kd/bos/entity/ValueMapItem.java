// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.entity;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

/** One item of a drop-down field: its key and its caption. */
public class ValueMapItem implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String value;
    private final LocaleString name;

    public ValueMapItem(String value, LocaleString name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public LocaleString getName() {
        return name;
    }
}
