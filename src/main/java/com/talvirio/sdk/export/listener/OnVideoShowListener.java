/*
 * Host-implemented listener for plain, non-rewarded video playback events; errors carry a code and
 * message.
 */
package com.talvirio.sdk.export.listener;

/**
 * Events of a shown video.
 */
public interface OnVideoShowListener {
    void onVideoStart();

    void onVideoPlaying();

    void onVideoClick();

    void onVideoFinish();

    void onVideoClose();

    void onVideoError(int errorCode, String errorMsg);
}
