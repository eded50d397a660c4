/*
 * Splits ai_event ids by the entity that holds their bills, reading each row's data model number
 * in one query.
 */
package kd.bos.ext.fi.ai.v2.fah;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Queries on external data (entity ai_event). A row of the new model names its data model
 * (fah_ext_datamodel), whose bills are the entity "fah_e_" + the model's number; a row of the old
 * model names none.
 */
public class ExtDataQueryHelper {

    private static final String OLD_MODEL = "ai_event";

    private static final String MODEL_ENTITY_PREFIX = "fah_e_";

    private ExtDataQueryHelper() {
    }

    /**
     * The ids of the external data grouped by the bill type of their model: "fah_e_" + the model's
     * number, or "ai_event" for rows of the old model. Ids with no row are left out.
     */
    public static Map<String, List<Long>> groupByBillType(Collection<Long> aiEventIds) {
        Map<String, List<Long>> groups = new HashMap<>(4);
        // Null or empty input returns an empty, mutable map without querying.
        if (aiEventIds == null || aiEventIds.isEmpty()) {
            return groups;
        }
        QFilter filter = new QFilter("id", "in", aiEventIds);
        for (DynamicObject row : QueryServiceHelper.query(OLD_MODEL, "id, datamodel.number", filter.toArray())) {
            String model = row.getString("datamodel.number");
            // A null or empty number falls back to the old model; otherwise model number "abc"
            // gives "fah_e_abc".
            String billType = model == null || model.isEmpty() ? OLD_MODEL : MODEL_ENTITY_PREFIX + model;
            // Each list keeps the query's row order, but the key order is not fixed because the
            // map is a HashMap.
            groups.computeIfAbsent(billType, k -> new ArrayList<>()).add(row.getLong("id"));
        }
        return groups;
    }
}
