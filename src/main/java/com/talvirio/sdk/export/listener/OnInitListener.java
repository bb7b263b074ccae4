/*
 * Host-implemented init listener: one success call, or a failure with code and message.
 */
package com.talvirio.sdk.export.listener;

/**
 * Result of SDK init.
 */
public interface OnInitListener {
    void onSuccessful();

    void onFailed(int errorCode, String errorMessage);
}
