// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/** The type of a data entity: a dynamic entity type, or a Java class mapped as one. */
public interface IDataEntityType {
    String getName();

    IDataEntityType getParent();

    DataEntityPropertyCollection getProperties();

    IDataEntityProperty findProperty(String name);

    IDataEntityProperty getPrimaryKey();

    Object createInstance();
}
