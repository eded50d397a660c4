// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.entity.property;

import java.util.Date;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** A date field; the base of the project's own date field types. */
public class DateProp extends DynamicProperty {
    private static final long serialVersionUID = 1L;

    public DateProp(String name) {
        super(name, Date.class);
    }
}
