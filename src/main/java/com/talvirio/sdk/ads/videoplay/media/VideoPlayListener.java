/*
 * Playback events a video player sends to its owner. VideoAdController relays them to its
 * mediation callback.
 */
package com.talvirio.sdk.ads.videoplay.media;

import android.graphics.Bitmap;

public interface VideoPlayListener {

    void onVideoProgress(String path, float position);

    void onVideoTimeChanged(float currentTime, float totalTime);

    void onVideoError(int errorCode, String errorMsg);

    void onVideoPlaying();

    void onVideoComplete(String path, float duration, Bitmap lastFrame);

    void onVideoStart();
}
