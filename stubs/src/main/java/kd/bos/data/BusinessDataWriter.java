// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.DataStore;

/** Writes entities to the store (see DataStore), as SaveServiceHelper.save does. */
public class BusinessDataWriter {
    public static void save(IDataEntityType type, DynamicObject[] dataEntities) {
        DataStore.save(dataEntities, true);
    }
}
