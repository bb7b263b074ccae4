/*
 * There is no success method, so a successful load produces no callback through this listener.
 */
package com.talvirio.sdk.core.listener;

/**
 * Audio load outcome; only failures are reported through it.
 */
public interface AudioAdListener {
    void onLoadFailed(int errorCode, String errorMessage);
}
