package com.newland.rkl.exception;

public class ServerError {
    private int code;
    private String message;

    public ServerError(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
