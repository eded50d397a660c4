/*
 * Generic envelope pairing a numeric result code and message with a payload of any type. success
 * builds one with the code and message of ResultCode.SUCCESS, and the setters let a serializer
 * fill it field by field.
 */
package kd.bos.ext.fi.gl.mservice.param;

import java.io.Serializable;

/**
 * Result of a gl service call: the result code and message, and the data it carries. It travels
 * as JSON, so it keeps a no-argument constructor and its setters.
 */
public class CommonResult<T> implements Serializable {

    private static final long serialVersionUID = 1L;
    private long code;
    private String message;
    private T data;

    public CommonResult() {
    }

    public CommonResult(long code, String message, T data) {
        this.code = code;
        this.message = message;
        this.data = data;
    }

    /**
     * Wraps the data as is, null included, under the success code and message.
     */
    public static <T> CommonResult<T> success(T data) {
        return new CommonResult<>(ResultCode.SUCCESS.getCode(), ResultCode.SUCCESS.getMessage(), data);
    }

    public long getCode() {
        return code;
    }

    public void setCode(long code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
