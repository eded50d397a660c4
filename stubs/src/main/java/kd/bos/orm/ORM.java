// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

/** Queries on the store (see DataStore). */
public class ORM {
    private ORM() {
    }

    public static ORM create() {
        return new ORM();
    }

    /** The entity's rows that satisfy the filters, as a data set of the selected fields. */
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        return DataStore.queryDataSet(algoKey, EntityMetadataCache.getDataEntityType(entityName), selectFields, filters,
                null, -1);
    }
}
