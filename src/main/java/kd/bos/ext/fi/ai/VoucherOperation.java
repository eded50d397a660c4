/*
 * Names the four voucher operations, each paired with a lower-case text value.
 */
package kd.bos.ext.fi.ai;

/**
 * What happened to the vouchers being written back to their bills. The value is what crosses a
 * dispatch; getEnum turns it back into the constant.
 */
public enum VoucherOperation {
    Create("create"),
    Submit("submit"),
    Delete("delete"),
    BackTransBookdate("backtransbookdate");

    final String value;

    VoucherOperation(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** The constant of the value, or null when no constant has it. */
    public static VoucherOperation getEnum(String value) {
        for (VoucherOperation operation : values()) {
            if (operation.value.equals(value)) {
                return operation;
            }
        }
        return null;
    }
}
