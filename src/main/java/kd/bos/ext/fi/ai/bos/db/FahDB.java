/*
 * Static pass-through that runs a query on the given database route through DB.queryDataSet,
 * taking either a SqlBuilder or a raw SQL string.
 */
package kd.bos.ext.fi.ai.bos.db;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;

public class FahDB {

    public static DataSet queryDataSet(String algoKey, DBRoute dbRoute, SqlBuilder sb) {
        return DB.queryDataSet(algoKey, dbRoute, sb);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute dbRoute, String sql){
        return DB.queryDataSet(algoKey, dbRoute, sql);
    }
}
