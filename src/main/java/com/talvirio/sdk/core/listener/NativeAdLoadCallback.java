/*
 * Receives every ad of one native load as a single list, or a NoxEvent with code and message;
 * NativeAdManager posts failures to the main thread.
 */
package com.talvirio.sdk.core.listener;

import com.talvirio.sdk.core.entity.NativeAd2;
import com.talvirio.sdk.export.entity.NoxEvent;

import java.util.List;

/**
 * Outcome of loading native ads.
 */
public interface NativeAdLoadCallback {
    void onNativeAdLoadSuccess(List<NativeAd2> nativeAds);

    void onNativeAdLoadFailed(NoxEvent event);
}
