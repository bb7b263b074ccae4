/*
 * Plain holder of a request's result code and message; they stay at 0 and null until the setters
 * fill them.
 */
package com.talvirio.sdk.export.entity;

/**
 * Result code and message of an SDK request.
 */
public class NoxEvent {
    private int code;
    private String message;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
