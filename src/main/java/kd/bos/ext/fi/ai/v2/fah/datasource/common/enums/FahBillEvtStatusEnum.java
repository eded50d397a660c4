/*
 * Business event status of a source bill, as a fixed set of constants. Each constant pairs a
 * numeric id in 1000–1009 with a one-letter code. Two static lookups map an id or a code back to
 * its constant and return null when nothing matches.
 */
package kd.bos.ext.fi.ai.v2.fah.datasource.common.enums;

import java.util.Locale;

/**
 * Ids run consecutively from NEW=1000 to FINAL=1009, and each code is a single distinct upper-case
 * letter, so either one identifies a constant.
 */
public enum FahBillEvtStatusEnum {
    NEW(1000L, "N"),
    PROCESS(1001L, "P"),
    FAIL(1002L, "F"),
    VOUCHER(1003L, "V"),
    TEMPORARY(1004L, "T"),
    CROSS(1005L, "X"),
    REVERSED(1006L, "R"),
    EQUAL_CR_OR_DR(1007L, "E"),
    SHELF(1008L, "S"),
    FINAL(1009L, "L");
    private final long statusId;
    private final String code;

    FahBillEvtStatusEnum(long statusId, String code) {
        this.statusId = statusId;
        this.code = code;
    }

    public long getStatusId() {
        return statusId;
    }

    public String getCode() {
        return code;
    }

    /**
     * Switches on the int value of the boxed id: 1003L gives VOUCHER, while null or an id outside
     * 1000–1009 falls through and gives null.
     */
    public static FahBillEvtStatusEnum getFahBillEvtStatusById(Long statusId) {
        if (null != statusId) {
            switch (statusId.intValue()) {
                case 1000:
                    return NEW;
                case 1001:
                    return PROCESS;
                case 1002:
                    return FAIL;
                case 1003:
                    return VOUCHER;
                case 1004:
                    return TEMPORARY;
                case 1005:
                    return CROSS;
                case 1006:
                    return REVERSED;
                case 1007:
                    return EQUAL_CR_OR_DR;
                case 1008:
                    return SHELF;
                case 1009:
                    return FINAL;
            }
        }

        return null;
    }

    /**
     * Matches the code case-insensitively, so both "v" and "V" give VOUCHER; null, an empty string
     * or an unknown letter gives null.
     */
    public static FahBillEvtStatusEnum getFahBillEvtStatusByCode(String code) {
        if (null != code) {
            // Locale.ROOT keeps the upper-casing independent of the default locale, so a single
            // letter always maps the same way.
            switch (code.toUpperCase(Locale.ROOT)) {
                case "N":
                    return NEW;
                case "P":
                    return PROCESS;
                case "F":
                    return FAIL;
                case "V":
                    return VOUCHER;
                case "T":
                    return TEMPORARY;
                case "X":
                    return CROSS;
                case "R":
                    return REVERSED;
                case "E":
                    return EQUAL_CR_OR_DR;
                case "S":
                    return SHELF;
                case "L":
                    return FINAL;
            }
        }

        return null;
    }
}
