/*
 * Each mode carries the one-character code, "1" to "4", that getCode returns. This enum has no
 * lookup from a code back to a constant.
 */
package kd.bos.ext.fi.ai.v2.fah.constant;

/**
 * The ways of creating vouchers set by the parameter fah.create.xla.mode. Any other value means
 * the voucher templates.
 */
public enum CreateXlaMode {
    /** Events and subledgers for every bill. */
    DAP_NEW_CUS("1"),
    /** Events and subledgers for registered bills. */
    DAP_REG_NEW("2"),
    /** For registered bills the user chooses. */
    DAP_REG_OPTION("3"),
    /** Events and subledgers for the bills of the organizations registered for them. */
    DAP_ORG_NEW("4");

    private final String code;

    CreateXlaMode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
