// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

/** A property of a data entity type. */
public interface IDataEntityProperty {
    String getName();

    String getAlias();

    LocaleString getDisplayName();

    Class<?> getPropertyType();

    int getOrdinal();

    IDataEntityType getParent();

    Object getValue(Object dataEntity);

    void setValue(Object dataEntity, Object value);
}
