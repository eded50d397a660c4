// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.mvc;

import java.math.BigDecimal;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.IFormPlugin;

/**
 * The data of a view over one entity. Every set value is recorded; a change is told to the
 * view's plug-ins (propertyChanged), except between beginInit and endInit.
 */
public class FormDataModel implements IDataModel {
    private final DynamicObject dataEntity;
    private final FormView view;
    private int initLevel;

    /** Host side: the model of the view over the entity. */
    public FormDataModel(DynamicObject dataEntity, FormView view) {
        this.dataEntity = dataEntity;
        this.view = view;
    }

    @Override
    public Object getValue(String key) {
        return owner(key, 0).get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, 0);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        DynamicObject owner = owner(key, row);
        boolean entry = owner != dataEntity;
        Object old = owner.get(key);
        owner.set(key, value);
        Object now = owner.get(key);
        view.record("value " + key + (entry ? "[" + row + "]" : "") + " = " + SessionManager.show(now));
        if (initLevel == 0 && !same(old, now)) {
            PropertyChangedArgs args = new PropertyChangedArgs(getProperty(key),
                    new ChangeData[] {new ChangeData(old, now)});
            for (IFormPlugin plugIn : view.getPlugIns()) {
                plugIn.propertyChanged(args);
            }
        }
    }

    @Override
    public void beginInit() {
        initLevel++;
    }

    @Override
    public void endInit() {
        initLevel = Math.max(0, initLevel - 1);
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return (MainEntityType) dataEntity.getDataEntityType();
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        return find(dataEntity.getDataEntityType(), key);
    }

    @Override
    public void deleteEntryData(String entryKey) {
        dataEntity.getDynamicObjectCollection(entryKey).clear();
        view.record("entry " + entryKey + " cleared");
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection(entryKey);
        int[] indexes = new int[count];
        for (int i = 0; i < count; i++) {
            rows.addNew();
            indexes[i] = rows.size() - 1;
        }
        view.record("entry " + entryKey + " new rows " + count);
        return indexes;
    }

    /** The entity that holds the field: the header, or the row of the entry that has it. */
    private DynamicObject owner(String key, int row) {
        DynamicObjectType type = dataEntity.getDataEntityType();
        if (type.getProperty(key) != null || key.contains(".")) {
            return dataEntity;
        }
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof DynamicCollectionProperty
                    && find(((DynamicCollectionProperty) property).getItemType(), key) != null) {
                return dataEntity.getDynamicObjectCollection(property.getName()).get(row);
            }
        }
        return dataEntity;
    }

    private static IDataEntityProperty find(DynamicObjectType type, String key) {
        IDataEntityProperty property = type.getProperty(key);
        if (property != null) {
            return property;
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                property = find(((DynamicCollectionProperty) p).getItemType(), key);
                if (property != null) {
                    return property;
                }
            }
        }
        return null;
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        return Objects.equals(a, b);
    }
}
