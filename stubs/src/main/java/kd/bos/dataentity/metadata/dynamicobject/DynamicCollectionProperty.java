// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/** A property whose value is a collection of rows of its item type. */
public class DynamicCollectionProperty extends DynamicProperty {
    private static final long serialVersionUID = 1L;

    private final DynamicObjectType itemType;

    public DynamicCollectionProperty(String name, DynamicObjectType itemType) {
        super(name, DynamicObjectCollection.class);
        this.itemType = itemType;
    }

    /** The type of the rows. */
    public DynamicObjectType getItemType() {
        return itemType;
    }
}
