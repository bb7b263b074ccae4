/*
 * Receives a loaded AppOpenAd2, or an error code and message on failure.
 */
package com.talvirio.sdk.ads.openads.callback;

import com.talvirio.sdk.core.ad.AppOpenAd2;

public interface OpenAdLoadCallback {
    void onAdLoaded(AppOpenAd2 appOpenAd);
    void onAdLoadFailed(int errorCode, String errorMessage);
}
