/*
 * Forwards every call to another singleton and keeps no state of its own, so this class only fixes
 * which arguments each format sends. Every load ends in the single startAdCache entry, and loads
 * differ only in size and native type. Shows and audio control go to AdShowManager by placement
 * id, and readiness asks AdCacheManager.
 */
package com.talvirio.sdk.cache;

import com.talvirio.sdk.ads.openads.callback.OpenAdEventCallback;
import com.talvirio.sdk.core.listener.AudioAdListener2;
import com.talvirio.sdk.export.entity.AdSize;
import com.talvirio.sdk.export.listener.OnAdCacheStartListener;
import com.talvirio.sdk.export.listener.OnInterstitialShowListener;
import com.talvirio.sdk.export.listener.OnRewardedVideoShowListener;

/**
 * Hands checked placements of the own waterfall on: loads go to AdCacheRequester through
 * AdShowManager.startAdCache, readiness to the pools, shows and audio to AdShowManager. The
 * third request value is the native type (-1 for formats without one).
 */
public class MediationDispatcher {
    /**
     * Created lazily under the class lock by getInstance.
     */
    private static MediationDispatcher instance;

    public static synchronized MediationDispatcher getInstance() {
        if (instance == null) {
            instance = new MediationDispatcher();
        }
        return instance;
    }

    /**
     * Takes the native type first, unlike loadBannerAd, but both send the same three values to
     * startAdCache in the same order.
     */
    public void loadNativeAd(int nativeType, AdSize adSize, String placementId, OnAdCacheStartListener listener) {
        AdShowManager.getInstance().startAdCache(adSize, placementId, nativeType, listener);
    }

    public void loadBannerAd(AdSize adSize, String placementId, int nativeType, OnAdCacheStartListener listener) {
        AdShowManager.getInstance().startAdCache(adSize, placementId, nativeType, listener);
    }

    /**
     * Full-screen formats carry no size, so null and -1 are sent, exactly as for rewarded video.
     */
    public void loadInterstitialAd(String placementId, OnAdCacheStartListener listener) {
        AdShowManager.getInstance().startAdCache(null, placementId, -1, listener);
    }

    public void loadRewardedVideoAd(String placementId, OnAdCacheStartListener listener) {
        AdShowManager.getInstance().startAdCache(null, placementId, -1, listener);
    }

    /**
     * Audio keeps the caller's size but always sends native type -1.
     */
    public void loadAudioAd(AdSize adSize, String placementId, OnAdCacheStartListener listener) {
        AdShowManager.getInstance().startAdCache(adSize, placementId, -1, listener);
    }

    /**
     * True while either pool holds an ad of the placement.
     */
    public boolean isAdReady(String placementId) {
        return AdCacheManager.getInstance().hasAnyCache(placementId);
    }

    /**
     * Show calls pass only the placement id; choosing which cached ad to show is left to
     * AdShowManager.
     */
    public void showInterstitial(String placementId, OnInterstitialShowListener listener) {
        AdShowManager.getInstance().showInterstitial(placementId, listener);
    }

    public void showRewardedVideo(String placementId, OnRewardedVideoShowListener listener) {
        AdShowManager.getInstance().showRewardedVideo(placementId, listener);
    }

    public void showAppOpenAd(String placementId, OpenAdEventCallback callback) {
        AdShowManager.getInstance().showOpenAd(placementId, callback);
    }

    public void showAudioAd(String placementId, AudioAdListener2 listener) {
        AdShowManager.getInstance().playAudio(placementId, listener);
    }

    /**
     * Resumes the placement's playing audio ad.
     */
    public void playAudio(String placementId) {
        AdShowManager.getInstance().resumeAudio(placementId);
    }

    /**
     * Pauses the placement's playing audio ad.
     */
    public void stopAudio(String placementId) {
        AdShowManager.getInstance().pauseAudio(placementId);
    }
}
