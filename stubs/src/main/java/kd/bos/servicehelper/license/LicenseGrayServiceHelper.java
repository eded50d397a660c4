// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.servicehelper.license;

import kd.bos.license.api.LicenseCheckResult;

/** No grey-release licence is held here either (see LicenseServiceHelper). */
public class LicenseGrayServiceHelper {
    public static LicenseCheckResult checkGrayLicense(String entityNumber) {
        // The result always fails, whatever the entity, whereas the platform checks the
        // grey-release licence it holds.
        return new LicenseCheckResult("No grey licence for entity " + entityNumber);
    }
}
