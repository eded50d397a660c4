/*
 * Pages log queries by asking the platform for top plus start rows in id order and then dropping
 * the first start rows on the client.
 */
package kd.fi.iep.util;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Queries on the log entities, a page at a time: the rows in id order, the first start of them
 * skipped, at most top of the rest (all when top is 0 or less).
 */
public class LogORMHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, int top, int start) {
        DynamicObjectCollection rows = QueryServiceHelper.query(entityName, selectFields, filters, "id", limit(top, start));
        // Example: top 10 and start 20 fetch up to 30 rows and clear the first 20. A negative
        // start clears none, and a start beyond the result clears everything.
        rows.subList(0, Math.min(Math.max(start, 0), rows.size())).clear();
        return rows;
    }

    public static DataSet queryDataSet(String entityName, String selectFields, QFilter[] filters, int top, int start) {
        DataSet rows = QueryServiceHelper.queryDataSet(LogORMHelper.class.getName(), entityName, selectFields, filters, "id",
                limit(top, start));
        // The DataSet variant skips by reading start rows off the stream; a start of zero or less
        // skips none.
        for (int i = 0; i < start && rows.hasNext(); i++) {
            rows.next();
        }
        return rows;
    }

    private static int limit(int top, int start) {
        // A top of 0 or less asks for no limit (-1), but start rows are still skipped afterwards.
        return top <= 0 ? -1 : top + Math.max(start, 0);
    }
}
