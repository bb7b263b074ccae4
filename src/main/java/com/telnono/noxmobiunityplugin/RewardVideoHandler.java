/*
 * Loads and shows rewarded videos for the game. A load goes through PluginUtils.fetch with
 * rewarded set to true and reports success once the placement is cached. A show is posted to the
 * main thread, and the SDK's show callbacks go straight to a show proxy.
 */
package com.telnono.noxmobiunityplugin;

import com.talvirio.sdk.AdSdkFacade;
import com.talvirio.sdk.export.entity.AiadVideo;

/**
 * Rewarded videos for the game: fetched with AdCacheFetcher.fetchRewardedAd, shown with
 * AdSdkFacade.showRewardedVideo. Every result reaches the game's NoxRewardVideoAdListener through
 * the rewarded-video proxies.
 */
public class RewardVideoHandler {
    /**
     * Read at each load or show call; a listener set later does not reach proxies that were
     * already built.
     */
    private NoxRewardVideoAdListener listener;

    public void setListener(NoxRewardVideoAdListener listener) {
        this.listener = listener;
    }

    /**
     * onLoadSuccess comes once the placement's video is cached, onLoadFailed when the fetch can't
     * start or fails.
     */
    public void loadRewardVideo(final String placementId) {
        // The proxy takes the listener that is current now, so this load reports to that listener
        // even if setListener is called before it finishes.
        final OnRewardVideoLoadListenerProxy proxy = new OnRewardVideoLoadListenerProxy(listener);
        PluginUtils.fetch(placementId, true, new Runnable() {
            @Override
            public void run() {
                // The success result is a new AiadVideo that carries only the placement id; no ad
                // object from the SDK is passed through.
                AiadVideo video = new AiadVideo();
                video.setPlacementId(placementId);
                proxy.onLoadSuccess(video);
            }
        }, new PluginUtils.LoadFailure() {
            @Override
            public void onFailed(int errorCode, String errorMessage) {
                proxy.onLoadFailed(errorCode, errorMessage);
            }
        });
    }

    public boolean isRewardVideoReady(String placementId) {
        // Readiness is checked by placement id only; it does not check which kind of ad is cached.
        return AdSdkFacade.getInstance().isAdReady(placementId);
    }

    public void showRewardVideo(final String placementId) {
        final OnRewardVideoShowListenerProxy proxy = new OnRewardVideoShowListenerProxy(listener);
        PluginUtils.runOnMain(new Runnable() {
            @Override
            public void run() {
                AdSdkFacade.getInstance().showRewardedVideo(placementId, proxy);
            }
        });
    }
}
