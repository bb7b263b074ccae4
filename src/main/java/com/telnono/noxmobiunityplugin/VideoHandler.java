/*
 * Loads and shows plain videos for the game through the rewarded machinery. loadVideo passes
 * rewarded true to PluginUtils.fetch, as the rewarded handler does, and reports success once the
 * placement is cached. showVideo posts the SDK show to the main thread and hands it an adapter.
 * The adapter translates each rewarded-video event into the matching video event on a video proxy.
 */
package com.telnono.noxmobiunityplugin;

import com.talvirio.sdk.AdSdkFacade;
import com.talvirio.sdk.export.entity.AiadVideo;
import com.talvirio.sdk.export.listener.OnRewardedVideoShowListener;

/**
 * Plain video ads for the game. A video runs on the rewarded-video placements of the SDK (fetched
 * with AdCacheFetcher.fetchRewardedAd, shown with AdSdkFacade.showRewardedVideo); its reward is not
 * passed on. Every result reaches the game's NoxVideoAdListener through the video proxies.
 */
public class VideoHandler {
    /**
     * Read when each load or show starts; each call wraps the listener that is current at that
     * moment.
     */
    private NoxVideoAdListener listener;

    public void setListener(NoxVideoAdListener listener) {
        this.listener = listener;
    }

    /**
     * onLoadSuccess comes once the placement's video is cached, onLoadFailed when the fetch can't
     * start or fails.
     */
    public void loadVideo(final String placementId) {
        // The listener is captured now, so a later setListener does not redirect this load.
        final OnVideoLoadListenerProxy proxy = new OnVideoLoadListenerProxy(listener);
        // true selects fetchRewardedAd: plain videos share the SDK's rewarded placements.
        PluginUtils.fetch(placementId, true, new Runnable() {
            @Override
            public void run() {
                // The game receives a new AiadVideo that holds only the placement id.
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

    public boolean isVideoReady(String placementId) {
        // The same readiness check the rewarded handler uses, by placement id only.
        return AdSdkFacade.getInstance().isAdReady(placementId);
    }

    public void showVideo(final String placementId) {
        // Built before the post, so the show reports to the listener that was set when showVideo
        // was called.
        final OnVideoShowListenerProxy proxy = new OnVideoShowListenerProxy(listener);
        PluginUtils.runOnMain(new Runnable() {
            @Override
            public void run() {
                // Each rewarded callback is forwarded one to one to the proxy's video counterpart,
                // and errors keep their code and message.
                AdSdkFacade.getInstance().showRewardedVideo(placementId, new OnRewardedVideoShowListener() {
                    @Override
                    public void onRewardedVideoStart() {
                        proxy.onVideoStart();
                    }

                    @Override
                    public void onRewardedVideoPlaying() {
                        proxy.onVideoPlaying();
                    }

                    @Override
                    public void onRewardedVideoClick() {
                        proxy.onVideoClick();
                    }

                    @Override
                    public void onRewardedVideoFinish() {
                        proxy.onVideoFinish();
                    }

                    @Override
                    public void onRewardedVideoClose() {
                        proxy.onVideoClose();
                    }

                    @Override
                    public void onRewardedVideoError(int errorCode, String errorMessage) {
                        proxy.onVideoError(errorCode, errorMessage);
                    }

                    @Override
                    public void onRewardedVideoRewarded(String reward) {
                    }
                });
            }
        });
    }
}
