// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.servicehelper.operation;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

/** Deletes entities from the store (see DataStore). */
public class DeleteServiceHelper {
    /** Deletes the entities that satisfy the filters; gives how many were deleted. */
    public static int delete(String entityName, QFilter[] filters) {
        return DataStore.delete(EntityMetadataCache.getDataEntityType(entityName), filters);
    }
}
