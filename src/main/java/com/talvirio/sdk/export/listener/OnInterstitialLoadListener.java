/*
 * Success hands over the loaded AiadInterstitial; failure gives an error code and message instead.
 */
package com.talvirio.sdk.export.listener;

import com.talvirio.sdk.export.entity.AiadInterstitial;

/**
 * Result of an interstitial load.
 */
public interface OnInterstitialLoadListener {
    void onInterstitialLoadSuccess(AiadInterstitial aiadInterstitial);

    void onInterstitialLoadFailed(int errorCode, String errorMsg);
}
