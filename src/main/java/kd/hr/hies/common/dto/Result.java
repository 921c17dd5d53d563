/*
 * Outcome of a service call: a success flag, an error code and message for failures, and the data
 * returned on success. Serializable, as it crosses service boundaries.
 */
package kd.hr.hies.common.dto;

import java.io.Serializable;

/**
 * Built by success(data) or fail(code, msg); the public setters still let a caller change any
 * field afterwards.
 */
public class Result implements Serializable {

    private static final long serialVersionUID = -7493245437905160374L;

    /**
     * Defaults to false, so a bare new Result() reads as a failure until setSuccess(true) is
     * called.
     */
    private boolean success;

    private String code;

    private String msg;

    private Object data;

    /**
     * Code and msg stay null on success; data may itself be null, so callers must not take a null
     * data as a failure.
     */
    public static Result success(Object data) {
        Result result = new Result();
        result.setSuccess(true);
        result.setData(data);
        return result;
    }

    /**
     * Data stays null on failure, and success is set to false explicitly even though that is
     * already the default.
     */
    public static Result fail(String code, String msg) {
        Result result = new Result();
        result.setSuccess(false);
        result.setCode(code);
        result.setMsg(msg);
        return result;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    @Override
    public String toString() {
        // Data is printed through its own toString; a null field prints as "null".
        return "Result{success=" + success + ", code=" + code + ", msg=" + msg + ", data=" + data + "}";
    }
}
