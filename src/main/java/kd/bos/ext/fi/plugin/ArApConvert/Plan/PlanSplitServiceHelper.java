/*
 * Each public check reads one key of the arap app parameters through isOn.
 */
package kd.bos.ext.fi.plugin.ArApConvert.Plan;

import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * The switches of plan splitting, parameters of app "arap" that hold for every org; each is off
 * unless set to true.
 */
public class PlanSplitServiceHelper {

    private PlanSplitServiceHelper() {
    }

    /** Whether plan rows may be split by the fields of material detail rows. */
    public static boolean allowMaterialSplitPlanEntry() {
        return isOn("allowmaterialsplit");
    }

    /** Whether detail rows are grouped by their core bill. */
    public static boolean isSplitByCoreBill() {
        return isOn("splitbycorebill");
    }

    /** Whether a bill without a payment condition takes the plan terms of its core bills. */
    public static boolean isLoadOrderPlanInfo() {
        return isOn("loadorderplan");
    }

    private static boolean isOn(String key) {
        // Org id 0 makes the read independent of any org, and Boolean.TRUE.equals turns null,
        // false and any non-Boolean value into off. The value comes from the parameter cache, not
        // from a fresh database read.
        return Boolean.TRUE.equals(SystemParamServiceHelper.loadAppParameterFromCache(new AppParam("arap", "10", 0L, 0L), key));
    }
}
