/*
 * Host-implemented listener for rewarded video playback events; failures carry an error code and
 * message rather than a reward.
 */
package com.talvirio.sdk.export.listener;

/**
 * Events of a shown rewarded video; onRewardedVideoRewarded carries the reward.
 */
public interface OnRewardedVideoShowListener {
    void onRewardedVideoStart();

    void onRewardedVideoPlaying();

    void onRewardedVideoClick();

    void onRewardedVideoFinish();

    void onRewardedVideoClose();

    void onRewardedVideoError(int errorCode, String errorMessage);

    void onRewardedVideoRewarded(String reward);
}
