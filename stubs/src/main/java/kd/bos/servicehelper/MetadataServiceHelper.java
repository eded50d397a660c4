// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.servicehelper;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

/** Entity metadata, read from the same definitions as EntityMetadataCache. */
public class MetadataServiceHelper {
    public static MainEntityType getDataEntityType(String name) {
        return EntityMetadataCache.getDataEntityType(name);
    }
}
