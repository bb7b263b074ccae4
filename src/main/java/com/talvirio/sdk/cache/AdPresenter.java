/*
 * Routes a pooled ad to the adapter registered for the network name the ad carries, and lets that
 * adapter show it. Every show method checks in the same order. A null ad is reported first, then
 * an ad whose network resolves to no adapter, and either case ends the call before any adapter is
 * touched. Audio and app-open shows hand the caller's listener straight to the adapter.
 * Interstitial and rewarded shows log the placement and wrap the listener, so each adapter event
 * is forwarded only when a listener was given.
 */
package com.talvirio.sdk.cache;

import android.text.TextUtils;

import com.talvirio.sdk.ads.configration.AdapterManager;
import com.talvirio.sdk.ads.mediation.AbstractAdapter;
import com.talvirio.sdk.ads.mediation.VideoAdCallback;
import com.talvirio.sdk.ads.openads.callback.OpenAdEventCallback;
import com.talvirio.sdk.core.ad.AdBase;
import com.talvirio.sdk.core.ad.AppOpenAd2;
import com.talvirio.sdk.core.ad.AudioAd;
import com.talvirio.sdk.core.ad.InterstitialAd2;
import com.talvirio.sdk.core.ad.RewardedVideoAd;
import com.talvirio.sdk.core.listener.AudioAdListener2;
import com.talvirio.sdk.core.listener.InterstitialShowListener;
import com.talvirio.sdk.export.listener.OnInterstitialShowListener;
import com.talvirio.sdk.export.listener.OnRewardedVideoShowListener;
import com.talvirio.sdk.log.SdkLog;

/**
 * Shows an ad taken from the pools through the adapter of the network that loaded it and relays
 * the adapter's events to the app's listener. A missing ad reports "ad source is null", an ad
 * whose network has no adapter "network not support", both with code -1.
 */
public class AdPresenter {
    /**
     * Created on the first getInstance call. Creation is synchronized, so threads racing on that
     * first call still share one presenter, which holds no other state.
     */
    private static AdPresenter instance;

    public static synchronized AdPresenter getInstance() {
        if (instance == null) {
            instance = new AdPresenter();
        }
        return instance;
    }

    /**
     * An ad with a null or empty network name returns null without asking AdapterManager, so it
     * ends as "network not support". Any other name returns whatever adapter AdapterManager maps
     * it to, which may also be null.
     */
    private AbstractAdapter adapterOf(AdBase ad) {
        String network = ad.getNetworkSourceName();
        if (TextUtils.isEmpty(network)) {
            return null;
        }
        return AdapterManager.getInstance().getAdapter(network);
    }

    public void playAudio(AudioAd ad, AudioAdListener2 listener) {
        if (ad == null) {
            if (listener != null) listener.onAudioError(-1, "ad source is null");
            return;
        }
        AbstractAdapter adapter = adapterOf(ad);
        if (adapter == null) {
            if (listener != null) listener.onAudioError(-1, "network not support");
            return;
        }
        // The listener goes to the adapter unchanged, so a null listener reaches the adapter as
        // null; unlike the interstitial and rewarded paths, it is not wrapped.
        adapter.showAdapterAudioAd(ad, listener);
    }

    public void showOpenAd(AppOpenAd2 ad, OpenAdEventCallback callback) {
        if (ad == null) {
            if (callback != null) callback.onAdShowError(-1, "ad source is null");
            return;
        }
        AbstractAdapter adapter = adapterOf(ad);
        if (adapter == null) {
            if (callback != null) callback.onAdShowError(-1, "network not support");
            return;
        }
        // As with audio, the callback is passed to the adapter as given, possibly null.
        adapter.showAdapterAppOpenAd(ad, callback);
    }

    public void showInterstitial(final InterstitialAd2 ad, final OnInterstitialShowListener listener) {
        if (ad == null) {
            if (listener != null) listener.onInterstitialError(-1, "ad source is null");
            return;
        }
        AbstractAdapter adapter = adapterOf(ad);
        if (adapter == null) {
            if (listener != null) listener.onInterstitialError(-1, "network not support");
            return;
        }
        SdkLog.logSdk("[AdPresenter]work for pid:" + ad.getPlacementId() + ",show interstitial of " + ad.getNetworkSourceName());
        // The wrapper lets the adapter fire every event unconditionally, and each event is dropped
        // when the caller passed no listener.
        adapter.showAdapterInterstitialAd(ad, new InterstitialShowListener() {
            @Override
            public void onInterstitialClick() {
                if (listener != null) listener.onInterstitialClick();
            }

            @Override
            public void onInterstitialClose() {
                if (listener != null) listener.onInterstitialClose();
            }

            @Override
            public void onInterstitialError(int errorCode, String errorMessage) {
                if (listener != null) listener.onInterstitialError(errorCode, errorMessage);
            }

            @Override
            public void onInterstitialImpression() {
                if (listener != null) listener.onInterstitialImpression();
            }
        });
    }

    public void showRewardedVideo(final RewardedVideoAd ad, final OnRewardedVideoShowListener listener) {
        if (ad == null) {
            if (listener != null) listener.onRewardedVideoError(-1, "ad source is null");
            return;
        }
        AbstractAdapter adapter = adapterOf(ad);
        if (adapter == null) {
            if (listener != null) listener.onRewardedVideoError(-1, "network not support");
            return;
        }
        SdkLog.logSdk("[AdPresenter]work for pid:" + ad.getPlacementId() + ",show rewarded video of " + ad.getNetworkSourceName());
        // Adapter video events map one to one onto the rewarded-video listener's events, and none
        // is filtered or reordered here.
        adapter.showAdapterRewardedVideo(ad, new VideoAdCallback() {
            @Override
            public void onVideoStart() {
                if (listener != null) listener.onRewardedVideoStart();
            }

            @Override
            public void onVideoPlaying() {
                if (listener != null) listener.onRewardedVideoPlaying();
            }

            @Override
            public void onVideoClick() {
                if (listener != null) listener.onRewardedVideoClick();
            }

            @Override
            public void onVideoFinish() {
                if (listener != null) listener.onRewardedVideoFinish();
            }

            @Override
            public void onVideoClose() {
                if (listener != null) listener.onRewardedVideoClose();
            }

            @Override
            public void onVideoError(int errorCode, String errorMessage) {
                if (listener != null) listener.onRewardedVideoError(errorCode, errorMessage);
            }

            @Override
            public void onVideoAdEvent(String rewardName, String placementId) {
                // Only the reward name is passed on; the placement id the adapter reports is
                // dropped, so the app tells placements apart only by which listener it supplied.
                if (listener != null) listener.onRewardedVideoRewarded(rewardName);
            }
        });
    }
}
