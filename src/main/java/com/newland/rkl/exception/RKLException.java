package com.newland.rkl.exception;

public class RKLException extends Exception {
    private int code;

    public RKLException() {
    }

    public RKLException(int code, String message) {
        super(message);
        this.code = code;
    }

    public RKLException(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
