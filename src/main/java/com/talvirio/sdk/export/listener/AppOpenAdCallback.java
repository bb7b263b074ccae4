/*
 * Host-implemented listener for an app-open show; a failed show reports its error code and
 * message.
 */
package com.talvirio.sdk.export.listener;

/**
 * Events of an app-open ad, per placement or global (AppOpenHelper).
 */
public interface AppOpenAdCallback {
    void onAdWillShow();

    void onAdImpression();

    void onAdClick();

    void onAdClosed();

    void onAdShowError(int errorCode, String errorMessage);
}
