/*
 * Each constant pairs a fixed code with a fixed English message, and listeners receive the
 * constant and read both through the getters. Every code is distinct, but nothing here maps a code
 * back to its constant.
 */
package com.ralrilor.app.paylibrary;

/**
 * Error codes and messages handed to the developer's listeners.
 */
public enum SDKError {
    EXCEPTION(-100, "sdk exception"),
    NOT_INIT(-101, "SDK is not initialized"),
    TOKEN_INVALID(-3, "user token invalid"),
    PAY_ERROR_PENDING(-13, "pay pending"),
    PAY_ERROR(-102, "pay error"),
    PAY_ERROR_UNKNOWN(-103, "pay error unknown"),
    NO_TIME_LIMIT(-104, "product has no time limit"),
    MATERIAL_DOWNLOAD_FAILED(-105, "material download failed");

    private final int code;
    private final String message;

    SDKError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
