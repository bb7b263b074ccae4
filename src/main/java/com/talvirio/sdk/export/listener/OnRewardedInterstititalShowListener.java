/*
 * Host-implemented listener for the playback of a rewarded interstitial; errors carry a code and
 * message, and the reward arrives as text.
 */
package com.talvirio.sdk.export.listener;

/**
 * Events of a shown rewarded interstitial.
 */
public interface OnRewardedInterstititalShowListener {
    void onRewardedInterstitialClick();

    void onRewardedInterstitialClose();

    void onRewardedInterstitialError(int errorCode, String errorMessage);

    void onRewardedInterstitialFinish();

    void onRewardedInterstitialPlaying();

    void onRewardedInterstitialRewarded(String reward);

    void onRewardedInterstitialStart();
}
