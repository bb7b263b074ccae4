/*
 * Callbacks into which VideoPlayView translates the base player's listener events, one call per
 * event.
 */
package com.talvirio.sdk.agreement.vast.ui;

import android.graphics.Bitmap;

/**
 * Playback events of the VAST VideoPlayView; times are in seconds.
 */
public interface VideoPlayListener {
    /**
     * bitmap is the base player's last-frame argument, passed through unchanged.
     */
    void onVideoFinished(String videoPath, float currentDuration, Bitmap bitmap);

    void onVideoPaused(String videoPath, float currentDuration);

    void onVideoProcessChanged(float current, float total);

    void onVideoError(int what, String message);

    void onVideoPlaying();

    void onVideoStart();
}
