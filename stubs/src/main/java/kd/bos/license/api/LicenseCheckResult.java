// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.license.api;

/** The answer to a licence question. Here it is always "no licence" (see LicenseServiceHelper). */
public class LicenseCheckResult {
    private final String msg;

    /** Host side: a refusal with its reason. */
    public LicenseCheckResult(String msg) {
        this.msg = msg;
    }

    public boolean getHasLicense() {
        // Always false here, whatever licence the platform would find.
        return false;
    }

    @Override
    public String toString() {
        return "LicenseCheckResult{hasLicense=false, msg=" + msg + "}";
    }
}
