/*
 * Loads every row of t_fah_functionconfig on the ai route into a map from fnumber to furl; a later
 * row with the same fnumber replaces an earlier one.
 */
package kd.bos.ext.fi.ai.v2.fah.dao;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class FahFuncConfigDao {

    private static final String querySql = "select fnumber,furl  from t_fah_functionconfig";

    public static Map<String, String> queryFuncMap() {
        Map<String, String> result = new HashMap<>(64);
        try (DataSet dataSet = DB.queryDataSet(FahFuncConfigDao.class.getName(), DBRoute.of("ai"), querySql)) {
            for (Row r : dataSet) {
                result.put(r.getString("fnumber"), r.getString("furl"));
            }
        }
        return result;
    }
}
