/*
 * Declares an adapter's rewarded video calls: loadRewardedVideo is keyed by adId and reports to a
 * RewardedVideoLoadListener, isRewardedVideoAvailable checks the same adId, and showRewardedVideo
 * plays a loaded RewardedVideoAd and reports through a VideoAdCallback.
 */
package com.talvirio.sdk.ads.mediation.capability;

import android.content.Context;

import com.talvirio.sdk.ads.mediation.VideoAdCallback;
import com.talvirio.sdk.core.ad.RewardedVideoAd;
import com.talvirio.sdk.core.listener.RewardedVideoLoadListener;
import com.talvirio.sdk.entity.AdUnitEntity;

/**
 * An adapter that loads and shows rewarded videos (AbstractAdapter tests it as rewarded video support).
 */
public interface RewardedVideoAdCapable {

    void loadRewardedVideo(Context context, String placementId, String sourceId, String adId, AdUnitEntity adUnit, RewardedVideoLoadListener listener);

    boolean isRewardedVideoAvailable(String adId);

    void showRewardedVideo(Context context, RewardedVideoAd rewardedVideoAd, VideoAdCallback callback);
}
