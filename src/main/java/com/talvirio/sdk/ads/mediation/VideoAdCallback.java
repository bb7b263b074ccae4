/*
 * Receives video playback lifecycle events, coded errors, and named events tagged with a placement
 * id.
 */
package com.talvirio.sdk.ads.mediation;

public interface VideoAdCallback {
    void onVideoStart();

    void onVideoPlaying();

    void onVideoClick();

    void onVideoFinish();

    void onVideoClose();

    void onVideoError(int errorCode, String errorMessage);

    void onVideoAdEvent(String event, String placementId);
}
