// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

/** A message on a bill: its id, text, title, level and an optional error code. */
public class OperateErrorInfo implements IOperateInfo {
    private Object pkValue;
    private String message;
    private String title;
    private String errorLevel = ErrorLevel.Error.name();
    private String errorCode;

    @Override
    public Object getPkValue() {
        return pkValue;
    }

    public void setPkValue(Object pkValue) {
        this.pkValue = pkValue;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setLevel(ErrorLevel level) {
        this.errorLevel = level.name();
    }

    public String getErrorLevel() {
        return errorLevel;
    }

    public void setErrorLevel(String errorLevel) {
        this.errorLevel = errorLevel;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public String toString() {
        return errorLevel + " on " + pkValue + ": " + message;
    }
}
