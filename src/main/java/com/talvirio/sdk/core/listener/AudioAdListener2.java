/*
 * Single-method callback; a listener receives an error code and message.
 */
package com.talvirio.sdk.core.listener;

/**
 * Audio playback outcome; only errors are reported through it.
 */
public interface AudioAdListener2 {
    void onAudioError(int errorCode, String errorMessage);
}
