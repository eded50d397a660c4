/*
 * Two ways a run starts, each with the code getValue returns; IntellExecuteUtil applies the stop
 * window only to AUTO runs.
 */
package kd.fi.iep.enums;

/**
 * How a scheme run was started: by its schedule (AUTO) or by a user (MANUAL). The value is stored
 * in the scheme summary log.
 */
public enum ExecuteType {
    AUTO("1"),
    MANUAL("2");

    private final String value;

    ExecuteType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
