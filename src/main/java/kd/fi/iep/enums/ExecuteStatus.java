/*
 * Four run states, each mapped through getStatus to the one-character status code that the logs
 * store.
 */
package kd.fi.iep.enums;

/**
 * State of a scheme run or of one of its operations, with the status code the logs store.
 */
public enum ExecuteStatus {
    PROCESSING("1"),
    FINISH("2"),
    FAIL("3"),
    STOP("4");

    private final String status;

    ExecuteStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
