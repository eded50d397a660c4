// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.servicehelper.license;

import java.util.Collections;
import java.util.Set;

import kd.bos.license.api.LicenseCheckResult;

/**
 * No licence is held here, and nothing can change that: every question is answered so that no
 * licence check passes. No module is licensed; every check result says "no licence"; the licence is
 * always in its verification time; the product version is "1.0" and the mode type 0, an edition
 * for which no check is skipped.
 */
public class LicenseServiceHelper {
    public static Set<String> getLicenseModules() {
        return Collections.emptySet();
    }

    public static LicenseCheckResult checkByAppAndBizObj(String appId, String entityNumber, Long userId) {
        return new LicenseCheckResult("No licence for app " + appId + ", entity " + entityNumber);
    }

    public static LicenseCheckResult checkLicenseRight(long userId, String appId, String entityNumber) {
        return new LicenseCheckResult("No licence for app " + appId + ", entity " + entityNumber);
    }

    public static LicenseCheckResult checkPerformGroup(String groupNumber) {
        return new LicenseCheckResult("No licence for group " + groupNumber);
    }

    public static boolean isLicenseVerificationTime(String groupNumber) {
        // This is fixed at true, whereas the platform works it out from the licence it holds.
        return true;
    }

    public static String getProductVersion() {
        return "1.0";
    }

    public static int getModeType() {
        return 0;
    }
}
