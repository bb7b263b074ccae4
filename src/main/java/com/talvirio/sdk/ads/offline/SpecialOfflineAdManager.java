/*
 * Keeps a per-placement cache of one ad per format (banner, native, interstitial, rewarded video)
 * for the special offline path. Ads are loaded through a mediation adapter that remote config
 * chooses. requestAd, which is gated by the remote offline switch, and every internal reload go
 * through loadAd. loadAd records a PlacementEntity, initializes the adapter and dispatches on a
 * numeric type code, and the load callbacks then fill that format's map, keyed by placement id.
 * Callers check readiness with hasAvailableAd, which also clears stale entries and triggers
 * reloads, then consume an ad through a take or show method, which leaves a null slot and
 * eventually starts the next load. All state lives in the HashMaps of the single instance returned
 * by getInstance.
 */
package com.talvirio.sdk.ads.offline;

import android.text.TextUtils;

import com.talvirio.sdk.AdSdkFacade;
import com.talvirio.sdk.ads.configration.AdapterManager;
import com.talvirio.sdk.ads.mediation.AbstractAdapter;
import com.talvirio.sdk.ads.mediation.AdListLoadCallback;
import com.talvirio.sdk.ads.mediation.VideoAdCallback;
import com.talvirio.sdk.analytics.AnalyticsTracker;
import com.talvirio.sdk.cache2.RemoteConfigManager;
import com.talvirio.sdk.config.manager.AdConfigManager;
import com.talvirio.sdk.core.MainContext;
import com.talvirio.sdk.core.ad.AdBase;
import com.talvirio.sdk.core.ad.BannerAd;
import com.talvirio.sdk.core.ad.InterstitialAd2;
import com.talvirio.sdk.core.entity.NativeAd2;
import com.talvirio.sdk.core.ad.RewardedVideoAd;
import com.talvirio.sdk.core.listener.BannerAdListener;
import com.talvirio.sdk.core.listener.InterstitialLoadListener;
import com.talvirio.sdk.core.listener.InterstitialShowListener;
import com.talvirio.sdk.core.listener.RewardedVideoLoadListener;
import com.talvirio.sdk.crazycache.entity.ConfigRequestTempEntity;
import com.talvirio.sdk.entity.AdUnitEntity;
import com.talvirio.sdk.entity.PlacementEntity;
import com.talvirio.sdk.export.entity.AdSize;
import com.talvirio.sdk.export.listener.OnBannerShowListener;
import com.talvirio.sdk.export.listener.OnInterstitialShowListener;
import com.talvirio.sdk.export.listener.OnRewardedVideoShowListener;
import com.talvirio.sdk.log.SdkLog;
import com.talvirio.sdk.context.registry.ContextRegistry;
import com.talvirio.sdk.utils.AdSizeUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Every map is keyed by placement id. A key that holds null means the ad was taken or discarded,
 * and the peek, take and availability methods all treat that the same as a missing key.
 */
public class SpecialOfflineAdManager {
    /**
     * Holds at most one banner per placement. Each load callback replaces the previous entry, even
     * with a null banner.
     */
    private Map<String, BannerAd> bannerAds = new HashMap<>();
    /**
     * Holds the first ad of the latest non-empty native load. This class has no take method for
     * native ads, so only hasAvailableAd ever clears an entry here.
     */
    private Map<String, NativeAd2> nativeAds = new HashMap<>();
    /**
     * Filled by the interstitial load callback and emptied by takeInterstitialAd, or by
     * hasAvailableAd when the cached ad fails its checks.
     */
    private Map<String, InterstitialAd2> interstitialAds = new HashMap<>();

    /**
     * Filled by the rewarded load callback and emptied by takeRewardedVideoAd, or by
     * hasAvailableAd when the cached ad fails its checks.
     */
    private Map<String, RewardedVideoAd> rewardedVideoAds = new HashMap<>();
    /**
     * Remembers the ad type code that each placement was last loaded with. hasAvailableAd
     * dispatches on it and answers false for any placement that is absent. Each load overwrites
     * the entry, and nothing in this class removes one.
     */
    private Map<String, PlacementEntity> placements = new HashMap<>();
    /**
     * Caches the last successful hasAvailableAd result per placement for isMarkedAvailable. It
     * holds only true values and loses them on the next take.
     */
    private Map<String, Boolean> isAvailableMap = new HashMap<>();

    private static SpecialOfflineAdManager instance;

    /**
     * The single instance is created lazily on first use.
     */
    public static SpecialOfflineAdManager getInstance() {
        if (instance == null) {
            instance = new SpecialOfflineAdManager();
        }
        return instance;
    }

    /**
     * Returns the per-placement switch from RemoteConfigManager as is. requestAd calls it on every
     * request, and this class does not cache the value.
     */
    private boolean isOfflineEnabled(String placementId) {
        return RemoteConfigManager.getInstance().isSpecialOfflineEnable(placementId);
    }

    /**
     * Reloads with the size and type last saved in the config temp entity for this placement. With
     * no saved entity, nothing is loaded. Unlike requestAd, this path does not check
     * isOfflineEnabled.
     */
    private void requestLoad(String placementId) {
        // This class only reads the saved entity and nothing here stores one, so the reload
        // depends on AdConfigManager having recorded a request for the placement.
        ConfigRequestTempEntity configRequestEntity = AdConfigManager.getInstance().getRequestConfig(placementId);
        if (configRequestEntity != null) {
            loadAd(placementId, configRequestEntity.getAdSize(), configRequestEntity.getAdType());
        }
    }

    /**
     * Same steps as requestLoad. The saved ad type decides which loader loadAd picks, not the
     * method name, so a saved type for another format loads that format instead.
     */
    private void reloadInterstitial(String placementId) {
        ConfigRequestTempEntity tempEntity = AdConfigManager.getInstance().getRequestConfig(placementId);
        if (tempEntity != null) {
            loadAd(placementId, tempEntity.getAdSize(), tempEntity.getAdType());
        }
    }

    /**
     * Same steps as reloadInterstitial, called from the rewarded show path. It also follows
     * whatever ad type was saved for the placement.
     */
    private void reloadRewardedVideo(String placementId) {
        ConfigRequestTempEntity tempEntity = AdConfigManager.getInstance().getRequestConfig(placementId);
        if (tempEntity != null) {
            loadAd(placementId, tempEntity.getAdSize(), tempEntity.getAdType());
        }
    }

    /**
     * The ad unit id is used as both the source id and the ad unit id, and the placement id is
     * used as the ad source. Type and ad unit type both get the same adType code.
     */
    private AdUnitEntity buildAdUnitEntity(String placementId, String appId, String adUnitId, int adType) {
        // A new entity is built on each load, so its ids reflect remote config at the moment
        // loadAd runs.
        AdUnitEntity entity = new AdUnitEntity();
        entity.setAdSource(placementId);
        entity.setSourceId(adUnitId);
        entity.setNetworkAppId(appId);
        entity.setAdUnitId(adUnitId);
        entity.setType(adType);
        entity.setAdUnitType(adType);
        //banner自动刷新
        entity.setBannerAutoRefreshSupport(AdSdkFacade.getInstance().getConfig().getBannerAutoRefreshSupport());
        //第三方自动刷新
        entity.setThirdBannerAutoRefreshSupport(AdSdkFacade.getInstance().getConfig().getThirdBannerAutoRefreshSupport());
        return entity;
    }

    /**
     * Only the id and type are set. loadAd stores this entity in placements, and hasAvailableAd
     * later reads the type back from it.
     */
    private PlacementEntity buildPlacementEntity(String placementId, int adType) {
        PlacementEntity placementEntity = new PlacementEntity();
        placementEntity.setPlacementId(placementId);
        placementEntity.setAdType(adType);
        return placementEntity;
    }

    private void loadBannerAd(AbstractAdapter adapter, AdUnitEntity unitEntity, AdSize adSize, PlacementEntity placementEntity) {
        // checkAdSize is called only for its effect, and any result it returns is ignored.
        AdSizeUtils.checkAdSize(adSize);
        String placementId = placementEntity.getPlacementId();
        SdkLog.logSdk("[SpecialOffline] ,work for pid:"
                + placementId + ",loadBannerAd start");
        // Besides load results, this listener receives click and impression events for the
        // banner's whole life, so for banners it also acts as the show listener. No separate show
        // call exists in this class.
        adapter.loadAdapterBannerAd(unitEntity, adSize, placementEntity, null, new BannerAdListener() {
            @Override
            public void onAdLoaded(BannerAd bannerAd) {
                SdkLog.logSdk("[SpecialOffline] ,work for pid:"
                        + placementId + ",loadBannerAd onAdLoaded");
                if (bannerAd != null) {
                    // The loaded banner carries the size that was requested for this load,
                    // captured before the adapter call.
                    bannerAd.setAdSize(adSize);
                }
                // This put runs even when bannerAd is null. A null value reads as no ad for peek,
                // take and hasAvailableAd.
                bannerAds.put(placementId, bannerAd);
                // Success is logged even when the adapter delivered a null banner.
                AnalyticsTracker.getInstance().logOfflineSpecialRequest(placementId, 1,"");
            }

            @Override
            public void onAdError(int errorCode, String errorMsg) {
                SdkLog.logSdk("[SpecialOffline] ,work for pid:"
                        + placementId + ",loadBannerAd onAdError code:" + errorCode + ",message:" + errorMsg);
                AnalyticsTracker.getInstance().logOfflineSpecialRequest(placementId, 0, errorCode+errorMsg);
                // The listener is looked up from the current context each time an event fires, not
                // captured at load time. A listener registered after loading still receives
                // events, and a null context drops them.
                OnBannerShowListener listener = getBannerListener(placementId);
                if (listener != null) {
                    listener.onBannerError(errorCode, errorMsg);
                }
            }

            @Override
            public void onAdClick() {
                SdkLog.logSdk("[SpecialOffline] ,work for pid:"
                        + placementId + ",loadBannerAd onAdClick");
                // Click analytics are logged before the app listener is told, and whether or not
                // one is registered.
                AnalyticsTracker.getInstance().logOfflineSpecialClick(placementId);
                OnBannerShowListener listener = getBannerListener(placementId);
                if (listener != null) {
                    listener.onBannerClick();
                }
            }

            @Override
            public void onAdImpression() {
                SdkLog.logSdk("[SpecialOffline] ,work for pid:"
                        + placementId + ",loadBannerAd onAdImpression");
                // For banners, the impression is the event counted as a show. takeBannerAd logs
                // show start separately when it hands out the ad.
                AnalyticsTracker.getInstance().logOfflineSpecialShow(placementId);
                OnBannerShowListener listener = getBannerListener(placementId);
                if (listener != null) {
                    listener.onBannerImpression();
                }
            }
        });
    }

    /**
     * Resolves the app id, ad unit id and ad source from remote config for this placement, then
     * starts the load that matches adType.
     */
    private void loadAd(String placementId, AdSize adSize, int adType) {
        SdkLog.logSdk("[SpecialOffline] ,work for pid:"
                + placementId + ",start load ad");
        // The context is fetched first but checked only after both entities are built, so the
        // builders and remote config lookups run even when the load is abandoned.
        MainContext mainContext = (MainContext) ContextRegistry.getMainContext();

        final PlacementEntity placementEntity = buildPlacementEntity(placementId,  adType);

        // The app id and ad unit id come from remote config per placement. buildAdUnitEntity
        // stores them as given, with no check for null or empty values.
        AdUnitEntity unitEntity = buildAdUnitEntity(placementId,
                RemoteConfigManager.getInstance().getNetworkAppId(placementId),
                RemoteConfigManager.getInstance().getSpecialOfflineAdUnitId(placementId),
                adType);

        // The ad source name from remote config selects the adapter. The show and availability
        // methods repeat this lookup, so each of them uses whichever adapter the config names at
        // the moment it runs.
        final AbstractAdapter adapter = AdapterManager.getInstance().getAdapter(RemoteConfigManager.getInstance().getSpecialOfflineAdSource(placementId));
        // Both guards return before any analytics or state change, so an abandoned load leaves
        // nothing behind except the start log line.
        if (mainContext == null) {
            return;
        }
        if (adapter == null) {
            return;
        }
        // Request analytics use a status argument: -1 when a load starts, 1 on success, and 0 on
        // failure. On failure, the code and message are joined with no separator, so code 3 with
        // "timeout" is logged as "3timeout".
        AnalyticsTracker.getInstance().logOfflineSpecialRequest(placementId, -1, "");
        // The entity is stored before the adapter is called because hasAvailableAd reads the ad
        // type from it. When the context or adapter is null, the method returns earlier, so the
        // placement stays unknown and hasAvailableAd keeps returning false for it.
        placements.put(placementId, placementEntity);
        // initAdapter runs on every load, not once per placement, and always before the
        // format-specific load call.
        adapter.initAdapter(placementId, mainContext, unitEntity, null);

        // These ad type codes (4 banner, 2 native, 5 interstitial, 3 rewarded) must match
        // requestAd and hasAvailableAd. Any other value still records the placement and
        // initializes the adapter, but loads nothing.
        switch (adType) {
            case 4: // banner
                // Each loader receives the same unitEntity and placementEntity that were stored
                // and passed to initAdapter.
                loadBannerAd(adapter, unitEntity, adSize, placementEntity);
                break;
            case 2: // native
                loadNativeAd(adapter, unitEntity, adSize, placementEntity);
                break;
            case 5: // interstitial
                loadInterstitialAd(adapter, unitEntity, adSize, placementEntity);
                break;
            case 3: // rewarded video
                loadRewardedVideoAd(adapter, unitEntity, adSize, placementEntity);
                break;
        }
    }

    /**
     * Returns null when no main context is registered or the context has no listener for this
     * placement. Every caller checks for null before forwarding.
     */
    private OnBannerShowListener getBannerListener(String placementId) {
        OnBannerShowListener listener = null;
        MainContext mainContext = (MainContext) ContextRegistry.getMainContext();
        if (mainContext != null) {
            listener = mainContext.getBannerListener(placementId);
        }
        return listener;
    }

    private void loadInterstitialAd(AbstractAdapter adapter, AdUnitEntity unitEntity, AdSize adSize, PlacementEntity placementEntity) {
        // placementId is made final so the anonymous listener below can capture it.
        final String placementId = placementEntity.getPlacementId();
        SdkLog.logSdk("[SpecialOffline] ,work for pid:"
                + placementId + ",loadInterstitialAd start");
        // Interstitial loading only fills the cache. Clicks, impressions and errors during display
        // arrive through the listener created in showInterstitialAd.
        adapter.loadAdapterInterstitialAd(unitEntity, adSize, placementEntity, new InterstitialLoadListener() {
            @Override
            public void onInterstitialLoadSuccess(InterstitialAd2 interstitialAd) {
                SdkLog.logSdk("[SpecialOffline] ,work for pid:"
                        + placementId + ",loadInterstitialAd success");
                // A successful load overwrites any ad still cached for the placement, including
                // one that was never shown.
                interstitialAds.put(placementId, interstitialAd);
                AnalyticsTracker.getInstance().logOfflineSpecialRequest(placementId, 1, "");
            }

            @Override
            public void onInterstitialLoadFailed(int errorCode, String errorMsg) {
                SdkLog.logSdk("[SpecialOffline] ,work for pid:"
                        + placementId + ",loadInterstitialAd failed code:" + errorCode + ",message:" + errorMsg);
                // A failed load leaves the slot as it was, so an earlier ad or a null stays in
                // place. No retry is started from here.
                AnalyticsTracker.getInstance().logOfflineSpecialRequest(placementId, 0,errorCode+errorMsg);
            }
        });

    }

    private void loadNativeAd(AbstractAdapter adapter, AdUnitEntity unitEntity, AdSize adSize, PlacementEntity placementEntity) {
        final String placementId = placementEntity.getPlacementId();
        SdkLog.logSdk("[SpecialOffline] ,work for pid:"
                + placementId + ",loadNaitveAd start");
        // Only a successful, non-empty list updates the native cache, and failures leave any
        // earlier ad in place.
        adapter.loadAdapterNativeAd(unitEntity, adSize, placementEntity, -1, new AdListLoadCallback() {
            @Override
            public void onAdsLoaded(List<NativeAd2> ads) {
                SdkLog.logSdk("[SpecialOffline] ,work for pid:"
                        + placementId + ",loadNaitveAd success");
                // Only the first ad in the list is cached. A null or empty list leaves the
                // previous entry untouched and logs no result.
                if (ads != null && ads.size() > 0) {
                    nativeAds.put(placementId, ads.get(0));
                    AnalyticsTracker.getInstance().logOfflineSpecialRequest(placementId, 1,"");
                }
            }

            @Override
            public void onLoadFailed(int errorCode, String errorMsg) {
                SdkLog.logSdk("[SpecialOffline] ,work for pid:"
                        + placementId + ",loadNaitveAd faild code:" + errorCode + ",message:" + errorMsg);
                // As with interstitials, a native failure starts no retry. Only a later
                // hasAvailableAd or request triggers the next load.
                AnalyticsTracker.getInstance().logOfflineSpecialRequest(placementId, 0,errorCode+errorMsg);
            }
        });
    }

    private void loadRewardedVideoAd(AbstractAdapter adapter, AdUnitEntity unitEntity, AdSize adSize, PlacementEntity placementEntity) {
        final String placementId = placementEntity.getPlacementId();
        SdkLog.logSdk("[SpecialOffline] ,work for pid:"
                + placementId + ",loadRewardedVideoAd start");
        // As with interstitials, this listener covers loading only. Playback events come through
        // the callback built in showRewardedVideoAd.
        adapter.loadAdapterRewardedVideo(unitEntity, adSize, placementEntity, new RewardedVideoLoadListener() {
            @Override
            public void onLoadFailed(int errorCode, String msg) {
                SdkLog.logSdk("[SpecialOffline] ,work for pid:"
                        + placementId + ",loadRewardedVideoAd failed code:" + errorCode + ",message:" + msg);
                // Failure leaves the rewarded slot unchanged and does not schedule a retry.
                AnalyticsTracker.getInstance().logOfflineSpecialRequest(placementId, 0,errorCode+msg);
            }

            @Override
            public void onLoadSuccess(RewardedVideoAd ad) {
                SdkLog.logSdk("[SpecialOffline] ,work for pid:"
                        + placementId + ",loadRewardedVideoAd success");
                // The ad is stored as delivered, even if null. hasAvailableAd then treats a null
                // entry as no ad and requests a reload.
                rewardedVideoAds.put(placementId,ad);
                AnalyticsTracker.getInstance().logOfflineSpecialRequest(placementId, 1, "");
            }
        });
    }

    /**
     * Returns null for placements that never reached the storing step in loadAd.
     */
    private PlacementEntity getPlacement(String placementId) {
        // The containsKey check gives the same result as a plain get, because HashMap also returns
        // null for a missing key.
        if (placements.containsKey(placementId)){
            return placements.get(placementId);
        }
        return null;
    }

    /**
     * Hands out the cached banner for display and starts loading its replacement at once, using
     * the saved request config. Example: with a banner cached for placement P, the caller gets a
     * clone, P's slot becomes null and loadAd begins refilling it. With nothing cached for P, the
     * method returns null and starts no load.
     */
    public BannerAd takeBannerAd(String placementId) {
        BannerAd ad = null;

        if (bannerAds.containsKey(placementId)) {
            BannerAd bannerAd = bannerAds.get(placementId);
            if (bannerAd != null) {
                // The caller gets a clone, and the cached entry is set to null rather than
                // removed. After that, peek returns null and hasAvailableAd treats the slot as
                // empty.
                ad = (BannerAd) bannerAd.clone();
                bannerAds.put(placementId,null);
                // Of the take methods, only banner starts its next load right here. Interstitial
                // and rewarded video reload when their show ends, fails, or finds nothing cached.
                ConfigRequestTempEntity configRequestEntity = AdConfigManager.getInstance().getRequestConfig(placementId);
                if (configRequestEntity!=null){
                    // This calls loadAd directly, the same way requestLoad does, so the refill
                    // does not consult the offline switch.
                    loadAd(placementId, configRequestEntity.getAdSize(), configRequestEntity.getAdType());
                }
            }
        }
        // Show start is logged only when an ad was actually handed out.
        if (ad != null)
            AnalyticsTracker.getInstance().logOfflineSpecialShowStart(placementId);
        // The mark is cleared even when no banner was cached, so isMarkedAvailable returns false
        // until hasAvailableAd succeeds again.
        isAvailableMap.remove(placementId);
        return ad;
    }

    /**
     * Takes the cached interstitial out for one show. It returns a clone, leaves a null in the
     * slot, and always clears the availability mark, even when nothing was cached.
     */
    public InterstitialAd2 takeInterstitialAd(String placementId) {
        InterstitialAd2 ad = null;
        if (interstitialAds.containsKey(placementId)) {
            InterstitialAd2 interstitialAd = interstitialAds.get(placementId);
            if (interstitialAd != null) {
                // The caller receives the clone, and the original object is dropped from the map
                // by the put that follows.
                ad = (InterstitialAd2) interstitialAd.clone();
                interstitialAds.put(placementId,null);
            }
        }
        isAvailableMap.remove(placementId);
        return ad;
    }

    /**
     * Takes the cached rewarded video out for one show. It returns a clone, leaves a null in the
     * slot, and always clears the availability mark.
     */
    public RewardedVideoAd takeRewardedVideoAd(String placementId) {
        RewardedVideoAd ad = null;
        if (rewardedVideoAds.containsKey(placementId)) {
            RewardedVideoAd rewardedVideoAd = rewardedVideoAds.get(placementId);
            if (rewardedVideoAd != null) {
                ad = (RewardedVideoAd) rewardedVideoAd.clone();
                rewardedVideoAds.put(placementId,null);
            }
        }
        isAvailableMap.remove(placementId);
        return ad;
    }

    /**
     * Reads the cached banner without consuming it. It returns null both when nothing was loaded
     * and when the ad was already taken.
     */
    public BannerAd peekBannerAd(String placementId) {
        if (bannerAds.containsKey(placementId))
            return bannerAds.get(placementId);
        return null;
    }

    /**
     * This is the only entry point gated by the special offline switch. Each format maps to the
     * numeric type code used throughout this class.
     */
    public void requestAd(OfflineAdManager.AdFormat adFormat, AdSize adSize, String placementId) {
        // A disabled placement returns silently: no listener is notified, nothing is logged and no
        // placement is recorded.
        if (!isOfflineEnabled(placementId))
            return;
        // An adFormat outside these four cases loads nothing.
        switch (adFormat) {
            case BANNER:
                // Example: requestAd(BANNER, size, P) becomes loadAd(P, size, 4), which records P
                // as a banner placement for hasAvailableAd.
                loadAd(placementId, adSize, 4);
                break;
            case NATIVE:
                loadAd(placementId, adSize, 2);
                break;
            case INTERSTITIAL:
                loadAd(placementId, adSize, 5);
                break;
            case REWARD:
                loadAd(placementId, adSize, 3);
                break;
        }
    }

    /**
     * Displays the cached interstitial by taking it out of the cache and passing it to the
     * adapter. Show events are relayed to the caller's listener, and the cache is refilled when
     * the ad closes or fails.
     */
    public void showInterstitialAd(String placementId, OnInterstitialShowListener showListener) {
        SdkLog.logSdk("[SpecialOffline] ,work for pid:"
                + placementId + ",showInterstitialAd start");
        // Show start is logged before the take, so it is recorded even when no ad is cached. The
        // take also clears the availability mark.
        AnalyticsTracker.getInstance().logOfflineSpecialShowStart(placementId);
        final InterstitialAd2 ad = takeInterstitialAd(placementId);
        // These final copies let the anonymous listener below capture the placement id and the
        // caller's listener.
        final String placementId2 = placementId;
        final OnInterstitialShowListener showListener2 = showListener;
        // The adapter is looked up after the take, so the ad has already been removed and the mark
        // cleared when either error path returns.
        AbstractAdapter adapter = AdapterManager.getInstance().getAdapter(RemoteConfigManager.getInstance().getSpecialOfflineAdSource(placementId));
        // The cache is empty or was already consumed. A reload is started so a later show can
        // succeed, and the caller gets error -1.
        if (ad == null) {
            reloadInterstitial(placementId);
            if (showListener != null)
                showListener.onInterstitialError(-1, "source is null");
            return;
        }
        // This path reports the error and starts no reload.
        if (adapter == null) {
            if (showListener != null) {
                showListener.onInterstitialError(-1, "adapter is null");
            }
            return;
        }
        // The adapter shows the clone returned by takeInterstitialAd.
        adapter.showAdapterInterstitialAd(ad, new InterstitialShowListener() {
            @Override
            public void onInterstitialClose() {
                SdkLog.logSdk("[SpecialOffline] ,work for pid:"
                        + placementId2 + ",onInterstitialClose");
                // The next interstitial is loaded as soon as this one closes, so the cache refills
                // between shows.
                reloadInterstitial(placementId2);
                if (showListener2 != null) {
                    showListener2.onInterstitialClose();
                }
            }

            @Override
            public void onInterstitialClick() {
                SdkLog.logSdk("[SpecialOffline] ,work for pid:"
                        + placementId2 + ",onInterstitialClick");
                // Click analytics are logged whether or not a listener was passed.
                AnalyticsTracker.getInstance().logOfflineSpecialClick(placementId2);
                if (showListener2 != null) {
                    showListener2.onInterstitialClick();
                }
            }

            @Override
            public void onInterstitialImpression() {
                SdkLog.logSdk("[SpecialOffline] ,work for pid:"
                        + placementId2 + ",onInterstitialImpression");
                // The impression, not the show start, is what analytics count as the interstitial
                // being shown.
                AnalyticsTracker.getInstance().logOfflineSpecialShow(placementId2);
                if (showListener2 != null) {
                    showListener2.onInterstitialImpression();
                }
            }

            @Override
            public void onInterstitialError(int errorCode, String errorMsg) {
                SdkLog.logSdk("[SpecialOffline] ,work for pid:"
                        + placementId2 + ",onInterstitialError code:" + errorCode + ",message:" + errorMsg);
                AnalyticsTracker.getInstance().logOfflineSpecialShowError(placementId2, errorCode+errorMsg);
                // A failed show also refills the cache, because the failed ad was already taken
                // out by takeInterstitialAd.
                reloadInterstitial(placementId2);
                if (showListener2 != null) {
                    showListener2.onInterstitialError(errorCode, errorMsg);
                }
            }
        });
    }

    /**
     * Follows the same flow as showInterstitialAd for rewarded video. Show start is logged first,
     * the ad is taken from the cache, the adapter is found from the remote ad source, and playback
     * events are relayed to the caller's listener.
     */
    public void showRewardedVideoAd(String placementId, OnRewardedVideoShowListener showListener) {
        SdkLog.logSdk("[SpecialOffline] ,work for pid:"
                + placementId + ",showRewardedVideoAd start");
        // This is logged before the take, so a show attempt with nothing cached still records a
        // start.
        AnalyticsTracker.getInstance().logOfflineSpecialShowStart(placementId);
        final RewardedVideoAd ad = takeRewardedVideoAd(placementId);
        final String placementId2 = placementId;
        final OnRewardedVideoShowListener showListener2 = showListener;
        AbstractAdapter adapter = AdapterManager.getInstance().getAdapter(RemoteConfigManager.getInstance().getSpecialOfflineAdSource(placementId));
        // The cache is empty or was already consumed. A reload is started, and the caller gets
        // error -1.
        if (ad == null) {
            reloadRewardedVideo(placementId);
            if (showListener != null)
                showListener.onRewardedVideoError(-1, "source is null");
            return;
        }
        // This path reports the error and starts no reload.
        if (adapter == null) {
            if (showListener != null) {
                showListener.onRewardedVideoError(-1, "adapter is null");
            }
            return;
        }
        // Only start, error, close and click touch analytics. Finish, playing and reward events
        // are relayed to the caller without being logged.
        adapter.showAdapterRewardedVideo(ad, new VideoAdCallback() {
            @Override
            public void onVideoStart() {
                SdkLog.logSdk("[SpecialOffline] ,work for pid:"
                        + placementId2 + ",onVideoStart");
                // A rewarded show is counted when the video starts, the counterpart of the
                // interstitial impression.
                AnalyticsTracker.getInstance().logOfflineSpecialShow(placementId2);
                if (showListener2 != null) {
                    showListener2.onRewardedVideoStart();
                }
            }

            @Override
            public void onVideoFinish() {
                SdkLog.logSdk("[SpecialOffline] ,work for pid:"
                        + placementId2 + ",onVideoFinish");
                // Finishing does not refill the cache. The reload waits for close or error.
                if (showListener2 != null) {
                    showListener2.onRewardedVideoFinish();
                }
            }

            @Override
            public void onVideoPlaying() {
                SdkLog.logSdk("[SpecialOffline] ,work for pid:"
                        + placementId2 + ",onVideoPlaying");
                if (showListener2 != null) {
                    showListener2.onRewardedVideoPlaying();
                }
            }

            @Override
            public void onVideoError(int errorCode, String errorMsg) {
                SdkLog.logSdk("[SpecialOffline] ,work for pid:"
                        + placementId2 + ",onVideoError code:" + errorCode + ",message:" + errorMsg);
                AnalyticsTracker.getInstance().logOfflineSpecialShowError(placementId2,errorCode+errorMsg );
                // A failed show refills the cache, because takeRewardedVideoAd already removed the
                // ad.
                reloadRewardedVideo(placementId2);
                if (showListener2 != null) {
                    showListener2.onRewardedVideoError(errorCode, errorMsg);
                }
            }

            @Override
            public void onVideoClose() {
                SdkLog.logSdk("[SpecialOffline] ,work for pid:"
                        + placementId2 + ",onVideoClose");
                // The next rewarded video is loaded as soon as this one closes.
                reloadRewardedVideo(placementId2);
                if (showListener2 != null) {
                    showListener2.onRewardedVideoClose();
                }
            }

            @Override
            public void onVideoClick() {
                SdkLog.logSdk("[SpecialOffline] ,work for pid:"
                        + placementId2 + ",onVideoClick");
                AnalyticsTracker.getInstance().logOfflineSpecialClick(placementId2);
                if (showListener2 != null) {
                    showListener2.onRewardedVideoClick();
                }
            }

            @Override
            public void onVideoAdEvent(String event, String placementId) {
                // The log uses the placementId passed to this callback, which shadows the method
                // parameter. The event string is forwarded as the reward event.
                SdkLog.logSdk("[SpecialOffline] ,work for pid:"
                        + placementId + ",onVideoRewarded");
                if (showListener2 != null) {
                    showListener2.onRewardedVideoRewarded(event);
                }
            }
        });
    }

    /**
     * This read does not consume the ad. A null result covers both a never-loaded ad and one
     * already taken, as in peekBannerAd.
     */
    public InterstitialAd2 peekInterstitialAd(String placementId) {
        if (interstitialAds.containsKey(placementId)) {
            return interstitialAds.get(placementId);
        }
        return null;
    }

    /**
     * The native cache has no take method in this class, so this peek is how callers read a native
     * ad. Reading it leaves the entry in place.
     */
    public NativeAd2 peekNativeAd(String placementId) {
        if (nativeAds.containsKey(placementId))
            return nativeAds.get(placementId);
        return null;
    }

    /**
     * This read does not consume the ad. Use takeRewardedVideoAd or showRewardedVideoAd to remove
     * it for display.
     */
    public RewardedVideoAd peekRewardedVideoAd(String placementId) {
        if (rewardedVideoAds.containsKey(placementId))
            return rewardedVideoAds.get(placementId);
        return null;
    }

    /**
     * Reports whether a cached ad for the placement is ready, and refreshes the cache as a side
     * effect. A placement never passed through loadAd has no PlacementEntity, so it returns false
     * without starting a load. A stale or missing ad is cleared to null and a reload is requested.
     */
    public boolean hasAvailableAd(String placementId) {
        boolean result = false;
        // An empty or null id returns false before any map lookup, so it sets no mark and starts
        // no reload.
        if (TextUtils.isEmpty(placementId))
            return result;
        PlacementEntity placementEntity = getPlacement(placementId);
        if (placementEntity == null)
            return result;
        // The type recorded by the most recent loadAd decides which cache is checked. Example:
        // after requestAd(NATIVE, size, P), P's type is 2, so only nativeAds is consulted even if
        // a banner is still cached for P.
        int adType = placementEntity.getAdType();
        // A type code outside the four cases leaves result false and starts no reload.
        switch (adType) {
            case 4: // banner
                BannerAd bannerAd = peekBannerAd(placementId);
                if (bannerAd != null) {
                    // A banner with an empty ad id counts as unusable, so it is cleared and
                    // reloaded.
                    if (!TextUtils.isEmpty(bannerAd.getAdId())) {
                        result = true;
                    } else {
                        bannerAds.put(placementId, null);
                        // requestLoad reloads with the config saved by AdConfigManager. Its type
                        // is stored apart from the one in placements, so the two can differ.
                        requestLoad(placementId);
                    }
                } else {
                    // Example: after takeBannerAd, P's slot is null, so this check returns false
                    // and asks for another load even if takeBannerAd has already started one.
                    requestLoad(placementId);
                }
                break;
            case 2: // native
                NativeAd2 nativeAd = peekNativeAd(placementId);
                if (nativeAd != null) {
                    // Native ads are validated only through the adapter. If the adapter is
                    // missing, the cached ad counts as invalid and is discarded.
                    AbstractAdapter adapter = AdapterManager.getInstance().getAdapter(RemoteConfigManager.getInstance().getSpecialOfflineAdSource(placementId));
                    boolean isAdapterValid = false;
                    if (adapter != null) {
                        isAdapterValid = adapter.isAdapterNativeAdValid(nativeAd);
                    }
                    if (isAdapterValid) {
                        result = true;
                    } else {
                        nativeAds.put(placementId, null);
                        requestLoad(placementId);
                    }
                } else {
                    requestLoad(placementId);
                }
                break;
            case 5: // interstitial
                AdBase interstitialAd = peekInterstitialAd(placementId);
                if (interstitialAd != null) {
                    // An interstitial needs a non-empty ad id and the adapter's confirmation. If
                    // either fails, the slot is cleared and a reload requested.
                    String adId = interstitialAd.getAdId();
                    if (!TextUtils.isEmpty(adId)){
                        AbstractAdapter adapter = AdapterManager.getInstance().getAdapter(RemoteConfigManager.getInstance().getSpecialOfflineAdSource(placementId));
                        boolean isAdapterValid = false;
                        if (adapter != null) {
                            // The adapter receives only the ad id and the placement id, not the
                            // cached object.
                            isAdapterValid = adapter.isAdapterInterstitialAvailable(adId,placementId);
                        }
                        if (isAdapterValid){
                            result = true;
                        }else{
                            interstitialAds.put(placementId,null);
                            requestLoad(placementId);
                        }
                    }else {
                        interstitialAds.put(placementId,null);
                        requestLoad(placementId);
                    }
                } else {
                    requestLoad(placementId);
                }
                break;
            case 3: // rewarded video
                AdBase rewardedVideoAd = peekRewardedVideoAd(placementId);
                if (rewardedVideoAd!=null){
                    // Rewarded video follows the same rule as interstitial: a non-empty ad id plus
                    // the adapter's availability check.
                    String adId = rewardedVideoAd.getAdId();
                    if (!TextUtils.isEmpty(adId)){
                        AbstractAdapter adapter = AdapterManager.getInstance().getAdapter(RemoteConfigManager.getInstance().getSpecialOfflineAdSource(placementId));
                        boolean isAdapterValid = false;
                        if (adapter != null) {
                            isAdapterValid = adapter.isAdapterRewardedVideoAvailable(adId,placementId);
                        }
                        if (isAdapterValid){
                            result = true;
                        }else{
                            rewardedVideoAds.put(placementId,null);
                            requestLoad(placementId);
                        }
                    }else{
                        rewardedVideoAds.put(placementId,null);
                        requestLoad(placementId);
                    }
                }else {
                    requestLoad(placementId);
                }
                break;
        }
        // The log records the type and the verdict for every check that got past the placement
        // lookup.
        SdkLog.logSdk("[SpecialOffline]  work for pid:"
                + placementId + ",has available,adType:" + adType + ",result:" + result);
        // Only true is ever recorded here. Any take method removes the mark again, so
        // isMarkedAvailable stays true only between a successful check and the next take.
        if (result)
            isAvailableMap.put(placementId,true);
        // The result is true only when the cached ad passed its format's checks. Every false
        // result for a known type code also requested a reload.
        return result;
    }

    /**
     * Answers from the mark left by hasAvailableAd without re-checking the ad itself. A missing
     * key gives false, and a false entry is removed on read.
     */
    public boolean isMarkedAvailable(String pid){
        boolean result = false;
        if (isAvailableMap.containsKey(pid)){
            // The value is read as Object and then unboxed. hasAvailableAd is the only writer and
            // stores only Boolean true.
            Object o = isAvailableMap.get(pid);
            try{
                if (o!=null){
                    // The null check just before this line keeps the unboxing from throwing a
                    // NullPointerException.
                    result = (boolean) o;
                    if (!result){
                        isAvailableMap.remove(pid);
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return result;
    }
}
