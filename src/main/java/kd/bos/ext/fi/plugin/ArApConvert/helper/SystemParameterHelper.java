/*
 * Reads a per-org switch from the ar or ap app parameters.
 */
package kd.bos.ext.fi.plugin.ArApConvert.helper;

import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * The AR and AP app parameters of an org.
 */
public class SystemParameterHelper {

    private SystemParameterHelper() {
    }

    /** Whether the org settles AR (isAr) or AP bills by their plan rows: parameter "plansettle" of app ar or ap. */
    public static boolean isPlanSettle(long orgId, boolean isAr) {
        AppParam param = new AppParam(isAr ? "ar" : "ap", "10", orgId, 0L);
        // Only a stored Boolean true counts; a missing or non-Boolean value means off, and the
        // value comes from the parameter cache.
        return Boolean.TRUE.equals(SystemParamServiceHelper.loadAppParameterFromCache(param, "plansettle"));
    }
}
