/*
 * Two-way outcome of a cache fetch start; failure carries a code and message.
 */
package com.talvirio.sdk.export.listener;

/**
 * Tells whether a cache-mode fetch could start.
 */
public interface OnAdCacheStartListener {
    void startSuccess();

    void startFailed(int errorCode, String errorMessage);
}
