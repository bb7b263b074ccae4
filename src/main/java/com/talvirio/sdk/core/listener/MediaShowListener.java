/*
 * Reports whether an ad's media view displayed, failed with a code, or was clicked.
 */
package com.talvirio.sdk.core.listener;

/**
 * Events of an ad's media view.
 */
public interface MediaShowListener {
    void onMediaShowSuccess();

    void onMediaShowError(int errorCode, String errorMessage);

    void onMediaClick();
}
