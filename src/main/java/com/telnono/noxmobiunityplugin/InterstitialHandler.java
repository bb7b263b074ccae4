/*
 * Turns placement loads and shows into proxy calls for the single game listener. Each call wraps
 * the listener current at that moment in a new proxy.
 */
package com.telnono.noxmobiunityplugin;

import com.talvirio.sdk.AdSdkFacade;
import com.talvirio.sdk.export.entity.AiadInterstitial;

/**
 * Interstitials for the game: fetched with AdCacheFetcher.fetchInterstitialAd, shown with
 * AdSdkFacade.showInterstitial. Every result reaches the game's NoxInterstitialListener through the
 * interstitial proxies.
 */
public class InterstitialHandler {
    /**
     * Captured by each proxy when a call is made, so setListener does not change loads or shows
     * already under way.
     */
    private NoxInterstitialListener listener;

    public void setListener(NoxInterstitialListener listener) {
        this.listener = listener;
    }

    /**
     * onInterstitialLoadSuccess comes once the placement's ad is cached, onInterstitialLoadFailed
     * when the fetch can't start or fails.
     */
    public void loadInterstitial(final String placementId) {
        final OnInterstitialLoadListenerProxy proxy = new OnInterstitialLoadListenerProxy(listener);
        // The success runnable only builds an AiadInterstitial carrying the placement id; the ad
        // itself stays in the SDK cache.
        PluginUtils.fetch(placementId, false, new Runnable() {
            @Override
            public void run() {
                AiadInterstitial interstitial = new AiadInterstitial();
                interstitial.setPlacementId(placementId);
                proxy.onInterstitialLoadSuccess(interstitial);
            }
        }, new PluginUtils.LoadFailure() {
            @Override
            public void onFailed(int errorCode, String errorMessage) {
                proxy.onInterstitialLoadFailed(errorCode, errorMessage);
            }
        });
    }

    public boolean isInterstitialReady(String placementId) {
        return AdSdkFacade.getInstance().isAdReady(placementId);
    }

    public void showInterstitial(final String placementId) {
        final OnInterstitialShowListenerProxy proxy = new OnInterstitialShowListenerProxy(listener);
        // The show call is posted with runOnMain, so callers on other threads can use it.
        PluginUtils.runOnMain(new Runnable() {
            @Override
            public void run() {
                AdSdkFacade.getInstance().showInterstitial(placementId, proxy);
            }
        });
    }
}
