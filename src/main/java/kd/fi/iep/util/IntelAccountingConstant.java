/*
 * Display labels loaded from the bos-ext-fi resources under fixed keys with Chinese defaults, plus
 * the lock key of a running scheme.
 */
package kd.fi.iep.util;

import kd.bos.dataentity.resource.ResManager;

public class IntelAccountingConstant {

    /**
     * Label shown for both voucher operations, buildvoucher and generatevoucher.
     */
    public static String getGENVOUCHER() {
        return ResManager.loadKDString("生成凭证", "IntelAccountingConstant_0", "bos-ext-fi");
    }

    public static String getMonthCLOSEPRIOD() {
        return ResManager.loadKDString("月末结账", "IntelAccountingConstant_1", "bos-ext-fi");
    }

    public static String getCLOSEPRIOD() {
        return ResManager.loadKDString("结账", "IntelAccountingConstant_2", "bos-ext-fi");
    }

    /**
     * Key of the lock a scheme holds while it runs.
     */
    public static String getIntellSchemaExecutingKey(long intelschemaId) {
        // Example: scheme 42 gives "fi/iep/intellschema/executing/42".
        return "fi/iep/intellschema/executing/" + intelschemaId;
    }
}
