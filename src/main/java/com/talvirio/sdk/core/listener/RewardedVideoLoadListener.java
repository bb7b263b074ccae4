/*
 * RewardedContext.loadRewardedVideo reports through it, handing back a RewardedVideoAd whose ad id
 * showVideo later takes.
 */
package com.talvirio.sdk.core.listener;

import com.talvirio.sdk.core.ad.RewardedVideoAd;

/**
 * Rewarded video load outcome.
 */
public interface RewardedVideoLoadListener {
    void onLoadFailed(int errorCode, String errorMessage);

    void onLoadSuccess(RewardedVideoAd rewardedVideoAd);
}
