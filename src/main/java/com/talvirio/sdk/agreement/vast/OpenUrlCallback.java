/*
 * Callback through which opening a click URL reports either success or a failure with a numeric
 * code and a message.
 */
package com.talvirio.sdk.agreement.vast;

/**
 * Outcome of UrlHandler opening a click URL; codes 130 (open failed) and 131 (illegal link).
 */
public interface OpenUrlCallback {
    void onOpenSuccess();

    void onOpenFailed(int code, String message);
}
