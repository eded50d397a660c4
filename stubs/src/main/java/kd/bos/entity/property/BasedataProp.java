// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** A reference field: its value is the referenced entity, kept by id and looked up in the store. */
public class BasedataProp extends DynamicProperty {
    private static final long serialVersionUID = 1L;

    private final String baseEntityId;

    public BasedataProp(String name, String baseEntityId) {
        super(name, DynamicObject.class);
        this.baseEntityId = baseEntityId;
    }

    /** The name of the referenced entity. */
    public String getBaseEntityId() {
        return baseEntityId;
    }
}
