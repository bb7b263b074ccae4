/*
 * Contract for interstitials: load, check availability by ad id, then show the loaded
 * InterstitialAd2 with a show listener.
 */
package com.talvirio.sdk.ads.mediation.capability;

import android.content.Context;

import com.talvirio.sdk.core.ad.InterstitialAd2;
import com.talvirio.sdk.core.listener.InterstitialLoadListener;
import com.talvirio.sdk.core.listener.InterstitialShowListener;
import com.talvirio.sdk.entity.AdUnitEntity;

/**
 * An adapter that loads and shows interstitials (AbstractAdapter tests it as interstitial support).
 */
public interface InterstitialAdCapable {

    /**
     * Takes no AdSize, unlike the banner, native and app-open loads.
     */
    void loadInterstitialAd(Context context, String placementId, String sourceId, String adId, AdUnitEntity adUnit, InterstitialLoadListener listener);

    boolean isInterstitialAvailable(String adId);

    void showInterstitialAd(Context context, InterstitialAd2 interstitialAd, InterstitialShowListener listener);
}
