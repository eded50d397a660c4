/*
 * Enum of bank bill status codes in which each constant's string value equals its own name, so
 * getValue() and name() return the same text.
 */
package kd.fi.mservice.cas.ebservice.enums;

public enum BeBillStatusEnum {

    OP("OP"),
    OS("OS"),
    OF("OF"),
    BP("BP"),
    TS("TS"),
    TF("TF"),
    NC("NC"),
    PS("PS");

    private String value;

    BeBillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue(){
        return this.value;
    }

}
