// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

/**
 * Queries on the store (see DataStore): flat rows whose properties are the selected fields
 * ("org.number", or an alias: "org.number orgnumber" / "org.number as orgnumber"); a ref field
 * gives the referenced id. orderBy is like "number asc, id desc"; top <= 0 means all rows.
 */
public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return query(entityName, selectFields, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy,
            int top) {
        return DataStore.query(type(entityName), selectFields, filters, orderBy, top);
    }

    /** The first row, or null. */
    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = DataStore.query(type(entityName), selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBy) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBy, -1);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBy, int top) {
        return DataStore.queryDataSet(algoKey, type(entityName), selectFields, filters, orderBy, top);
    }

    /** The primary keys of the entities that satisfy the filters (one per entity). */
    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBy, int top) {
        return DataStore.queryPrimaryKeys(type(entityName), filters, orderBy, top);
    }

    public static List<Object> queryPrimaryKeys(String algoKey, IDataEntityType type, QFilter[] filters, String orderBy,
            int top) {
        return queryPrimaryKeys(type.getName(), filters, orderBy, top);
    }

    public static boolean exists(String entityName, Object pk) {
        return !DataStore.load(type(entityName), new Object[]{pk}).isEmpty();
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !DataStore.queryPrimaryKeys(type(entityName), filters, null, 1).isEmpty();
    }

    private static MainEntityType type(String entityName) {
        return EntityMetadataCache.getDataEntityType(entityName);
    }
}
