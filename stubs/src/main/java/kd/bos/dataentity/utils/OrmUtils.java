// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.dataentity.utils;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityType;

public class OrmUtils {
    /** The type of a Java class mapped as an entity (see DataEntityType). */
    public static IDataEntityType getDataEntityType(Class<?> cls) {
        return new DataEntityType(cls);
    }
}
