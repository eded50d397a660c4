/*
 * Implemented by PmPurOrderLoader and SmSalOrderLoader, each reading a different order entity.
 */
package kd.bos.ext.fi.plugin.ArApConvert.Plan;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Loads the plan terms of core bills (orders), by bill id.
 */
public interface ICoreBillLoader {

    Map<Long, List<ConditionInfo>> load(Set<Long> coreBillIds);
}
