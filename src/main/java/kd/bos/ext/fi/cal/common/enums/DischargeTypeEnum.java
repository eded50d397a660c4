/*
 * Each constant stores its combo value as a string, read through getValue. A stored value is
 * matched against getValue, not against the constant's name.
 */
package kd.bos.ext.fi.cal.common.enums;

/**
 * The estimate discharge types of the cost-accounting parameters, by their combo value. The
 * parameter form also offers the type "B", which the plug-in tests by its code.
 */
public enum DischargeTypeEnum {
    BILLCOMECLEAR("A"),
    UNCLEAR("C");

    private final String value;

    DischargeTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
