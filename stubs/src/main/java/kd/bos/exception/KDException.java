// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.exception;

import java.util.IllegalFormatException;

public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final ErrorCode errorCode;
    private final Object[] args;

    public KDException(ErrorCode errorCode, Object... args) {
        this(null, errorCode, args);
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(format(errorCode, args), cause != null ? cause : firstThrowable(args));
        this.errorCode = errorCode;
        this.args = args;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public Object[] getArgs() {
        return args;
    }

    private static Throwable firstThrowable(Object[] args) {
        return args != null && args.length > 0 && args[0] instanceof Throwable ? (Throwable) args[0] : null;
    }

    static String format(ErrorCode errorCode, Object[] args) {
        String msg = errorCode == null ? null : errorCode.getMessage();
        if (msg == null || args == null || args.length == 0) {
            return msg;
        }
        try {
            return String.format(msg, args);
        } catch (IllegalFormatException e) {
            return msg;
        }
    }
}
