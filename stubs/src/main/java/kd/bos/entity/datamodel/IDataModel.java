// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

/**
 * The data of a view: one entity. Setting a value tells the view's plug-ins (propertyChanged)
 * when it changes, except between beginInit and endInit.
 */
public interface IDataModel {
    /** A header field's value, or an entry field's value on the entry's first row. */
    Object getValue(String key);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    void beginInit();

    void endInit();

    DynamicObject getDataEntity();

    MainEntityType getDataEntityType();

    /** The field of that key, in the header or an entry; null when there is none. */
    IDataEntityProperty getProperty(String key);

    void deleteEntryData(String entryKey);

    /** Adds count new rows to the entry and gives back their indexes. */
    int[] batchCreateNewEntryRow(String entryKey, int count);
}
