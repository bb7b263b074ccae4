/*
 * Declares the three calls an adapter implements for rewarded interstitials: a load keyed by adId
 * that reports to a RewardedInterstitialListener, an availability check for that same adId, and a
 * show of the loaded RewardedAdEntity.
 */
package com.talvirio.sdk.ads.mediation.capability;

import android.content.Context;

import com.talvirio.sdk.core.ad.RewardedAdEntity;
import com.talvirio.sdk.core.listener.RewardedInterstitialListener;
import com.talvirio.sdk.entity.AdUnitEntity;
import com.talvirio.sdk.export.listener.OnRewardedInterstititalShowListener;

/**
 * An adapter that loads and shows rewarded interstitials.
 */
public interface RewardedInterstitialAdCapable {

    void loadRewardedInterstitialAd(Context context, String placementId, String sourceId, String adId, AdUnitEntity adUnit, RewardedInterstitialListener listener);

    boolean isRewardedInterstitialAdAvailable(String adId);

    void showRewardedInterstitialAd(Context context, RewardedAdEntity rewardedAd, OnRewardedInterstititalShowListener listener);
}
