/*
 * Checks a placement before handing load, show and audio-control requests to MediationDispatcher.
 * Load methods share validatePlacement, which looks the placement up in AdPlacementManager and
 * reports problems through OnAdCacheStartListener.startFailed. Show methods repeat the same three
 * checks inline against AdConfigManager and report through each listener's own error method. The
 * checks require a non-empty id, a known placement, and a placement type equal to the number fixed
 * by the method: 2 native, 3 rewarded video, 4 banner, 5 interstitial, 6 audio and 7 app open.
 * Only after all checks pass is the dispatcher called.
 */
package com.talvirio.sdk.cache;

import android.text.TextUtils;

import com.talvirio.sdk.ads.configration.AdPlacementManager;
import com.talvirio.sdk.ads.openads.callback.OpenAdEventCallback;
import com.talvirio.sdk.common.util.Logger;
import com.talvirio.sdk.config.manager.AdConfigManager;
import com.talvirio.sdk.core.listener.AudioAdListener2;
import com.talvirio.sdk.entity.PlacementEntity;
import com.talvirio.sdk.export.entity.AdSize;
import com.talvirio.sdk.export.listener.OnAdCacheStartListener;
import com.talvirio.sdk.export.listener.OnInterstitialShowListener;
import com.talvirio.sdk.export.listener.OnRewardedVideoShowListener;
import com.talvirio.sdk.utils.AdSizeUtils;

public class MediationManager {
    private static MediationManager instance = null;

    public static MediationManager getInstance() {
        if(instance == null){
            instance = new MediationManager();
        }
        return instance;
    }

    /**
     * Type 6 is the value the audio methods of this class accept; empty ids and unknown placements
     * count as non-audio.
     */
    private boolean isAudioPlacement(String placementId){
        if(TextUtils.isEmpty(placementId)) return false;

        PlacementEntity placementEntity = AdConfigManager.getInstance().getPlacement(placementId);
        Logger.log("MediationManager", "invalid----" + placementEntity + "----placement:" + placementId);
        if (null == placementEntity) {
            return false;
        }

        if (placementEntity.getAdType() == 6) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns true when the caller must stop, after sending exactly one startFailed. For example,
     * a placement of type 5 passed to loadNativeAd, which expects 2, fails with "ad type is
     * wrong".
     */
    private boolean validatePlacement(String placementId, int adType, OnAdCacheStartListener listener){
        if(TextUtils.isEmpty(placementId)){
            if(null != listener) listener.startFailed(-1, "no placement");
            return true;
        }

        PlacementEntity placementEntity = AdPlacementManager.getInstance().getPlacement(placementId);
        Logger.log("MediationManager", "invalid----" + placementEntity + "----placement:" + placementId);
        if (null == placementEntity) {
            if(null != listener) listener.startFailed(-1, "placement not available");
            return true;
        }

        // Compared as an int value, while the show methods below compare with != against an int
        // literal.
        if (placementEntity.getAdType().intValue() != adType) {
            if(null != listener) listener.startFailed(-1, "ad type is wrong,check your placement id!");
            return true;
        }

        return false;
    }

    public void loadNativeAd(int nativeType, AdSize adSize, String placementId, OnAdCacheStartListener cacheStartListener) {
        if(validatePlacement(placementId, 2, cacheStartListener)) return;
        MediationDispatcher.getInstance().loadNativeAd(nativeType, adSize, placementId, cacheStartListener);
    }

    public void loadBannerAd(AdSize adSize, String placementId, int nativeType, OnAdCacheStartListener cacheStartListener){
        if(validatePlacement(placementId, 4, cacheStartListener)) return;

        // The type check runs first, so a wrong placement type is reported ahead of a missing
        // AdSize.
        AdSizeUtils.checkAdSize(adSize);
        // A null size is rejected here, after checkAdSize has already run on it.
        if(null == adSize){
            if(null != cacheStartListener) cacheStartListener.startFailed(-1, "you must forget set AdSize");
            return;
        }

        MediationDispatcher.getInstance().loadBannerAd(adSize, placementId, nativeType, cacheStartListener);
    }

    /**
     * @param placementId placement ID
     * @param listener listener
     */
    public void showAudioAd(String placementId, AudioAdListener2 listener){
        if(TextUtils.isEmpty(placementId)){
            if(null != listener) listener.onAudioError(-1, "no placement");
            return;
        }

        // Show paths look the placement up in AdConfigManager, whereas load paths go through
        // AdPlacementManager.
        PlacementEntity placementEntity = AdConfigManager.getInstance().getPlacement(placementId);
        Logger.log("MediationManager", "invalid----" + placementEntity + "----placement:" + placementId);
        if (null == placementEntity) {
            if(null != listener) listener.onAudioError(-1, "placement not available");
            return;
        }

        if (placementEntity.getAdType() != 6) {
            if(null != listener) listener.onAudioError(-1, "ad type is wrong,check your placement id!");
            return;
        }

        MediationDispatcher.getInstance().showAudioAd(placementId, listener);
    }

    public void showAppOpenAd(String placementId, OpenAdEventCallback listener){
        if(TextUtils.isEmpty(placementId)){
            if(null != listener) listener.onAdShowError(-1, "no placement");
            return;
        }

        PlacementEntity placementEntity = AdConfigManager.getInstance().getPlacement(placementId);
        Logger.log("MediationManager", "invalid----" + placementEntity + "----placement:" + placementId);
        if (null == placementEntity) {
            if(null != listener) listener.onAdShowError(-1, "placement not available");
            return;
        }

        if (placementEntity.getAdType() != 7) {
            if(null != listener) listener.onAdShowError(-1, "ad type is wrong,check your placement id!");
            return;
        }

        // Only placements of type 7 reach the dispatcher; every other case goes to onAdShowError
        // with code -1.
        MediationDispatcher.getInstance().showAppOpenAd(placementId, listener);
    }

    public void loadInterstitialAd(String placementId, OnAdCacheStartListener cacheStartListener){
        if(validatePlacement(placementId, 5, cacheStartListener)) return;
        MediationDispatcher.getInstance().loadInterstitialAd(placementId, cacheStartListener);
    }

    public void showInterstitial(String placementId, OnInterstitialShowListener listener){
        if(TextUtils.isEmpty(placementId)){
            if(null != listener) listener.onInterstitialError(-1, "no placement");
            return;
        }

        PlacementEntity placementEntity = AdConfigManager.getInstance().getPlacement(placementId);
        Logger.log("MediationManager", "invalid----" + placementEntity + "----placement:" + placementId);
        if (null == placementEntity) {
            if(null != listener) listener.onInterstitialError(-1, "placement not available");
            return;
        }

        if (placementEntity.getAdType() != 5) {
            if(null != listener) listener.onInterstitialError(-1, "ad type is wrong,check your placement id!");
            return;
        }

        // Only type 5 placements reach the dispatcher; each earlier failure goes to
        // onInterstitialError with code -1.
        MediationDispatcher.getInstance().showInterstitial(placementId, listener);
    }

    public void showRewardedVideo(String placementId, OnRewardedVideoShowListener listener){
        if(TextUtils.isEmpty(placementId)){
            if(null != listener) listener.onRewardedVideoError(-1, "no placement");
            return;
        }

        PlacementEntity placementEntity = AdConfigManager.getInstance().getPlacement(placementId);
        Logger.log("MediationManager", "invalid----" + placementEntity + "----placement:" + placementId);
        if (null == placementEntity) {
            if(null != listener) listener.onRewardedVideoError(-1, "placement not available");
            return;
        }

        if (placementEntity.getAdType() != 3) {
            if(null != listener) listener.onRewardedVideoError(-1, "ad type is wrong,check your placement id!");
            return;
        }

        // Only type 3 placements reach the dispatcher; each earlier failure goes to
        // onRewardedVideoError with code -1.
        MediationDispatcher.getInstance().showRewardedVideo(placementId, listener);
    }

    /**
     * @param adSize ad size
     * @param placementId placement ID
     * @param cacheStartListener listener
     */
    public void loadAudioAd(AdSize adSize, String placementId, OnAdCacheStartListener cacheStartListener){
        // Audio loads use type 6, the same value isAudioPlacement checks.
        if(validatePlacement(placementId, 6, cacheStartListener)) return;
        MediationDispatcher.getInstance().loadAudioAd(adSize, placementId, cacheStartListener);
    }

    public boolean isAdReady(String placementId){
        // An invalid placement returns false without asking the dispatcher; no ad type is checked
        // here.
        if(!AdConfigManager.getInstance().isPlacementValid(placementId)){
            return false;
        }

        return MediationDispatcher.getInstance().isAdReady(placementId);
    }

    /**
     * @param placementId placement ID
     */
    public void playAudio(String placementId){
        // There is no listener to notify, so an empty, unknown or non-audio placement is ignored
        // silently.
        if(!isAudioPlacement(placementId)) return;
        MediationDispatcher.getInstance().playAudio(placementId);
    }

    public void loadRewardedVideoAd(String placementId, OnAdCacheStartListener cacheStartListener){
        if(validatePlacement(placementId, 3, cacheStartListener)) return;
        MediationDispatcher.getInstance().loadRewardedVideoAd(placementId, cacheStartListener);
    }

    /**
     * @param placementId placement ID
     */
    public void stopAudio(String placementId){
        // Uses the same silent audio-type gate as playAudio.
        if(!isAudioPlacement(placementId)) return;
        MediationDispatcher.getInstance().stopAudio(placementId);
    }
}
