/*
 * Turns payment conditions and orders into lists of ConditionInfo terms. Condition terms get their
 * due dates by adding each row's days to the basic date from getBasicDate, while order terms keep
 * the plan date stored on each row. loadOrderPlans serves the purchase and sales order loaders.
 */
package kd.bos.ext.fi.plugin.ArApConvert.Plan;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Payment terms: of a payment condition (its rows "entry": "rate", the percent, and "days", the
 * days from the basic date to the due date) and of orders (their plan rows "planentry":
 * "planrate", the percent, and "plandate", the due date).
 */
public class ConditionServiceHelper {

    private ConditionServiceHelper() {
    }

    /** The date that the terms count from: the bill's business date (bizdate), or null. */
    public static Date getBasicDate(DynamicObject finBill) {
        // A bill whose entity has no bizdate field gives null instead of failing, and
        // loadConditionInfo then leaves every due date null.
        return finBill.containsProperty("bizdate") ? finBill.getDate("bizdate") : null;
    }

    /** The condition's terms in row order, each due its days after the basic date (none without a basic date). */
    public static List<ConditionInfo> loadConditionInfo(DynamicObject paycond, Date basicDate) {
        // An empty entry collection gives an empty list.
        List<ConditionInfo> infos = new ArrayList<>();
        for (DynamicObject row : paycond.getDynamicObjectCollection("entry")) {
            Date dueDate = null;
            if (basicDate != null) {
                // Days are added in the default time zone and the time of day is kept; example: a
                // basic date at noon with days 30 gives noon 30 calendar days later, and negative
                // days move the date back.
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(basicDate);
                calendar.add(Calendar.DAY_OF_MONTH, row.getInt("days"));
                dueDate = calendar.getTime();
            }
            infos.add(new ConditionInfo(row.getBigDecimal("rate"), dueDate));
        }
        return infos;
    }

    /** The plan terms of the orders of the entity that exist, by order id. */
    static Map<Long, List<ConditionInfo>> loadOrderPlans(String entity, Set<Long> orderIds) {
        Map<Long, List<ConditionInfo>> plans = new HashMap<>();
        // Ids with no stored order are absent from the map, so callers must allow for a missing
        // key.
        for (DynamicObject order : BusinessDataServiceHelper.load(orderIds.toArray(),
                EntityMetadataCache.getDataEntityType(entity))) {
            List<ConditionInfo> infos = new ArrayList<>();
            for (DynamicObject row : order.getDynamicObjectCollection("planentry")) {
                infos.add(new ConditionInfo(row.getBigDecimal("planrate"), row.getDate("plandate")));
            }
            // An order whose planentry is empty maps to an empty list.
            plans.put(order.getLong("id"), infos);
        }
        return plans;
    }
}
