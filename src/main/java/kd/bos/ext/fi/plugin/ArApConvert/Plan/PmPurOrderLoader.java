/*
 * Loads purchase order plan terms by delegating to ConditionServiceHelper.loadOrderPlans.
 */
package kd.bos.ext.fi.plugin.ArApConvert.Plan;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The plan terms of purchase orders (pm_purorderbill).
 */
public class PmPurOrderLoader implements ICoreBillLoader {

    @Override
    public Map<Long, List<ConditionInfo>> load(Set<Long> coreBillIds) {
        // Orders that are not found are absent from the result.
        return ConditionServiceHelper.loadOrderPlans("pm_purorderbill", coreBillIds);
    }
}
