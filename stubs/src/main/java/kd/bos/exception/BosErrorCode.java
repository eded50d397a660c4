// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.exception;

public final class BosErrorCode {
    public static final ErrorCode systemError = new ErrorCode("bos.systemError", "%s");
    public static final ErrorCode sQL = new ErrorCode("bos.sql", "SQL error: %s");
    public static final ErrorCode sQLRWTimeOut = new ErrorCode("bos.sqlRWTimeOut", "SQL read/write time out: %s");
    public static final ErrorCode operationFailed = new ErrorCode("bos.operationFailed", "%s");

    private BosErrorCode() {
    }
}
