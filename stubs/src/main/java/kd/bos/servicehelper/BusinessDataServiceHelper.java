// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

/**
 * Loads whole entities from the store (see DataStore): copies, with every field of the entity
 * whatever fields are named. The cache methods read the store too; nothing is kept between calls.
 */
public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entityName) {
        return (DynamicObject) EntityMetadataCache.getDataEntityType(entityName).createInstance();
    }

    /**
     * selectProperties is ignored and every field is loaded, whereas the platform loads only the
     * named fields.
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return DataStore.load(type(entityName), filters, null, -1).toArray(new DynamicObject[0]);
    }

    /** The entities of those primary keys, in their order; keys with no entity are left out. */
    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return DataStore.load(type(type.getName()), pks).toArray(new DynamicObject[0]);
    }

    /**
     * The entities of those primary keys, in their order; keys with no entity are left out. A Java
     * class type (OrmUtils.getDataEntityType) gives instances of the class (see DataStore.loadBeans).
     */
    public static Object[] load(Object[] pks, IDataEntityType type) {
        if (type instanceof DataEntityType) {
            return DataStore.loadBeans(((DataEntityType) type).getBeanClass(), type(type.getName()), pks).toArray();
        }
        return DataStore.load(type(type.getName()), pks).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return single(DataStore.load(type(entityName), new Object[]{pk}));
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return loadSingle(pk, type.getName());
    }

    /** The first entity that satisfies the filters, or null. */
    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        return single(DataStore.load(type(entityName), filters, null, 1));
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        // The platform answers the FromCache methods from its cache, but here every call reads the
        // store again.
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, selectProperties, filters);
    }

    /** The entities that satisfy the filters, by primary key. */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        return byPk(DataStore.load(type(entityName), filters, null, -1));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadFromCache(entityName, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        return byPk(DataStore.load(type(entityName), pks));
    }

    /** Nothing is cached here, so there is nothing to remove. */
    public static void removeCache(IDataEntityType type) {
    }

    private static MainEntityType type(String entityName) {
        return EntityMetadataCache.getDataEntityType(entityName);
    }

    private static DynamicObject single(List<DynamicObject> objects) {
        return objects.isEmpty() ? null : objects.get(0);
    }

    private static Map<Object, DynamicObject> byPk(List<DynamicObject> objects) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (DynamicObject object : objects) {
            result.put(object.getPkValue(), object);
        }
        return result;
    }
}
