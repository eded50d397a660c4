// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

/** Writes entities to the store (see DataStore). */
public class SaveServiceHelper {
    /** Stores copies of the entities, new or not; entities and entry rows with no id get one. */
    public static void save(DynamicObject[] dataEntities) {
        DataStore.save(dataEntities, true);
    }

    /** Stores copies of the entities that are already in the store; others are left out. */
    public static void update(DynamicObject[] dataEntities) {
        DataStore.save(dataEntities, false);
    }
}
