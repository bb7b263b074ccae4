/*
 * Reports a rewarded interstitial load either as a failure with code and message or as the loaded
 * RewardedAdEntity.
 */
package com.talvirio.sdk.core.listener;

import com.talvirio.sdk.core.ad.RewardedAdEntity;

/**
 * Rewarded interstitial load outcome.
 */
public interface RewardedInterstitialListener {
    void onLoadFailed(int errorCode, String errorMessage);

    void onLoadSuccess(RewardedAdEntity rewardedAd);
}
