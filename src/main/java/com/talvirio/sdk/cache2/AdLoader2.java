/*
 * Every load method resolves the network first. When none is set, it fails the listener with "no
 * source" before any config request. A load reaches AdCacheManager only after AdConfigManager
 * reports the config fetched, and a failed fetch reports "get config file error" instead. Show and
 * readiness calls resolve the network again at call time, so they follow what remote config names
 * then, which can differ from the network used at load. The Telnono test in hasSource separates
 * placements served here from the own waterfall.
 */
package com.talvirio.sdk.cache2;

import android.text.TextUtils;

import com.talvirio.sdk.ads.configration.PlacementCache;
import com.talvirio.sdk.ads.openads.callback.OpenAdEventCallback;
import com.talvirio.sdk.config.manager.AdConfigManager;
import com.talvirio.sdk.entity.PlacementEntity;
import com.talvirio.sdk.export.entity.AdSize;
import com.talvirio.sdk.export.listener.OnAdCacheStartListener;
import com.talvirio.sdk.export.listener.OnInterstitialShowListener;
import com.talvirio.sdk.export.listener.OnRewardedVideoShowListener;
import com.talvirio.sdk.loader.config.ConfigCallback;

/**
 * Front of the remote-config pipeline: a placement loads on the one network its remote config
 * names (source_&lt;pid&gt;, or native_banner_source_&lt;pid&gt; for a native-banner key). Loads first
 * get the placement's config from the ad server and then cache through AdCacheManager; readiness
 * and shows go to AdCacheManager with that network.
 */
public class AdLoader2 {
    /**
     * Keys with this prefix read their network from the native-banner entry, and in
     * loadNativeConfig they borrow the config of the key with the prefix cut off.
     */
    private static final String NATIVE_BANNER_PREFIX = "native_banner_";
    private static AdLoader2 instance;

    public static synchronized AdLoader2 getInstance() {
        if (instance == null) {
            instance = new AdLoader2();
        }
        return instance;
    }

    /**
     * A null or empty id gives null, which every caller treats as no source.
     */
    private String getNetwork(String placementId) {
        if (TextUtils.isEmpty(placementId)) {
            return null;
        }
        if (placementId.startsWith(NATIVE_BANNER_PREFIX)) {
            return RemoteConfigManager.getInstance().getNativeBannerSource(placementId);
        }
        return RemoteConfigManager.getInstance().getAdSource(placementId);
    }

    /**
     * Requests the config, then runs the load; a config failure is told to the listener.
     */
    private void withConfig(String placementId, final OnAdCacheStartListener listener, final Runnable load) {
        // The load is deferred into onSuccess, so AdCacheManager is reached only once the server
        // config has arrived.
        AdConfigManager.getInstance().requestConfig(placementId, new ConfigCallback() {
            @Override
            public void onSuccess() {
                load.run();
            }

            @Override
            public void onFailure() {
                if (listener != null) {
                    listener.startFailed(-1, "get config file error");
                }
            }
        });
    }

    public void loadBannerConfig(final AdSize adSize, final String placementId, final int nativeType, final OnAdCacheStartListener listener) {
        final String network = getNetwork(placementId);
        // Checked before the config request, so a placement without a network costs no server
        // call.
        if (TextUtils.isEmpty(network)) {
            if (listener != null) listener.startFailed(-1, "no source");
            return;
        }
        withConfig(placementId, listener, new Runnable() {
            @Override
            public void run() {
                AdCacheManager.getInstance().cacheBannerAd(placementId, network, adSize, nativeType, listener);
            }
        });
    }

    /**
     * A native-banner key has no config of its own on the server: it gets a native copy of its
     * banner placement's config.
     */
    public void loadNativeConfig(final int nativeType, final AdSize adSize, final String placementId, final OnAdCacheStartListener listener) {
        final String network = getNetwork(placementId);
        if (TextUtils.isEmpty(network)) {
            if (listener != null) listener.startFailed(-1, "no source");
            return;
        }
        // Example: "native_banner_123" requests the config of "123". It then stores a type-2
        // placement under the full key with that config's bid request and session ids, registers
        // it in PlacementCache as well, and caches the native ad under the full key on the network
        // of its own native-banner entry.
        final boolean nativeBanner = placementId.startsWith(NATIVE_BANNER_PREFIX);
        final String configId = nativeBanner ? placementId.substring(NATIVE_BANNER_PREFIX.length()) : placementId;
        withConfig(configId, listener, new Runnable() {
            @Override
            public void run() {
                if (nativeBanner) {
                    PlacementEntity base = AdConfigManager.getInstance().getPlacement(configId);
                    PlacementEntity nativePlacement = new PlacementEntity();
                    nativePlacement.setPlacementId(placementId);
                    // Type 2 is the value MediationTaskTracker sends to requestNativeAd.
                    nativePlacement.setAdType(2);
                    nativePlacement.setBidRequestId(base.getBidRequestId());
                    nativePlacement.setConfigSessionId(base.getConfigSessionId());
                    AdConfigManager.getInstance().storeConfig(placementId, nativePlacement, false);
                    PlacementCache.getInstance().putPlacement(placementId, nativePlacement);
                }
                // Plain native keys skip the copy and cache as soon as their own config arrives.
                AdCacheManager.getInstance().cacheNativeAd(placementId, network, adSize, nativeType, listener);
            }
        });
    }

    public void loadInterstitialConfig(final String placementId, final OnAdCacheStartListener listener) {
        final String network = getNetwork(placementId);
        if (TextUtils.isEmpty(network)) {
            if (listener != null) listener.startFailed(-1, "no source");
            return;
        }
        withConfig(placementId, listener, new Runnable() {
            @Override
            public void run() {
                AdCacheManager.getInstance().cacheInterstitialAd(placementId, network, listener);
            }
        });
    }

    public void loadRewardedConfig(final String placementId, final OnAdCacheStartListener listener) {
        final String network = getNetwork(placementId);
        if (TextUtils.isEmpty(network)) {
            if (listener != null) listener.startFailed(-1, "no source");
            return;
        }
        withConfig(placementId, listener, new Runnable() {
            @Override
            public void run() {
                AdCacheManager.getInstance().cacheRewardedVideoAd(placementId, network, listener);
            }
        });
    }

    /**
     * First load of an app-open placement; later loads follow each show in AdCacheManager.
     */
    public void loadAppOpenConfig(final String placementId, final OnAdCacheStartListener listener) {
        final String network = getNetwork(placementId);
        if (TextUtils.isEmpty(network)) {
            if (listener != null) listener.startFailed(-1, "no source");
            return;
        }
        withConfig(placementId, listener, new Runnable() {
            @Override
            public void run() {
                AdCacheManager.getInstance().preloadAppOpenAd(placementId, network, listener);
            }
        });
    }

    /**
     * True when remote config gives the placement a network other than the own "Telnono"
     * waterfall.
     */
    public boolean hasSource(String placementId) {
        String network = getNetwork(placementId);
        // Compared ignoring case, so "telnono" or "TELNONO" also counts as no source here.
        return !TextUtils.isEmpty(network) && !"Telnono".equalsIgnoreCase(network);
    }

    /**
     * Asks AdCacheManager whether the placement's ad can be shown (a miss starts a reload there).
     */
    public boolean isSourceReady(String placementId) {
        // Unlike hasSource, this does not exclude a Telnono network; it is passed to
        // AdCacheManager like any other.
        String network = getNetwork(placementId);
        if (TextUtils.isEmpty(network)) {
            return false;
        }
        return AdCacheManager.getInstance().isAdAvailable(network, placementId);
    }

    /**
     * True while AdCacheManager holds an ad of the placement's type, without asking the adapter.
     */
    public boolean hasCachedAd(String placementId) {
        // hasSource runs first, so a Telnono or sourceless placement returns false without
        // touching the cache.
        return hasSource(placementId) && AdCacheManager.getInstance().getAdByType(placementId) != null;
    }

    /**
     * True for a placement whose source comes from remote config.
     */
    public boolean isDspPlacement(String placementId) {
        // The same test as hasSource, so a Telnono placement is never reported as DSP.
        return hasSource(placementId);
    }

    public void showInterstitial(String placementId, OnInterstitialShowListener listener) {
        // Resolved at show time. An empty network fails the listener with -1 before AdCacheManager
        // is asked.
        String network = getNetwork(placementId);
        if (TextUtils.isEmpty(network)) {
            if (listener != null) listener.onInterstitialError(-1, "no source");
            return;
        }
        AdCacheManager.getInstance().showInterstitialAd(network, placementId, listener);
    }

    public void showRewardedVideo(String placementId, OnRewardedVideoShowListener listener) {
        String network = getNetwork(placementId);
        if (TextUtils.isEmpty(network)) {
            if (listener != null) listener.onRewardedVideoError(-1, "no source");
            return;
        }
        AdCacheManager.getInstance().showRewardedVideoAd(network, placementId, listener);
    }

    public void showCachedAppOpenAd(String placementId, OpenAdEventCallback callback) {
        // As for the other shows, the network is looked up afresh, and an empty one fails the
        // callback with -1.
        String network = getNetwork(placementId);
        if (TextUtils.isEmpty(network)) {
            if (callback != null) callback.onAdShowError(-1, "no source");
            return;
        }
        AdCacheManager.getInstance().showAppOpenAd(network, placementId, callback);
    }
}
