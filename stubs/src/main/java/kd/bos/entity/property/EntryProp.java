// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.EntityType;

/** An entry: its value is the collection of the entry's rows. */
public class EntryProp extends DynamicCollectionProperty {
    private static final long serialVersionUID = 1L;

    public EntryProp(String name, EntityType itemType) {
        super(name, itemType);
    }
}
