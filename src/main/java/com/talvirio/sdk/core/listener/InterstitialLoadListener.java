/*
 * Reports a failed load with code and message, or hands over the loaded InterstitialAd2 to show.
 */
package com.talvirio.sdk.core.listener;

import com.talvirio.sdk.core.ad.InterstitialAd2;

/**
 * Interstitial load outcome.
 */
public interface InterstitialLoadListener {
    void onInterstitialLoadFailed(int errorCode, String errorMessage);

    void onInterstitialLoadSuccess(InterstitialAd2 interstitialAd);
}
