/*
 * Holds three public static string constants used as shared identifiers.
 */
package kd.fi.constants;

public class CommonConst {

    public static final String CLOUD_ID = "fi";

    public static final String CAS_APP_ID = "cas";

    public static final String ER_APP_ID = "er";

}
