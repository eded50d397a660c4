/*
 * Builds the prefix of a saved algorithm parameter's name from the app id, entity and operation,
 * joined by underscores and ended with one; a null part appears as "null".
 */
package kd.fi.iep.info;

/**
 * The algorithm parameters of a scheme's operation. A saved parameter's name is the operation's
 * unique key followed by the parameter's own name.
 */
public class DynamicParamModel {

    /**
     * For example "3815fd11000209ac_ar_bill_audit_".
     */
    public static String getUniqueKey(String appId, String entity, String oper) {
        return appId + "_" + entity + "_" + oper + "_";
    }
}
