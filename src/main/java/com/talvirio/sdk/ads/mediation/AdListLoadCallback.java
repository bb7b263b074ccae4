/*
 * Receives the outcome of a multi-ad native request: the loaded list, or an error code and
 * message.
 */
package com.talvirio.sdk.ads.mediation;

import com.talvirio.sdk.core.entity.NativeAd2;

import java.util.List;

public interface AdListLoadCallback {

    void onAdsLoaded(List<NativeAd2> nativeAds);

    void onLoadFailed(int errorCode, String errorMessage);
}
