// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** The type of a bill's header or of one of its entries. */
public class EntityType extends DynamicObjectType {
    private static final long serialVersionUID = 1L;

    public EntityType(String name) {
        super(name);
    }

    void setAlias(String alias) {
        this.alias = alias;
    }
}
