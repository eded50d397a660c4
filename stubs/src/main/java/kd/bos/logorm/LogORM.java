// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.logorm;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

/**
 * The ORM of the log entities (reports and logs kept apart from the business data). Here they are
 * kept in the same store as every entity (see DataStore).
 */
public class LogORM {

    public static LogORM create() {
        return new LogORM();
    }

    /** Stores the new entities; those with no id get one. */
    public void insert(List<DynamicObject> dataEntities) {
        DataStore.save(dataEntities.toArray(new DynamicObject[0]), true);
    }

    /** Stores the entities that are already stored; others are left out. */
    public void update(List<DynamicObject> dataEntities) {
        DataStore.save(dataEntities.toArray(new DynamicObject[0]), false);
    }

    /**
     * The whole entities that satisfy the filters, at most limit of them after skipping the first
     * start, in store order. They can be changed and given to update.
     */
    public List<DynamicObject> query(String entityName, String selectFields, QFilter[] filters, int limit, int start) {
        List<DynamicObject> rows = DataStore.load(EntityMetadataCache.getDataEntityType(entityName), filters, null, 0);
        int from = Math.min(Math.max(start, 0), rows.size());
        int to = limit <= 0 ? rows.size() : (int) Math.min((long) from + limit, rows.size());
        return new ArrayList<>(rows.subList(from, to));
    }
}
