/*
 * Starts cached ad fetches for native, banner, interstitial and rewarded placements by gating each
 * request, recording it, and triggering config retrieval followed by a mediation load. Each public
 * fetch first calls checkCanFetch, which needs the main context registered and initialized and
 * queues the placement in AdCacheManager, so a second fetch for the same id is ignored. For most
 * formats the remote config then decides the key: a source check may swap in a cached source id,
 * or a separate AdLoader2 path loads the placement and may return early. Otherwise a
 * ConfigRequestTempEntity is cached under the key, prebid and offline requests start, and
 * requestConfig's success callback begins the mediation load. A config failure removes the
 * placement from the queue and reports the error to the listener.
 */
package com.talvirio.sdk;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.talvirio.sdk.ads.configration.AdPlacementManager;
import com.talvirio.sdk.ads.configration.PlacementCache;
import com.talvirio.sdk.ads.offline.OfflineAdManager;
import com.talvirio.sdk.ads.offline.SpecialOfflineAdManager;
import com.talvirio.sdk.cache.AdCacheManager;
import com.talvirio.sdk.cache.MediationManager;
import com.talvirio.sdk.cache.PlacementConfigLoader;
import com.talvirio.sdk.cache2.AdLoader2;
import com.talvirio.sdk.cache2.RemoteConfigManager;
import com.talvirio.sdk.constant.Constants;
import com.talvirio.sdk.context.base.BaseContext;
import com.talvirio.sdk.core.MainContext;
import com.talvirio.sdk.bidding.BiddingManager;
import com.talvirio.sdk.crazycache.entity.ConfigRequestTempEntity;
import com.talvirio.sdk.entity.AdUnitEntity;
import com.talvirio.sdk.entity.PlacementEntity;
import com.talvirio.sdk.export.entity.AdSize;
import com.talvirio.sdk.export.listener.OnAdCacheStartListener;
import com.talvirio.sdk.config.manager.AdConfigManager;
import com.talvirio.sdk.loader.config.ConfigCallback;
import com.talvirio.sdk.log.SdkLog;
import com.talvirio.sdk.context.registry.ContextRegistry;
import com.talvirio.sdk.support.builder.EntityBuilder;
import com.talvirio.sdk.util.RequestExecutor;
import com.talvirio.sdk.utils.KeyValueStore;
import com.talvirio.sdk.utils.MetaDataUtils;

public class AdCacheFetcher {

    /**
     * Native type for the next banner fetch. fetchBannerAd copies it and resets it to -1, so a
     * value applies to one banner request only.
     */
    private int nativeType = -1;
    /**
     * Size that fetchNativeAd passes to both the cached request and loadNativeAd.
     */
    private AdSize defaultSize;
    /**
     * Set by setBannerSize and read by every banner fetch; each setBannerSize call replaces it
     * with a new AdSize.
     */
    private AdSize bannerSize;
    /**
     * Size used by fetchNativeAdWithType for the cached request, the prebid request, the special
     * offline request and loadNativeAd.
     */
    private AdSize nativeSize;


    public AdCacheFetcher() {

    }

    /**
     * Builds a default AdMob placement config from the manifest meta-data and starts the interstitial load.
     */
    private void loadConfigForPlacement(Context context, String placementId, OnAdCacheStartListener listener) {
        // Does nothing for a null context, an empty id, or when the remote config has default
        // AdMob loading turned off for this placement. fetchInterstitialAd can pass a null context
        // when no main context is registered.
        if (context == null || TextUtils.isEmpty(placementId) || !RemoteConfigManager.getInstance().isDefaultAdmobEnable(placementId)) {
            return;
        }
        String adRequestModel = context.getString(R.string.a);
        // Builds the placement template from a string resource. The first ad unit of its high
        // request pool is then overwritten with the app id and ad unit id read from manifest
        // meta-data, so get(0) assumes the template holds at least one ad request setting.
        PlacementEntity placement = new EntityBuilder<PlacementEntity>(PlacementEntity.class, null).addParam(0, adRequestModel).build();
        placement.setPlacementId(placementId);
        String appId = MetaDataUtils.getMetaData(context, "com.google.android.gms.ads.APPLICATION_ID");
        String adUnitId = MetaDataUtils.getMetaData(context, "com.google.android.gms.ads.APP_OPEN_INTER_ADMOB_ADUNITID");

        AdUnitEntity adUnitEntity = placement.getTelnonoMediationConfig().getHighRequestPool().getAdRequestSettings().get(0);
        adUnitEntity.setNetworkAppId(appId);
        adUnitEntity.setAdUnitId(adUnitId);

        // The placement is registered in both AdConfigManager and PlacementCache under placementId
        // before the native warm-up and the interstitial load start.
        AdConfigManager.getInstance().storeConfig(placementId, placement, true);
        PlacementCache.getInstance().putPlacement(placementId, placement);

        AdPlacementManager.getInstance().warmUpNative(context, placementId);

        MediationManager.getInstance().loadInterstitialAd(placementId, listener);
    }

    private boolean isSdkInitialized() {
        // The registry entry is cast to MainContext. When nothing is registered under this name,
        // the SDK counts as not initialized.
        MainContext context = (MainContext) ContextRegistry.get("aiad_main_context");
        return context != null && context.isInitialized();
    }

    /**
     * Returns true when the fetch must not go on; otherwise marks the placement as queued.
     */
    private boolean checkCanFetch(String placementId, OnAdCacheStartListener adCacheStartListener) {
        // Checks run in a fixed order: initialization, then a non-empty id, then the queue. The
        // first two report to the listener, while a repeat fetch only logs a warning and leaves
        // the listener uncalled.
        if (!isSdkInitialized()) {
            if (adCacheStartListener != null) {
                adCacheStartListener.startFailed(-1, "not init");
            }
            return true;
        }

        if (TextUtils.isEmpty(placementId)) {
            if (adCacheStartListener != null) {
                adCacheStartListener.startFailed(-1, "Params error!PlacementId can not be null!");
            }
            return true;
        }

        if (AdCacheManager.getInstance().isPlacementQueued(placementId)) {
            Log.w(Constants.TAG, "Unrecommended Usage! \n Cache Mode should fetch ads only once for the same placementId,call the fetch method for the same placementId repeatedly is invalid!");
            return true;
        } else {
            // Queuing happens here, before any config work, so the placement stays queued until a
            // config failure callback removes it. An exception later in a fetch also leaves it
            // queued.
            AdCacheManager.getInstance().addPlacement(placementId);
        }

        return false;
    }

    private static AdCacheFetcher instance;

    /**
     * Each call makes a new fetcher and replaces the static instance. Per-fetcher state such as
     * bannerSize and nativeType does not carry over to the new fetcher.
     */
    public static AdCacheFetcher createInstance() {
        instance = new AdCacheFetcher();
        return instance;
    }

    /**
     * Fluent setter. The fixed size goes on a fresh AdSize that later banner fetches on this
     * fetcher use.
     */
    public AdCacheFetcher setBannerSize(int size) {
        bannerSize = new AdSize();
        bannerSize.setFixedSize(size);
        return this;
    }

    public AdCacheFetcher fetchNativeAd(final String placementId, final OnAdCacheStartListener listener) {
        // Any exception thrown while starting the fetch is printed and swallowed. The fetcher is
        // then returned without notifying the listener.
        try {
            SdkLog.logSdk("call method startNativeAdFetch");
            if (checkCanFetch(placementId, listener)) {
                return this;
            }

            // Unlike the other fetches, this one skips the remote config checks. It always caches
            // the request and asks for config under the original placementId.
            ConfigRequestTempEntity tempEntity = new ConfigRequestTempEntity();
            tempEntity.setPlacementId(placementId);
            tempEntity.setAdSize(defaultSize);
            tempEntity.setAdType(2);
            tempEntity.setStartListener(listener);

            tempEntity.setPlacementId(placementId);

            AdConfigManager.getInstance().cacheRequest(placementId, tempEntity);

            AdConfigManager.getInstance().requestConfig(placementId, new ConfigCallback() {
                @Override
                public void onSuccess() {
                    // Reads the nativeType field when the config arrives, not when the fetch was
                    // called. A change made to the field before the callback runs is therefore
                    // seen here.
                    MediationManager.getInstance().loadNativeAd(nativeType, defaultSize, placementId, listener);
                }

                @Override
                public void onFailure() {
                    // Removing the placement from the queue lets a later fetch for the same id
                    // pass checkCanFetch again.
                    AdCacheManager.getInstance().removePlacement(placementId);
                    if (listener != null) {
                        listener.startFailed(-1, "get config file error");
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        return this;
    }

    public AdCacheFetcher fetchBannerAd(final String placementId, final OnAdCacheStartListener listener) {
        try {
            if (checkCanFetch(placementId, listener)) {
                return this;
            }

            // Snapshot, then reset. For example, a nativeType of 1 set before this call is sent
            // with this banner request, and the next banner fetch sees -1.
            final int nativeType = this.nativeType;
            this.nativeType = -1;

            ConfigRequestTempEntity tempEntity = new ConfigRequestTempEntity();
            tempEntity.setPlacementId(placementId);
            tempEntity.setAdSize(bannerSize);
            tempEntity.setNativeType(nativeType);
            tempEntity.setAdType(4);
            tempEntity.setStartListener(listener);

            // realKey starts as placementId. If the remote config loads and the source check
            // passes, realKey becomes the cached source id and the standard path below runs under
            // it. If the check fails, the AdLoader2 path runs and returns early unless isFetchAll
            // is true; in that case the standard path also runs, still under placementId.
            String realKey = placementId;
            if (RemoteConfigManager.getInstance().loadRcConfig(placementId)) {
                if (RemoteConfigManager.getInstance().isTelnonoSource(placementId)) {
                    realKey = RemoteConfigManager.getInstance().getCachedSourceId(placementId);
                } else {
                    AdConfigManager.getInstance().cacheRequest(placementId, tempEntity);

                    AdLoader2.getInstance().loadBannerConfig(bannerSize, placementId, nativeType, listener);

                    // When the remote config asks for native ads on this banner placement, a
                    // second native config load runs under a key built from placementId.
                    if (RemoteConfigManager.getInstance().isNativeShowOnBannerPlacement(placementId)) {
                        String nativeKey = AdPlacementManager.getInstance().buildNativeBannerKey(placementId);
                        AdLoader2.getInstance().loadNativeConfig(this.nativeType, bannerSize, nativeKey, listener);
                    }

                    // Without fetch-all, prebid and offline requests go out under placementId and
                    // the method returns before the standard config request.
                    if (!RemoteConfigManager.getInstance().isFetchAll(placementId)) {
                        BiddingManager.getInstance().requestPrebidAsync(placementId, bannerSize);
                        SpecialOfflineAdManager.getInstance().requestAd(OfflineAdManager.AdFormat.BANNER, bannerSize, placementId);
                        OfflineAdManager.getInstance().getOfflineAd(OfflineAdManager.AdFormat.BANNER, bannerSize, placementId);
                        return this;
                    }
                }
            }

            BiddingManager.getInstance().requestPrebidAsync(realKey, bannerSize);
            // SpecialOfflineAdManager always gets the original placementId, while prebid and
            // OfflineAdManager use realKey.
            SpecialOfflineAdManager.getInstance().requestAd(OfflineAdManager.AdFormat.BANNER, bannerSize, placementId);
            OfflineAdManager.getInstance().getOfflineAd(OfflineAdManager.AdFormat.BANNER, bannerSize, realKey);

            // The cached request's id is replaced by realKey so it matches the key used for
            // caching and for requestConfig.
            tempEntity.setPlacementId(realKey);
            AdConfigManager.getInstance().cacheRequest(realKey, tempEntity);

            final String configKey = realKey;
            AdConfigManager.getInstance().requestConfig(realKey, new ConfigCallback() {
                @Override
                public void onSuccess() {
                    MediationManager.getInstance().loadBannerAd(bannerSize, configKey, nativeType, listener);
                }

                @Override
                public void onFailure() {
                    // configKey carries realKey into the success callback. onFailure still
                    // dequeues the original placementId, because that is the key checkCanFetch
                    // queued.
                    AdCacheManager.getInstance().removePlacement(placementId);
                    if (listener != null) {
                        listener.startFailed(-1, "get config file error");
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        return this;
    }

    public AdCacheFetcher fetchInterstitialAd(final String placementId, final OnAdCacheStartListener listener) {

        try {
            if (checkCanFetch(placementId, listener)) {
                return this;
            }

            // mContext is null when no main context is registered. It is needed for the default
            // placement and for the stored-config path below.
            BaseContext context = (MainContext) ContextRegistry.get("aiad_main_context");
            Context mContext = context != null ? context.getContext() : null;

            ConfigRequestTempEntity tempEntity = new ConfigRequestTempEntity();
            tempEntity.setPlacementId(placementId);
            tempEntity.setAdType(5);
            tempEntity.setStartListener(listener);

            String realKey = placementId;
            if (RemoteConfigManager.getInstance().loadRcConfig(placementId)) {
                if (RemoteConfigManager.getInstance().isTelnonoSource(placementId)) {
                    realKey = RemoteConfigManager.getInstance().getCachedSourceId(placementId);
                } else {
                    AdConfigManager.getInstance().cacheRequest(placementId, tempEntity);
                    AdLoader2.getInstance().loadInterstitialConfig(placementId, listener);
                    // After the AdLoader2 interstitial load starts, a default placement built from
                    // manifest meta-data may also be stored and loaded for the same id.
                    loadConfigForPlacement(mContext, placementId, listener);

                    if (!RemoteConfigManager.getInstance().isFetchAll(placementId)) {
                        BiddingManager.getInstance().requestPrebidAsync(placementId, null);
                        SpecialOfflineAdManager.getInstance().requestAd(OfflineAdManager.AdFormat.INTERSTITIAL, null, placementId);
                        OfflineAdManager.getInstance().getOfflineAd(OfflineAdManager.AdFormat.INTERSTITIAL, null, placementId);

                        return this;
                    }
                }
            }

            BiddingManager.getInstance().requestPrebidAsync(realKey, null);

            SpecialOfflineAdManager.getInstance().requestAd(OfflineAdManager.AdFormat.INTERSTITIAL, null, placementId);
            OfflineAdManager.getInstance().getOfflineAd(OfflineAdManager.AdFormat.INTERSTITIAL, null, realKey);

            tempEntity.setPlacementId(realKey);
            AdConfigManager.getInstance().cacheRequest(realKey, tempEntity);

            // The network config path is taken on the first interstitial load, or whenever the
            // stored-config cache policy is off. Otherwise the stored placement is loaded right
            // away and the config is refreshed afterwards.
            if (AdPlacementManager.getInstance().isFirstLoadInterstitial(placementId) || !RemoteConfigManager.getInstance().isSpConfigCachePolicy(placementId)) {
                final String configKey = realKey;
                AdConfigManager.getInstance().requestConfig(realKey, new ConfigCallback() {
                    @Override
                    public void onSuccess() {
                        MediationManager.getInstance().loadInterstitialAd(configKey, listener);
                    }

                    @Override
                    public void onFailure() {
                        AdCacheManager.getInstance().removePlacement(placementId);
                        if (listener != null) {
                            listener.startFailed(-1, "get config file error");
                        }
                    }
                });
                return this;
            }

            // Without an Android context the stored config cannot be read. The fetch ends here
            // with the placement still queued and the listener uncalled.
            if (mContext == null) {
                return this;
            }

            PlacementEntity placementEntity = null;
            try {
                KeyValueStore store = KeyValueStore.getInstance(mContext);
                // Reads the JSON saved for this placement, using the string "null" as the
                // missing-value marker, and parses it. If that yields nothing,
                // PlacementConfigLoader is tried next.
                String config = store.getString("mmkv_200_config", "rc_config_" + placementId, "null");
                if (!config.equals("null")) {
                    placementEntity = RequestExecutor.fromJson(config, PlacementEntity.class);
                }

                if (placementEntity == null) {
                    PlacementConfigLoader placementConfigLoader = new PlacementConfigLoader();
                    placementEntity = placementConfigLoader.loadPlacement(mContext, placementId);
                }
            } catch (Exception e) {
                // A failure is printed and swallowed. If it happens during the JSON parse, the
                // loader is not tried and placementEntity stays null.
                e.printStackTrace();
            }

            // With no stored or loaded config, the fetch stops without notifying the listener.
            if (placementEntity == null) {
                return this;
            }

            // Stored under placementId, while the interstitial load below uses realKey. The two
            // differ only when the source check swapped the key.
            AdConfigManager.getInstance().storeConfig(placementId, placementEntity, true);
            PlacementCache.getInstance().putPlacement(placementId, placementEntity);

            AdPlacementManager.getInstance().warmUpNative(mContext, placementId);

            MediationManager.getInstance().loadInterstitialAd(realKey, listener);

            // Config is still requested, to refresh it. Success does nothing more because the load
            // has already started, but failure dequeues the placement and notifies the listener.
            AdConfigManager.getInstance().requestConfig(realKey, new ConfigCallback() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onFailure() {
                    AdCacheManager.getInstance().removePlacement(placementId);
                    if (listener != null) {
                        listener.startFailed(-1, "get config file error");
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        return this;
    }

    public AdCacheFetcher fetchNativeAdWithType(final String placementId, final int nativeType, final OnAdCacheStartListener listener) {
        try {
            SdkLog.logSdk("call method startNativeAdFetch");
            if (checkCanFetch(placementId, listener)) {
                return this;
            }

            ConfigRequestTempEntity tempEntity = new ConfigRequestTempEntity();
            tempEntity.setPlacementId(placementId);
            tempEntity.setNativeType(nativeType);
            tempEntity.setAdSize(nativeSize);
            tempEntity.setAdType(2);
            tempEntity.setStartListener(listener);

            String realKey = placementId;
            if (RemoteConfigManager.getInstance().loadRcConfig(placementId)) {
                if (RemoteConfigManager.getInstance().isTelnonoSource(placementId)) {
                    realKey = RemoteConfigManager.getInstance().getCachedSourceId(placementId);
                } else {
                    // This method's nativeType is the parameter, so the nativeType field is
                    // neither read nor reset here.
                    AdConfigManager.getInstance().cacheRequest(placementId, tempEntity);

                    AdLoader2.getInstance().loadNativeConfig(nativeType, nativeSize, placementId, listener);

                    if (!RemoteConfigManager.getInstance().isFetchAll(placementId)) {
                        BiddingManager.getInstance().requestPrebidAsync(placementId, nativeSize);
                        SpecialOfflineAdManager.getInstance().requestAd(OfflineAdManager.AdFormat.NATIVE, nativeSize, placementId);
                        // This offline request passes a null size, unlike the SpecialOfflineAdManager
                        // request above.
                        OfflineAdManager.getInstance().getOfflineAd(OfflineAdManager.AdFormat.NATIVE, null, placementId);
                        return this;
                    }
                }
            }

            BiddingManager.getInstance().requestPrebidAsync(realKey, nativeSize);
            SpecialOfflineAdManager.getInstance().requestAd(OfflineAdManager.AdFormat.NATIVE, nativeSize, placementId);
            OfflineAdManager.getInstance().getOfflineAd(OfflineAdManager.AdFormat.NATIVE, null, realKey);

            tempEntity.setPlacementId(realKey);
            AdConfigManager.getInstance().cacheRequest(realKey, tempEntity);

            final String configKey = realKey;
            AdConfigManager.getInstance().requestConfig(realKey, new ConfigCallback() {
                @Override
                public void onSuccess() {
                    MediationManager.getInstance().loadNativeAd(nativeType, nativeSize, configKey, listener);
                }

                @Override
                public void onFailure() {
                    AdCacheManager.getInstance().removePlacement(placementId);
                    if (listener != null) {
                        listener.startFailed(-1, "get config file error");
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }

        return this;
    }

    public AdCacheFetcher fetchRewardedAd(final String placementId, final OnAdCacheStartListener listener) {
        try {
            if (checkCanFetch(placementId, listener)) {
                return this;
            }
            // Rewarded fetches attach no ad size to the cached request.
            ConfigRequestTempEntity tempEntity = new ConfigRequestTempEntity();
            tempEntity.setPlacementId(placementId);
            tempEntity.setAdType(3);
            tempEntity.setStartListener(listener);

            String realKey = placementId;
            if (RemoteConfigManager.getInstance().loadRcConfig(placementId)) {
                if (RemoteConfigManager.getInstance().isTelnonoSource(placementId)) {
                    realKey = RemoteConfigManager.getInstance().getCachedSourceId(placementId);
                } else {
                    AdConfigManager.getInstance().cacheRequest(placementId, tempEntity);
                    AdLoader2.getInstance().loadRewardedConfig(placementId, listener);

                    // Without fetch-all, only offline requests are made on this path; no prebid
                    // request is sent.
                    if (!RemoteConfigManager.getInstance().isFetchAll(placementId)) {
                        SpecialOfflineAdManager.getInstance().requestAd(OfflineAdManager.AdFormat.REWARD, null, placementId);
                        OfflineAdManager.getInstance().getOfflineAd(OfflineAdManager.AdFormat.REWARD, null, placementId);

                        return this;
                    }
                }
            }

            // On the standard path, prebid is keyed by the original placementId. It is sent only
            // when a context exists and BiddingManager reports the daily limit is not reached. The
            // OfflineAdManager lookup used by the other fetches is not made here.
            SpecialOfflineAdManager.getInstance().requestAd(OfflineAdManager.AdFormat.REWARD, null, placementId);

            BaseContext context = (MainContext) ContextRegistry.get("aiad_main_context");
            Context mContext = context != null ? context.getContext() : null;


            if (mContext != null && !BiddingManager.getInstance().isOverDailyLimit(mContext, placementId)) {
                BiddingManager.getInstance().requestPrebidAsync(placementId, null);
            }

            tempEntity.setPlacementId(realKey);
            AdConfigManager.getInstance().cacheRequest(realKey, tempEntity);

            final String configKey = realKey;
            AdConfigManager.getInstance().requestConfig(realKey, new ConfigCallback() {
                @Override
                public void onSuccess() {
                    MediationManager.getInstance().loadRewardedVideoAd(configKey, listener);
                }

                @Override
                public void onFailure() {
                    AdCacheManager.getInstance().removePlacement(placementId);
                    if (listener != null) {
                        listener.startFailed(-1, "get config file error");
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        return this;
    }
}
