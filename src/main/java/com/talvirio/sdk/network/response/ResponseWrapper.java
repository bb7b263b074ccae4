/*
 * Mutable holder for one int result code, which reads 0 until setResultCode is called.
 */
package com.talvirio.sdk.network.response;

/**
 * Result code of an open attempt (e.g. 2031 store opened, 2032 failed), set by the opener and read
 * by the caller's callback.
 */
public class ResponseWrapper<T> {
    private int code;

    public void setResultCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
