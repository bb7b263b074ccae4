/*
 * Drives showing and audio playback by taking ads from AdCacheManager and passing them to
 * AdPresenter. Each show or play call takes the ad first, and that take also releases and
 * re-requests the placement's cache. Audio ads that are playing are tracked per placement id, so a
 * second play is refused and pause or resume can reach the ad's network adapter through
 * AdapterManager.
 */
package com.talvirio.sdk.cache;

import android.text.TextUtils;

import com.talvirio.sdk.SdkCore;
import com.talvirio.sdk.ads.configration.AdapterManager;
import com.talvirio.sdk.ads.mediation.AbstractAdapter;
import com.talvirio.sdk.ads.openads.callback.OpenAdEventCallback;
import com.talvirio.sdk.core.ad.AppOpenAd2;
import com.talvirio.sdk.core.ad.AudioAd;
import com.talvirio.sdk.core.ad.InterstitialAd2;
import com.talvirio.sdk.core.ad.RewardedVideoAd;
import com.talvirio.sdk.core.listener.AudioAdListener2;
import com.talvirio.sdk.crazycache.entity.AdRequestTempEntity;
import com.talvirio.sdk.export.entity.AdSize;
import com.talvirio.sdk.export.listener.OnAdCacheStartListener;
import com.talvirio.sdk.export.listener.OnInterstitialShowListener;
import com.talvirio.sdk.export.listener.OnRewardedVideoShowListener;

import java.util.HashMap;
import java.util.Map;

public class AdShowManager {
    public static AdShowManager instance;

    /**
     * Placement id to the audio ad started for it; this class removes an entry only in the
     * onAudioError callback.
     */
    private Map<String, AudioAd> playingAudioAds = new HashMap<>();

    public static AdShowManager getInstance() {
        if (instance == null) {
            instance = new AdShowManager();
        }
        return instance;
    }

    /**
     * Cache presence is read before request state is touched, so the result reflects the pools at
     * call time. A placement that SdkCore marks pending only has that mark cleared; any other
     * placement is re-requested from its stored AdRequestTempEntity, if one exists.
     */
    private boolean consumeShowAd(String placementId) {
        boolean flag = AdCacheManager.getInstance().hasAnyCache(placementId);
        if (SdkCore.getInstance().isPlacementPending(placementId)) {
            SdkCore.getInstance().removePendingPlacement(placementId);
        } else {
            AdRequestTempEntity requestTempEntity = AdCacheRequester.getInstance().getRequestTemp(placementId);
            if (requestTempEntity != null) {
                AdCacheRequester.getInstance().requestCache(requestTempEntity.getAdSize(), requestTempEntity.getPlacementId(), requestTempEntity.getNativeType());
            }
        }
        return flag;
    }

    /**
     * startSuccess fires as soon as requestCache returns, not when an ad finishes loading.
     */
    public void startAdCache(AdSize adSize, String placementId, int adType, OnAdCacheStartListener adCacheStartListener) {
        AdCacheRequester.getInstance().requestCache(adSize, placementId, adType);

        if (adCacheStartListener != null) {
            adCacheStartListener.startSuccess();
        }
    }

    public void playAudio(final String id, final AudioAdListener2 listener) {
        // A placement already in the map is refused with code -1, and the listener gets no other
        // call.
        if (isAudioPlaying(id)) {
            if (listener != null) {
                listener.onAudioError(-1, "audio is playing");
            }
            return;
        }
        final AudioAd audioAd = AdCacheManager.getInstance().takeAudioAd(id);

        // The id is recorded even when takeAudioAd returned null.
        playingAudioAds.put(id, audioAd);

        AdPresenter.getInstance().playAudio(audioAd, new AudioAdListener2() {
            
            @Override
            public void onAudioError(int code, String msg) {
                playingAudioAds.remove(id);
                if (listener != null) {
                    listener.onAudioError(code, msg);
                }
            }
        });
    }

    /**
     * The taken ad goes to the presenter as is, null included; the take has already triggered a
     * refill.
     */
    public void showOpenAd(String id, OpenAdEventCallback callback) {
        AppOpenAd2 appOpenAd = AdCacheManager.getInstance().takeAppOpenAd(id);
        AdPresenter.getInstance().showOpenAd(appOpenAd, callback);
    }

    public void showInterstitial(String id, OnInterstitialShowListener callback) {
        InterstitialAd2 interstitialAd = AdCacheManager.getInstance().takeInterstitial(id);
        AdPresenter.getInstance().showInterstitial(interstitialAd, callback);
    }

    public void showRewardedVideo(String id, OnRewardedVideoShowListener callback) {
        RewardedVideoAd rewardedVideoAd = AdCacheManager.getInstance().takeRewardedAd(id);
        AdPresenter.getInstance().showRewardedVideo(rewardedVideoAd, callback);
    }

    /**
     * Shows nothing itself; it returns consumeShowAd's cache check.
     */
    public boolean checkAndShow(String id) {
        return consumeShowAd(id);

    }

    public boolean isAudioPlaying(String placementId) {
        return playingAudioAds.containsKey(placementId);
    }

    /**
     * Each guard returns quietly: no entry, a null ad, no network source name, or no adapter
     * registered under that name.
     */
    public void pauseAudio(String placementId) {
        if (!playingAudioAds.containsKey(placementId)) {
            return;
        }
        AudioAd audioAd = playingAudioAds.get(placementId);
        if (audioAd == null) {
            return;
        }

        String networkSourceName = audioAd.getNetworkSourceName();
        if (TextUtils.isEmpty(networkSourceName)) {
            return;
        }
        AbstractAdapter adapter = AdapterManager.getInstance().getAdapter(networkSourceName);
        if (adapter == null) {
            return;
        }
        adapter.pauseAdapterAudioAd(audioAd);
    }

    /**
     * Same guard chain as pauseAudio, ending in the adapter's resume call.
     */
    public void resumeAudio(String placementId) {
        if (!playingAudioAds.containsKey(placementId)) {
            return;
        }
        AudioAd audioAd = playingAudioAds.get(placementId);
        if (audioAd == null) {
            return;
        }

        String networkSourceName = audioAd.getNetworkSourceName();
        if (TextUtils.isEmpty(networkSourceName)) {
            return;
        }
        AbstractAdapter adapter = AdapterManager.getInstance().getAdapter(networkSourceName);
        if (adapter == null) {
            return;
        }
        adapter.resumeAdapterAudioAd(audioAd);
    }
}
