/*
 * Stand-in for Google Mobile Ads' rewarded interstitial: load answers at once with an ad for the
 * unit; show opens the stand-in's full-screen ad screen, and the reward (amount 1) is earned
 * when the user closes it after watching.
 */
package com.google.android.gms.ads.rewardedinterstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.internal.FullScreenAd;
import com.google.android.gms.ads.internal.StandInScreen;
import com.google.android.gms.ads.rewarded.RewardItem;

public class RewardedInterstitialAd extends FullScreenAd {

    private RewardedInterstitialAd(String adUnitId) {
        super(adUnitId);
    }

    public static void load(Context context, String adUnitId, AdRequest request, RewardedInterstitialAdLoadCallback callback) {
        StandInScreen.post(() -> {
            if (!isValidUnit(adUnitId)) {
                callback.onAdFailedToLoad(new LoadAdError(1, "Invalid ad unit id."));
            } else {
                callback.onAdLoaded(new RewardedInterstitialAd(adUnitId));
            }
        });
    }

    public void show(Activity activity, OnUserEarnedRewardListener rewardListener) {
        showAd(activity, "Rewarded interstitial", () -> {
            // Always rewards an amount of 1, while the real RewardedInterstitialAd gives the
            // amount and type set for the ad unit.
            if (rewardListener != null) rewardListener.onUserEarnedReward(new RewardItem(1));
        });
    }
}
