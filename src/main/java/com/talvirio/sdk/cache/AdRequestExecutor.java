/*
 * Runs one ad-load attempt for one ad unit and stores any ad it gets. load() records the request's
 * timing, cache mode and pool data, then picks a loader by the placement's ad type. Each loader
 * asks AdapterManager or AdapterInvokeProxy for the ad and copies the unit's loop and pool
 * settings into locals, so its callbacks can log waterfall analytics with the time elapsed since
 * startTime. The callbacks share the instance fields: every load-result callback sets timeout to
 * 0, and a set cancelled flag makes the request end with requestDone = true. cacheMode chooses
 * whether the primary or the backup cache limit is checked before an ad is stored. Failures
 * reported by a network go through reportLoadFailure, which notifies the StateListener and then
 * logs the failure analytics.
 */
package com.talvirio.sdk.cache;

import android.text.TextUtils;

import com.talvirio.sdk.SdkCore;
import com.talvirio.sdk.ads.configration.AdPlacementManager;
import com.talvirio.sdk.ads.configration.AdapterManager;
import com.talvirio.sdk.ads.mediation.AbstractAdapter;
import com.talvirio.sdk.ads.mediation.AdListLoadCallback;
import com.talvirio.sdk.ads.mediation.AdapterInvokeProxy;
import com.talvirio.sdk.ads.openads.callback.OpenAdLoadCallback;
import com.talvirio.sdk.analytics.AnalyticsTracker;
import com.talvirio.sdk.util.DurationParser;
import com.talvirio.sdk.util.LogUtils;
import com.talvirio.sdk.common.util.Logger;
import com.talvirio.sdk.util.RequestExecutor;
import com.talvirio.sdk.config.manager.AdConfigManager;
import com.talvirio.sdk.core.MainContext;
import com.talvirio.sdk.core.ad.AppOpenAd2;
import com.talvirio.sdk.core.ad.BannerAd;
import com.talvirio.sdk.core.ad.InterstitialAd2;
import com.talvirio.sdk.core.entity.NativeAd2;
import com.talvirio.sdk.core.ad.RewardedAdEntity;
import com.talvirio.sdk.core.ad.RewardedVideoAd;
import com.talvirio.sdk.core.listener.AudioAdListener;
import com.talvirio.sdk.core.listener.BannerAdListener;
import com.talvirio.sdk.core.listener.InterstitialLoadListener;
import com.talvirio.sdk.core.listener.NativeStateListener;
import com.talvirio.sdk.core.listener.RewardedInterstitialListener;
import com.talvirio.sdk.core.listener.RewardedVideoLoadListener;
import com.talvirio.sdk.entity.AdUnitEntity;
import com.talvirio.sdk.entity.PlacementEntity;
import com.talvirio.sdk.export.AdSource;
import com.talvirio.sdk.export.entity.AdSize;
import com.talvirio.sdk.export.listener.OnBannerShowListener;
import com.talvirio.sdk.export.listener.OnNativeShowListener;
import com.talvirio.sdk.log.SdkLog;
import com.talvirio.sdk.actionlog.ActionLogManager;
import com.talvirio.sdk.context.registry.ContextRegistry;

import java.util.List;

/**
 * Runs one load of one ad unit for one placement and records its start time, timeout and cancel
 * state. Loaded ads go into AdPlacementManager and AdCacheManager, then the listener gets
 * onLoaded(). A failure, a null ad or an empty list calls onFailed() instead. A cancelled request, or
 * one whose cache is already full, only sets requestDone to true and calls neither.
 */
public class AdRequestExecutor {
    /**
     * Set only by cancel(). Every load callback checks it right after clearing timeout, and if it
     * is set the callback marks the request done and neither caches the ad nor calls the listener.
     */
    private boolean cancelled = false;
    /**
     * Wall-clock milliseconds stamped by load(). It is the base for isWithinTimeout() and for
     * every duration sent to the waterfall analytics. It stays 0 if load() returned early on a
     * null placement or unit, or if a public loader is called without load().
     */
    private long startTime = 0;
    /**
     * Copied from the unit in load(). It is reset to 0 as soon as a load result arrives or no
     * adapter is found, so isWithinTimeout() turns false from then on, even if the time itself has
     * not run out.
     */
    private int timeout = 0;
    /**
     * Holds the requestId passed to load(). A value of 1 makes a loaded ad check the primary cache
     * limit and 0 the backup limit; any other value skips the limit check. It starts at 1, so a
     * loader called without load() checks the primary limit.
     */
    private int cacheMode = 1;
    private String placementId = null;
    private AdUnitEntity adUnit;
    /**
     * Set to true only when a result arrives after cancel() or when the cache is already at its
     * limit. The listener is not called in those cases, so this flag is the only sign that such a
     * request has finished.
     */
    private boolean requestDone = false;
    private int concurrentNum = 0;
    /**
     * Stored by load(). loadAppOpen has no poolIndex parameter and reads this field when it
     * caches, so load() must run first for that path.
     */
    private int poolIndex = 0;


    /**
     * 是否仍在超时时间内
     *
     * @return 是否仍在超时时间内
     */
    public boolean isWithinTimeout() {
        // Returns false whenever timeout is 0 or less: before load(), after any result, or when
        // the unit's timeout is not positive. Otherwise it lets DurationParser decide whether the
        // span since startTime has passed timeout.
        return timeout > 0 && !DurationParser.isTimedOut(startTime, timeout);
    }

    public long getStartTime() {
        return startTime;
    }


    /**
     * Only sets the flag and does not stop the adapter's work. What happens is decided when the
     * next load callback runs and sees the flag.
     */
    public void cancel() {
        cancelled = true;
    }

    public boolean isRequestDone() {
        return requestDone;
    }

    /**
     * Public, so outside callers can set or clear the flag. The callbacks in this class only ever
     * set it to true.
     */
    public void setRequestDone(boolean requestDone) {
        this.requestDone = requestDone;
    }

    /**
     * Returns the requestId from the last load() call, or 1 if load() never recorded one.
     */
    public int getCacheMode() {
        return cacheMode;
    }

    /**
     * Recorded by load(). The banner click and impression callbacks use this field, not their own
     * local copy, to look up the show listener.
     */
    public String getPlacementId() {
        return placementId;
    }

    /**
     * Fields are set before the skip check, so they also describe a skipped request; the skip path
     * leaves timeout as set. The requestId parameter becomes cacheMode; it is not the native flag
     * that loadNative takes as its first argument.
     */
    public void load(int requestId, final MainContext context, AdUnitEntity adUnit, AdSize adSize,
                     final PlacementEntity placement, int poolIndex, StateListener listener) {
        // Missing placement or unit ends the request at once with onFailed(). No state is recorded.
        if (placement == null || adUnit == null) {
            if (listener != null) {
                listener.onFailed();
            }
            return;
        }

        // Every duration below is measured from this stamp, e.g. a start at 1000 and a callback at
        // 3500 logs 2500.
        this.startTime = System.currentTimeMillis();
        this.timeout = adUnit.getTimeout();
        // Callers choose the cache tier here: 1 checks the primary limit, 0 checks the backup
        // limit, and other values check neither.
        this.cacheMode = requestId;
        this.placementId = placement.getPlacementId();
        this.adUnit = adUnit;
        this.poolIndex = poolIndex;
        this.concurrentNum = adUnit.getConcurrentNum();

        // A skipped load is passed on like a failure through onFailed(), with no analytics.
        if (SdkCore.getInstance().shouldSkipLoad(placement.getPlacementId(), adUnit.getAdSource())) {
            if (listener != null) {
                listener.onFailed();
            }
            return;
        }


        // getAdType() is unboxed for the switch. Any type other than the seven listed cases starts
        // no load and calls no listener method.
        switch (placement.getAdType()) {
            case 4://banner
                // A banner placement can be filled by a native-type unit; loadBannerOrNative
                // decides by the unit's own type.
                loadBannerOrNative(context, adUnit, adSize, placement, poolIndex, listener);
                break;

            case 2://native
                // Native flag 1 marks a native placement. loadNative stores these through
                // loadNativeCache together with the pool index.
                loadNative(1, context, adUnit, adSize, placement, poolIndex, listener);
                break;

            case 5://interstitial
                // An interstitial placement can be served by a type 9 unit. That unit goes to
                // loadRewardInterstitial, which then stores the ad on the interstitial path
                // because the placement type is 5.
                loadInterstitialOrReward(context, adUnit, adSize, placement, poolIndex, listener);
                break;

            case 3://rewarded
                loadReward(context, adUnit, adSize, placement, poolIndex, listener);
                break;
            case 6://audio
                // The audio and app-open loaders take no poolIndex argument; loadAppOpen reads the
                // field instead.
                loadAudio(context, adUnit, adSize, placement, listener);
                break;
            case 7://appopen
                loadAppOpen(context, adUnit, adSize, placement, listener);
                break;
            case 9://RewardInterstitial
                loadRewardInterstitial(context, adUnit, adSize, placement, poolIndex, listener);
                break;

        }
    }

    /**
     * A unit of type 2 goes to loadNative with flag 2, so its result lands in the draw cache that
     * banners also use; every other unit type loads as a banner.
     */
    public void loadBannerOrNative(final MainContext context, final AdUnitEntity adUnit, final AdSize adSize,
                                   PlacementEntity placement, int poolIndex, final StateListener listener) {
        if (adUnit == null || placement == null) {
            if (listener != null) {
                listener.onFailed();
            }
            return;
        }

        if (adUnit.getType() == 2) {
            loadNative(2, context, adUnit, adSize, placement, poolIndex, listener);
        } else {
            loadBanner(context, adUnit, adSize, placement, poolIndex, listener);
        }
    }

    /**
     * A unit of type 9 goes to loadRewardInterstitial and every other unit goes to
     * loadInterstitial. The null check here runs first and calls onFailed(), unlike the silent
     * check inside loadRewardInterstitial.
     */
    public void loadInterstitialOrReward(final MainContext context, final AdUnitEntity adUnit, AdSize adSize, PlacementEntity placement,
                                         int poolIndex, StateListener listener) {
        if (adUnit == null || placement == null) {
            if (listener != null) {
                listener.onFailed();
            }
            return;
        }
        if (adUnit.getType() == 9) {
            loadRewardInterstitial(context, adUnit, adSize, placement, poolIndex, listener);
        } else {
            loadInterstitial(context, adUnit, adSize, placement, poolIndex, listener);
        }
    }


    /**
     * The first argument is the native flag: 1 when load() sees a native placement, 2 when
     * loadBannerOrNative gets a native unit. The load goes straight to the adapter from
     * AdapterManager, and its result reaches onNativeLoadSuccess or onNativeLoadFailed.
     */
    public void loadNative(final int requestId, final MainContext context, final AdUnitEntity adUnit, final AdSize adSize,
                           final PlacementEntity placement, int poolIndex, final StateListener listener) {

        Logger.log("[AdRequestExecutor]", "start native cache load,nativeFlag:" + requestId);
        if (adUnit == null || placement == null) {
            if (listener != null) {
                listener.onFailed();
            }
            return;
        }

        // Copied into finals so the anonymous callbacks can pass them on. They hold the unit's and
        // placement's values at the time of this call.
        final String placementId = placement.getPlacementId();
        final String adSource = adUnit.getAdSource();
        final String sourceId = adUnit.getAdUnitId();
        final String networkAppId = adUnit.getNetworkAppId();
        final int totalLoopTime = adUnit.getTotalLoopTime();
        final int loopTime = adUnit.getLoopTime();
        final int cachePoolFlag = adUnit.getCachePoolFlag();
        final int concurrentNum = adUnit.getConcurrentNum();
        final String bidRequestId = placement.getBidRequestId();
        final String configSessionId = placement.getConfigSessionId();

        // The adapter is found by the ad source string. Null means no adapter is registered for
        // that source, and the else branch ends the request.
        AbstractAdapter adapter = AdapterManager.getInstance().getAdapter(adSource);

        Logger.log("[AdRequestExecutor]", "adapter name::::" + (adapter == null ? null : adapter.getAdapterName()) + "---source::::" + adSource);
        if (adapter != null) {
            SdkLog.logSdk("[AdRequestExecutor]work for pid:" + placementId + ",native load start,nativeFlag:" + requestId);

            // The start is recorded as action 3000 and as a request event with status -1 and an
            // empty message. A success later logs 3001 with status 1, and a failure logs status 0
            // through reportLoadFailure.
            ActionLogManager.getInstance().logAction(3000, AdSource.getAdSourceFlag(adSource), placementId, sourceId, networkAppId,
                    bidRequestId, configSessionId);

            AnalyticsTracker.getInstance().logHuaweiRequestNew(placementId, adSource, networkAppId, sourceId, -1, "");


            // The adapter is first initialised for this placement, then the template listener is
            // registered, and only then the load starts, all in this order on each call.
            adapter.initAdapter(placementId, context, adUnit, null);
            Logger.log("[AdRequestExecutor]", "loadTemplate====" + adapter.getAdapterName() + "---adSource:" + adSource);

            // The listener is registered per placementId. Each callback fetches the current
            // OnNativeShowListener from the registry's MainContext when the event fires, so a show
            // listener set after loading still receives clicks and impressions.
            adapter.registerNativeStateListener(placementId, new NativeStateListener() {
                @Override
                public void onTemplateClick() {
                    SdkLog.logSdk("[AdRequestExecutor]work for pid:" + placementId + ",native click,nativeFlag:" + requestId);
                    MainContext context = (MainContext) ContextRegistry.getMainContext();
                    OnNativeShowListener onNativeShowListener = context.getNativeListener(placementId);
                    if (onNativeShowListener != null) {
                        onNativeShowListener.onTemplateClick();
                    }
                    Logger.log("[AdRequestExecutor]", "onTemplateClick");
                }

                @Override
                public void onTemplateImpression() {
                    SdkLog.logSdk("[AdRequestExecutor]work for pid:" + placementId + ",native impression,nativeFlag:" + requestId);
                    MainContext context = (MainContext) ContextRegistry.getMainContext();
                    OnNativeShowListener onNativeShowListener = context.getNativeListener(placementId);
                    if (onNativeShowListener != null) {
                        onNativeShowListener.onTemplateImpression();
                    }
                    Logger.log("[AdRequestExecutor]", "onTemplateImpression --- listener : " + onNativeShowListener);
                }
            });

            // The poolIndex passed here is the parameter, which matches the field when reached
            // through load().
            adapter.loadAdapterNativeAd(adUnit, adSize, placement, poolIndex, new AdListLoadCallback() {

                @Override
                public void onAdsLoaded(List<NativeAd2> ads) {
                    onNativeLoadSuccess(ads, adUnit, adSource, placementId, sourceId, networkAppId, bidRequestId, configSessionId,
                            totalLoopTime, loopTime, cachePoolFlag, concurrentNum, requestId, adSize, placement, poolIndex, listener);
                }

                @Override
                public void onLoadFailed(int errCode, String errMsg) {
                    onNativeLoadFailed(errCode, errMsg, adUnit, placementId, requestId, adSource, sourceId, networkAppId,
                            totalLoopTime, loopTime, cachePoolFlag, concurrentNum, listener);
                }
            });
        } else {
            // When no adapter is found, nothing is logged to actions or analytics, unlike a failed
            // load; only the listener or requestDone marks the end.
            Logger.log("[AdRequestExecutor]", "adapter null get for position : " + adUnit.getSortPosition());
            // Cleared so that isWithinTimeout() reports the request as over.
            timeout = 0;
            if (cancelled) {
                setRequestDone(true);
            } else {
                if (listener != null) {
                    listener.onFailed();
                }
            }
        }
    }

    /**
     * Expects adUnit and placement to be non-null; loadBannerOrNative checks both. The adapter
     * lookup only decides whether to go on; the load itself runs through AdapterInvokeProxy.
     */
    private void loadBanner(final MainContext context, final AdUnitEntity adUnit, final AdSize adSize,
                            final PlacementEntity placement, int poolIndex, final StateListener listener) {

        final String adSource = adUnit.getAdSource();
        final String placementId = placement.getPlacementId();
        final String sourceId = adUnit.getAdUnitId();
        final String networkAppId = adUnit.getNetworkAppId();
        final int totalLoopTime = adUnit.getTotalLoopTime();
        final int loopTime = adUnit.getLoopTime();
        final int cachePoolFlag = adUnit.getCachePoolFlag();
        final int concurrentNum = adUnit.getConcurrentNum();
        final String bidRequestId = placement.getBidRequestId();
        final String configSessionId = placement.getConfigSessionId();

        AbstractAdapter adapter = AdapterManager.getInstance().getAdapter(adSource);
        if (adapter != null) {
            SdkLog.logSdk("[AdRequestExecutor]work for pid:" + placementId + ",banner load start");

            // Like the native path, the banner start is logged as action 3000 plus a request event
            // with status -1.
            ActionLogManager.getInstance().logAction(3000, AdSource.getAdSourceFlag(adSource), placementId, sourceId, networkAppId,
                    bidRequestId, configSessionId);
            AnalyticsTracker.getInstance().logHuaweiRequestNew(placementId, adSource, networkAppId, sourceId, -1, "");

            // This listener also carries the click and impression events of the shown banner, not
            // only the load result, so it stays in use after the load ends.
            AdapterInvokeProxy.getInstance().loadBannerAd(context, adSize, placement, adUnit, new BannerAdListener() {
                @Override
                public void onAdLoaded(BannerAd bannerAd) {
                    //监测action上报
                    handleBannerLoadSuccess(bannerAd, adSource, placementId, sourceId, networkAppId, bidRequestId, configSessionId,
                            totalLoopTime, loopTime, cachePoolFlag, concurrentNum, adUnit, adSize, placement, listener);
                }

                @Override
                public void onAdError(int errCode, String errMsg) {
                    // Cleared before the cancel check, so a late error on a cancelled request
                    // still ends the timeout window.
                    timeout = 0;
                    if (cancelled) {
                        setRequestDone(true);
                    } else {
                        SdkLog.logSdk("[AdRequestExecutor]work for pid:" + placementId + ",banner load error,code:" + errCode + ",message:" + errMsg);
                        reportLoadFailure(errCode, errMsg, listener, placementId, adSource, sourceId, networkAppId,
                                totalLoopTime, loopTime, cachePoolFlag, concurrentNum);
                    }
                }

                @Override
                public void onAdClick() {
                    // Uses the context from the registry, not the one passed to loadBanner. If it
                    // is null the event is dropped without a log line.
                    MainContext context = (MainContext) ContextRegistry.getMainContext();
                    if (context == null) {
                        return;
                    }
                    SdkLog.logSdk("[AdRequestExecutor]work for pid:" + placementId + ",banner click");
                    // Looks up the banner listener by the placementId field that load() set. When
                    // loadBanner is reached through load() it equals the local placementId.
                    OnBannerShowListener bannerShowListener = context.getBannerListener(AdRequestExecutor.this.placementId);
                    if (bannerShowListener != null) {
                        bannerShowListener.onBannerClick();
                    }
                }

                @Override
                public void onAdImpression() {
                    MainContext context = (MainContext) ContextRegistry.getMainContext();
                    if (context == null) {
                        return;
                    }
                    SdkLog.logSdk("[AdRequestExecutor]work for pid:" + placementId + ",banner impression");
                    OnBannerShowListener bannerShowListener = context.getBannerListener(AdRequestExecutor.this.placementId);
                    if (bannerShowListener != null) {
                        bannerShowListener.onBannerImpression();
                    }
                }
            });
        } else {
            // Same ending as a native load with no adapter: no analytics, and either requestDone
            // or onFailed().
            timeout = 0;
            if (cancelled) {
                setRequestDone(true);
            } else {
                if (listener != null) {
                    listener.onFailed();
                }
            }
        }
    }

    /**
     * No adapter lookup and no action-log events happen here. A success logs only the waterfall
     * entry, and a failure goes through reportLoadFailure.
     */
    private void loadInterstitial(final MainContext context, final AdUnitEntity adUnit, final AdSize adSize,
                                  final PlacementEntity placement, final int poolIndex, final StateListener listener) {

        final String placementId = placement.getPlacementId();
        final String sourceId = adUnit.getAdUnitId();
        final String networkAppId = adUnit.getNetworkAppId();
        final String adSource = adUnit.getAdSource();
        final int totalLoopTime = adUnit.getTotalLoopTime();
        final int loopTime = adUnit.getLoopTime();
        final int cachePoolFlag = adUnit.getCachePoolFlag();
        final int concurrentNum = adUnit.getConcurrentNum();

        SdkLog.logSdk("[AdRequestExecutor]work for pid:" + placementId + ",interstitial load start");


        AdapterInvokeProxy.getInstance().loadInterstitialAd(context, placement, adUnit, new InterstitialLoadListener() {
            @Override
            public void onInterstitialLoadSuccess(InterstitialAd2 interstitialAd) {

                // The success entry is logged before the cancel and null checks, so a cancelled
                // request or a null ad is still counted as a success in the waterfall data.
                long duration = System.currentTimeMillis() - startTime;
                AnalyticsTracker.getInstance().logWaterfallRequest(placementId, sourceId, networkAppId, 1, "", totalLoopTime, loopTime,
                        cachePoolFlag, concurrentNum, duration);

                Logger.log("[AdRequestExecutor]", "loadInterstitial load  success");
                // Cleared on every result, so isWithinTimeout() is false from here on whatever
                // happens next.
                timeout = 0;

                if (cancelled) {
                    setRequestDone(true);
                    return;
                }

                // A null ad is passed on like a failure through onFailed(), but no failure
                // analytics are sent.
                if (interstitialAd == null) {
                    if (listener != null) {
                        listener.onFailed();
                    }
                    return;
                }

                // An empty adId or network source name only produces a debug line; the ad is still
                // stored under that adId below.
                String adId = interstitialAd.getAdId();
                String networkSourceName = interstitialAd.getNetworkSourceName();
                if (TextUtils.isEmpty(adId)) {
                    LogUtils.logDebug("adId must not be null,check that if you generate or not!");
                }
                if (TextUtils.isEmpty(networkSourceName)) {
                    LogUtils.logDebug("networkSourceName must not be null,check that if you generate or not!");
                }

                interstitialAd.setAdType(5);

                // Example: with a primary limit of 2 and 2 ads already cached, the new ad is
                // dropped, requestDone becomes true and the listener is not called.
                if (cacheMode == 1) {//做缓存条数拦截
                    int cacheConfig = AdCacheManager.getInstance().countPrimaryCache(placementId);
                    int configLimit = AdConfigManager.getConfig().getPrimaryLimit(placementId);
                    if (cacheConfig >= configLimit) {
                        setRequestDone(true);
                        return;
                    }
                } else if (cacheMode == 0) {//做缓存条数拦截
                    int cacheConfig = AdCacheManager.getInstance().countBackupCache(placementId);
                    int configLimit = AdConfigManager.getConfig().getBackupLimit(placementId);
                    if (cacheConfig >= configLimit) {
                        setRequestDone(true);
                        return;
                    }
                }
                // The ad is stored by adId in AdPlacementManager, then placed in the cache with
                // its pool flag, pool index and the unit's sort position; only after both does the
                // listener hear onLoaded().
                AdPlacementManager.getInstance().addVideoSource(adId, interstitialAd);
                AdCacheManager.getInstance().loadInterstitialCache(adUnit.getCachePoolFlag(), adSize, placement, poolIndex,
                        adUnit.getSortPosition(), interstitialAd);
                SdkLog.logSdk("[AdRequestExecutor]work for pid:" + placementId + ",interstitial load success");
                if (listener != null) {
                    listener.onLoaded();
                }

            }

            @Override
            public void onInterstitialLoadFailed(int errCode, String errMsg) {
                Logger.log("[AdRequestExecutor]", "loadInterstitial load  failed");
                timeout = 0;
                if (cancelled) {
                    setRequestDone(true);
                } else {
                    SdkLog.logSdk("[AdRequestExecutor]work for pid:" + placementId + ",interstitial load failed,code:" + errCode + ",message:" + errMsg);
                    reportLoadFailure(errCode, errMsg, listener, placementId, adSource, sourceId, networkAppId,
                            totalLoopTime, loopTime, cachePoolFlag, concurrentNum);
                }
            }
        });
    }

    /**
     * Shared failure ending for native loads. A cancelled request only sets requestDone; otherwise
     * reportLoadFailure calls onFailed() and logs the failure with status 0.
     */
    private void onNativeLoadFailed(int errCode, String errMsg, final AdUnitEntity adUnit, String placementId, int requestId, String adSource,
                                    final String sourceId, String networkAppId, int totalLoopTime, int loopTime, int cachePoolFlag, int concurrentNum, StateListener listener) {
        Logger.log("[AdRequestExecutor]", "onNativeLoadFailed  get for position : " + adUnit.getSortPosition());
        timeout = 0;
        if (cancelled) {
            setRequestDone(true);
        } else {
            SdkLog.logSdk("[AdRequestExecutor]work for pid:" + placementId + ",native load failed，nativeFlag:" + requestId);
            reportLoadFailure(errCode, errMsg, listener, placementId, adSource, sourceId, networkAppId,
                    totalLoopTime, loopTime, cachePoolFlag, concurrentNum);
        }
    }

    /**
     * Logs action 3001, a request event with status 1 and the waterfall duration before looking at
     * cancelled or at the list, so an empty list still logs success and then calls onFailed().
     */
    private void onNativeLoadSuccess(List<NativeAd2> ads, AdUnitEntity adUnit, String adSource, String placementId, String sourceId, String networkAppId,
                                     String bidRequestId, String configSessionId, int totalLoopTime, int loopTime, int cachePoolFlag, int concurrentNum, int requestId,
                                     AdSize adSize, PlacementEntity placement, int poolIndex, StateListener listener) {

        Logger.log("[AdRequestExecutor]", "onNativeLoadSuccess   get for position : " + adUnit.getSortPosition());

        ActionLogManager.getInstance().logAction(3001, AdSource.getAdSourceFlag(adSource), placementId, sourceId, networkAppId,
                bidRequestId, configSessionId);

        AnalyticsTracker.getInstance().logHuaweiRequestNew(placementId, adSource, networkAppId, sourceId, 1, "");

        long duration = System.currentTimeMillis() - startTime;
        AnalyticsTracker.getInstance().logWaterfallRequest(placementId, sourceId,
                networkAppId, 1, "", totalLoopTime, loopTime, cachePoolFlag, concurrentNum, duration);

        timeout = 0;
        if (cancelled) {
            setRequestDone(true);
        } else if (ads != null && ads.size() != 0) {
            // Only the first ad in the list is cached; any further ads are not stored.
            NativeAd2 nativeAd = ads.get(0);
            String adId = nativeAd.getAdId();
            if (TextUtils.isEmpty(adId)) {
                LogUtils.logDebug("adId must not be null,check that if you generate or not!");
            }

            // The unit's type is copied onto the ad, but the ad type is always 2, even when the ad
            // fills a banner placement with flag 2.
            nativeAd.setType(adUnit.getType());
            nativeAd.setAdType(2);

            // Like the other loaders, a full cache drops the ad without calling the listener; the
            // request still counts as a success in the analytics logged above.
            if (cacheMode == 1) {//做缓存条数拦截
                int cacheConfig = AdCacheManager.getInstance().countPrimaryCache(placementId);
                int configLimit = AdConfigManager.getConfig().getPrimaryLimit(placementId);
                // Stops once the count reaches the limit, e.g. limit 3 with 3 or 4 cached.
                if (cacheConfig >= configLimit) {
                    setRequestDone(true);
                    return;
                }
            } else if (cacheMode == 0) {//做缓存条数拦截
                int cacheConfig = AdCacheManager.getInstance().countBackupCache(placementId);
                int configLimit = AdConfigManager.getConfig().getBackupLimit(placementId);
                if (cacheConfig >= configLimit) {
                    setRequestDone(true);
                    return;
                }
            }

            // Flag 2 (native unit on a banner placement) goes to loadDrawCache without a pool
            // index, the same store banners use. Flag 1 goes to loadNativeCache with poolIndex.
            if (2 == requestId) {
                AdPlacementManager.getInstance().addNativeSource(adId, nativeAd);
                AdCacheManager.getInstance().loadDrawCache(adUnit.getCachePoolFlag(), adSize, placement,
                        adUnit.getSortPosition(), nativeAd);
            } else {
                AdPlacementManager.getInstance().addNativeSource(adId, nativeAd);
                AdCacheManager.getInstance().loadNativeCache(adUnit.getCachePoolFlag(), adSize, placement,
                        poolIndex, adUnit.getSortPosition(), nativeAd);
            }
            SdkLog.logSdk("[AdRequestExecutor]work for pid:" + placementId + ",native load success,nativeFlag:"
                    + requestId);
            if (listener != null) {
                listener.onLoaded();
            }

        } else {
            if (listener != null) {
                listener.onFailed();
            }
        }
    }

    /**
     * Logs action 3001, a request event with status 1 and the waterfall duration first; then it
     * handles cancel, a null ad or a full cache before storing the banner.
     */
    private void handleBannerLoadSuccess(BannerAd bannerAd, String adSource, String placementId, String sourceId, String networkAppId,
                                         String bidRequestId, String configSessionId, int totalLoopTime, int loopTime, int cachePoolFlag,
                                         int concurrentNum, AdUnitEntity adUnit, AdSize adSize, PlacementEntity placement, StateListener listener) {


        //adapter上报成功
        ActionLogManager.getInstance().logAction(3001, AdSource.getAdSourceFlag(adSource), placementId, sourceId, networkAppId,
                bidRequestId, configSessionId);
        AnalyticsTracker.getInstance().logHuaweiRequestNew(placementId, adSource, networkAppId, sourceId, 1, "");

        long duration = System.currentTimeMillis() - startTime;
        AnalyticsTracker.getInstance().logWaterfallRequest(placementId, sourceId,
                networkAppId, 1, "", totalLoopTime, loopTime, cachePoolFlag, concurrentNum, duration);

        timeout = 0;
        if (cancelled) {
            setRequestDone(true);
        } else if (bannerAd != null) {

            if (TextUtils.isEmpty(bannerAd.getAdId())) {
                LogUtils.logDebug("adId must not be null,check that if you generate or not!");
            }
            if (TextUtils.isEmpty(bannerAd.getNetworkSourceName())) {
                LogUtils.logDebug("networkSourceName must not be null,check that if you generate or not!");
            }

            // The unit's type, ad type 4 and the requested size are set on the banner before it is
            // stored, so later readers of the cache see them.
            bannerAd.setType(adUnit.getType());
            bannerAd.setAdType(4);
            bannerAd.setAdSize(adSize);

            if (cacheMode == 1) {//做缓存条数拦截
                int cacheConfig = AdCacheManager.getInstance().countPrimaryCache(placementId);
                int configLimit = AdConfigManager.getConfig().getPrimaryLimit(placementId);
                if (cacheConfig >= configLimit) {
                    setRequestDone(true);
                    return;
                }
            } else if (cacheMode == 0) {//做缓存条数拦截
                int cacheConfig = AdCacheManager.getInstance().countBackupCache(placementId);
                int configLimit = AdConfigManager.getConfig().getBackupLimit(placementId);
                if (cacheConfig >= configLimit) {
                    setRequestDone(true);
                    return;
                }
            }
            // Stored by adId in AdPlacementManager and then in the draw cache by pool flag and
            // sort position; no pool index is used on this path.
            AdPlacementManager.getInstance().addBannerSource(bannerAd.getAdId(), bannerAd);
            AdCacheManager.getInstance().loadDrawCache(adUnit.getCachePoolFlag(), adSize, placement,
                    adUnit.getSortPosition(), bannerAd);
            SdkLog.logSdk("[AdRequestExecutor]work for pid:" + placementId + ",banner load success");
            if (listener != null) {
                listener.onLoaded();
            }
        } else {
            // A null banner calls onFailed() without failure analytics, after the success
            // analytics above were already logged.
            if (listener != null) {
                listener.onFailed();
            }
        }
    }

    /**
     * Same flow as loadInterstitial, with no adapter lookup or action logs. The ad gets type 3 and
     * is stored with addRewardedVideoAdSource and loadRewardedCache.
     */
    public void loadReward(final MainContext context, final AdUnitEntity adUnit, final AdSize adSize,
                           final PlacementEntity placement, final int poolIndex, final StateListener listener) {

        final String placementId = placement.getPlacementId();
        final String sourceId = adUnit.getAdUnitId();
        final String networkAppId = adUnit.getNetworkAppId();
        final String adSource = adUnit.getAdSource();
        final int totalLoopTime = adUnit.getTotalLoopTime();
        final int loopTime = adUnit.getLoopTime();
        final int cachePoolFlag = adUnit.getCachePoolFlag();
        final int concurrentNum = adUnit.getConcurrentNum();

        SdkLog.logSdk("[AdRequestExecutor]work for pid:" + placementId + ",reward load start");
        AdapterInvokeProxy.getInstance().loadRewardedVideoAd(context, placement, adUnit, new RewardedVideoLoadListener() {
            @Override
            public void onLoadSuccess(RewardedVideoAd rewardedVideoAd) {

                // Logged as a success before the cancel and null checks, as in loadInterstitial.
                long duration = System.currentTimeMillis() - startTime;
                AnalyticsTracker.getInstance().logWaterfallRequest(placementId, sourceId, networkAppId,
                        1, "", totalLoopTime, loopTime, cachePoolFlag, concurrentNum, duration);


                timeout = 0;

                if (cancelled) {
                    setRequestDone(true);
                    return;
                }

                // A null ad calls onFailed() with no failure analytics and is not cached.
                if (rewardedVideoAd == null) {
                    if (listener != null) {
                        listener.onFailed();
                    }
                    return;
                }

                String adId = rewardedVideoAd.getAdId();
                String networkSourceName = rewardedVideoAd.getNetworkSourceName();
                if (TextUtils.isEmpty(adId)) {
                    LogUtils.logDebug("adId must not be null,check that if you generate or not!");
                }
                if (TextUtils.isEmpty(networkSourceName)) {
                    LogUtils.logDebug("networkSourceName must not be null,check that if you generate or not!");
                }

                rewardedVideoAd.setAdType(3);

                // Cache limit check as in the other loaders: count at or above the limit sets
                // requestDone and returns silently.
                if (cacheMode == 1) {//做缓存条数拦截
                    int cacheConfig = AdCacheManager.getInstance().countPrimaryCache(placementId);
                    int configLimit = AdConfigManager.getConfig().getPrimaryLimit(placementId);
                    if (cacheConfig >= configLimit) {
                        setRequestDone(true);
                        return;
                    }
                } else if (cacheMode == 0) {//做缓存条数拦截
                    int cacheConfig = AdCacheManager.getInstance().countBackupCache(placementId);
                    int configLimit = AdConfigManager.getConfig().getBackupLimit(placementId);
                    if (cacheConfig >= configLimit) {
                        setRequestDone(true);
                        return;
                    }
                }

                // Stored by adId and then in the rewarded cache with pool flag, pool index and
                // sort position, before the listener gets onLoaded().
                AdPlacementManager.getInstance().addRewardedVideoAdSource(adId, rewardedVideoAd);
                AdCacheManager.getInstance().loadRewardedCache(adUnit.getCachePoolFlag(), adSize, placement, poolIndex,
                        adUnit.getSortPosition(), rewardedVideoAd);
                SdkLog.logSdk("[AdRequestExecutor]work for pid:" + placementId + ",reward load success");
                if (listener != null) {
                    listener.onLoaded();
                }
            }

            @Override
            public void onLoadFailed(int errorCode, String errorMessage) {
                // Cleared before the cancel check so a cancelled request also leaves the timeout
                // window.
                timeout = 0;
                if (cancelled) {
                    setRequestDone(true);
                } else {
                    SdkLog.logSdk("[AdRequestExecutor]work for pid:" + placementId + ",reward load failed,code:" + errorCode + ",message:" + errorMessage);
                    reportLoadFailure(errorCode, errorMessage, listener, placementId, adSource, sourceId, networkAppId,
                            totalLoopTime, loopTime, cachePoolFlag, concurrentNum);
                }
            }
        });
    }


    /**
     * Returns without calling the listener when any argument is null, unlike the other entry
     * points, which call onFailed().
     */
    public void loadRewardInterstitial(MainContext context, AdUnitEntity adUnit, AdSize adSize, PlacementEntity placement,
                                       int poolIndex, StateListener listener) {
        // The context is also checked here, which no other loader does. A null argument leaves
        // requestDone false and timeout as set.
        if (context == null || adUnit == null || placement == null) {
            return;
        }

        final String adSource = adUnit.getAdSource();
        final String placementId = placement.getPlacementId();
        // The source id comes from getSourceId(), while every other loader uses getAdUnitId();
        // this value goes into both the waterfall and the failure analytics.
        final String sourceId = adUnit.getSourceId();
        final String networkAppId = adUnit.getNetworkAppId();
        final int totalLoopTime = adUnit.getTotalLoopTime();
        final int loopTime = adUnit.getLoopTime();
        final int cachePoolFlag = adUnit.getCachePoolFlag();
        final int concurrentNum = adUnit.getConcurrentNum();

        AdapterInvokeProxy.getInstance().loadRewardedInterstitialAd(context, placement, adUnit, new RewardedInterstitialListener() {
            @Override
            public void onLoadSuccess(RewardedAdEntity rewardedInterstitialAd) {

                long duration = System.currentTimeMillis() - startTime;
                // The loop and pool values are read from adUnit at callback time, not from the
                // locals captured above.
                AnalyticsTracker.getInstance().logWaterfallRequest(placementId, sourceId, networkAppId,
                        1, "", adUnit.getTotalLoopTime(), adUnit.getLoopTime(), adUnit.getCachePoolFlag(), adUnit.getConcurrentNum(), duration);

                timeout = 0;
                if (cancelled) {
                    setRequestDone(true);
                    return;
                }

                if (rewardedInterstitialAd == null) {
                    if (listener != null) {
                        listener.onFailed();
                    }
                    return;
                }

                String adId = rewardedInterstitialAd.getAdId();
                String networkSourceName = rewardedInterstitialAd.getNetworkSourceName();
                if (TextUtils.isEmpty(adId)) {
                    LogUtils.logDebug("adId must not be null,check that if you generate or not!");
                }
                if (TextUtils.isEmpty(networkSourceName)) {
                    LogUtils.logDebug("networkSourceName must not be null,check that if you generate or not!");
                }
                // Ad type 9 is set before the placement check, so it is also on the entity that is
                // converted to an interstitial below.
                rewardedInterstitialAd.setAdType(9);
                if (cacheMode == 1) {//做缓存条数拦截
                    int cacheConfig = AdCacheManager.getInstance().countPrimaryCache(placementId);
                    int configLimit = AdConfigManager.getConfig().getPrimaryLimit(placementId);
                    if (cacheConfig >= configLimit) {
                        setRequestDone(true);
                        return;
                    }
                } else if (cacheMode == 0) {//做缓存条数拦截
                    int cacheConfig = AdCacheManager.getInstance().countBackupCache(placementId);
                    int configLimit = AdConfigManager.getConfig().getBackupLimit(placementId);
                    if (cacheConfig >= configLimit) {
                        setRequestDone(true);
                        return;
                    }
                }

                // When the placement itself is interstitial (type 5), the rewarded interstitial is
                // copied into an InterstitialAd2 through a JSON round trip and stored on the
                // interstitial path. If that conversion throws, a warning is logged, nothing is
                // cached and the listener gets onFailed(), as for a failed load.
                if (placement.getAdType().intValue() == 5) {//广告位为插屏，走插屏缓存落库
                    InterstitialAd2 interstitialAd2 = null;
                    try {
                        String json = RequestExecutor.toJson(rewardedInterstitialAd);
                        interstitialAd2 = RequestExecutor.fromJson(json, InterstitialAd2.class);
                        AdPlacementManager.getInstance().addVideoSource(adId, interstitialAd2);
                        AdCacheManager.getInstance().loadInterstitialCache(adUnit.getCachePoolFlag(), adSize, placement, poolIndex, adUnit.getSortPosition(), interstitialAd2);
                        SdkLog.logSdk("[AdRequestExecutor]work for pid:" + placementId + ",interstitial load success");
                    } catch (Exception e) {
                        e.printStackTrace();
                        SdkLog.logWarn("[AdRequestExecutor]", "interstitial to rewardedInterstitital error");
                        if (listener != null) {
                            listener.onFailed();
                        }
                        return;
                    }

                } else {//其他广告位，走激励缓存落库
                    // Any placement type other than 5, such as a type 9 placement from load(),
                    // keeps the rewarded interstitial entity and caches it through loadVideoCache
                    // with the pool flag captured at call time.
                    AdPlacementManager.getInstance().addRewardedInterstitialSource(adId, rewardedInterstitialAd);
                    AdCacheManager.getInstance().loadVideoCache(cachePoolFlag, adSize, placement, poolIndex, adUnit.getSortPosition(), rewardedInterstitialAd);
                    SdkLog.logSdk("[AdRequestExecutor]work for pid:" + placementId + ",rewardInterstitial load success");
                }

                // Reached only when one of the two store branches above finished without an
                // exception.
                if (listener != null) {
                    listener.onLoaded();
                }
            }

            @Override
            public void onLoadFailed(int errorCode, String errorMessage) {
                timeout = 0;
                if (cancelled) {
                    setRequestDone(true);
                } else {
                    SdkLog.logSdk("[AdRequestExecutor]work for pid:" + placementId + ",reward load failed,code:" + errorCode + ",message:" + errorMessage);
                    reportLoadFailure(errorCode, errorMessage, listener, placementId, adSource, sourceId, networkAppId,
                            totalLoopTime, loopTime, cachePoolFlag, concurrentNum);
                }
            }
        });
    }

    /**
     * The unit recorded by load(); null before load() or after an early return on a null placement
     * or unit.
     */
    public AdUnitEntity getAdUnit() {
        return adUnit;
    }

    /**
     * Copied from the unit in load(); 0 until then.
     */
    public int getConcurrentNum() {
        return concurrentNum;
    }

    /**
     * Takes no poolIndex. The start is logged to SdkLog only, with no action or request event.
     */
    private void loadAudio(MainContext context, AdUnitEntity adUnit, AdSize adSize, PlacementEntity placement, final StateListener listener) {
        final String placementId = placement.getPlacementId();
        final String sourceId = adUnit.getAdUnitId();
        final String networkAppId = adUnit.getNetworkAppId();
        final String adSource = adUnit.getAdSource();
        final int totalLoopTime = adUnit.getTotalLoopTime();
        final int loopTime = adUnit.getLoopTime();
        final int cachePoolFlag = adUnit.getCachePoolFlag();
        final int concurrentNum = adUnit.getConcurrentNum();

        SdkLog.logSdk("[AdRequestExecutor]work for pid:" + placementId + ",audio ad load start");

        // This listener reacts only to load failure. Nothing in this class caches an audio ad or
        // calls onLoaded() for it.
        AdapterInvokeProxy.getInstance().loadAudioAd(context, placement, adUnit, adSize, new AudioAdListener() {


            @Override
            public void onLoadFailed(int errCode, String errMsg) {
                Logger.log("[AdRequestExecutor]", "loadAudioAd load  failed");
                // A failed audio load clears timeout and then either marks a cancelled request
                // done or reports the failure.
                timeout = 0;
                if (cancelled) {
                    setRequestDone(true);
                } else {
                    SdkLog.logSdk("[AdRequestExecutor]work for pid:" + placementId + ",audio ad load failed,code:" + errCode + ",message:" + errMsg);
                    reportLoadFailure(errCode, errMsg, listener, placementId, adSource, sourceId, networkAppId,
                            totalLoopTime, loopTime, cachePoolFlag, concurrentNum);
                }
            }
        });
    }

    /**
     * Takes no poolIndex parameter, so the caching step below reads the field recorded by load().
     */
    private void loadAppOpen(MainContext context, AdUnitEntity adUnit, AdSize adSize, PlacementEntity placement, final StateListener listener) {
        final String placementId = placement.getPlacementId();
        final String sourceId = adUnit.getAdUnitId();
        final String networkAppId = adUnit.getNetworkAppId();
        final String adSource = adUnit.getAdSource();
        final int totalLoopTime = adUnit.getTotalLoopTime();
        final int loopTime = adUnit.getLoopTime();
        final int cachePoolFlag = adUnit.getCachePoolFlag();
        final int concurrentNum = adUnit.getConcurrentNum();

        SdkLog.logSdk("[AdRequestExecutor]work for pid:" + placementId + ",appopen ad load start");
        AdapterInvokeProxy.getInstance().loadAppOpenAd(context, placement, adUnit, adSize, new OpenAdLoadCallback() {
            @Override
            public void onAdLoaded(AppOpenAd2 ads) {
                // As in the other loaders, the success entry is logged before the cancel and null
                // checks.
                long duration = System.currentTimeMillis() - startTime;
                AnalyticsTracker.getInstance().logWaterfallRequest(placementId, sourceId, networkAppId,
                        1, "", totalLoopTime, loopTime, cachePoolFlag, concurrentNum, duration);

                Logger.log("[AdRequestExecutor]", "loadAppOpenAd load  success");
                timeout = 0;

                if (cancelled) {
                    setRequestDone(true);
                    return;
                }
                // A null ad calls onFailed() with no failure analytics and nothing is cached.
                if (ads == null) {
                    if (listener != null) {
                        listener.onFailed();
                    }
                    return;
                }

                String adId = ads.getAdId();
                String networkSourceName = ads.getNetworkSourceName();
                if (TextUtils.isEmpty(adId)) {
                    LogUtils.logDebug("adId must not be null,check that if you generate or not!");
                }
                if (TextUtils.isEmpty(networkSourceName)) {
                    LogUtils.logDebug("networkSourceName must not be null,check that if you generate or not!");
                }

                // App-open ads are tagged with type 7 before the cache limit check.
                ads.setAdType(7);

                if (cacheMode == 1) {//做缓存条数拦截
                    int cacheConfig = AdCacheManager.getInstance().countPrimaryCache(placementId);
                    int configLimit = AdConfigManager.getConfig().getPrimaryLimit(placementId);
                    if (cacheConfig >= configLimit) {
                        setRequestDone(true);
                        return;
                    }
                } else if (cacheMode == 0) {//做缓存条数拦截
                    int cacheConfig = AdCacheManager.getInstance().countBackupCache(placementId);
                    int configLimit = AdConfigManager.getConfig().getBackupLimit(placementId);
                    if (cacheConfig >= configLimit) {
                        setRequestDone(true);
                        return;
                    }
                }
                AdPlacementManager.getInstance().addAppOpenSource(adId, ads);
                // This poolIndex is the field set by load(), since the method has no parameter of
                // that name.
                AdCacheManager.getInstance().loadAppOpenCache(adUnit.getCachePoolFlag(), adSize, placement, poolIndex,
                        adUnit.getSortPosition(), ads);
                SdkLog.logSdk("[AdRequestExecutor]work for pid:" + placementId + ",appopen ad load success");
                if (listener != null) {
                    listener.onLoaded();
                }

            }

            @Override
            public void onAdLoadFailed(int errCode, String errMsg) {
                Logger.log("[AdRequestExecutor]", "loadAppOpenAd load  failed");
                // Cleared before the cancel check, like every other load callback.
                timeout = 0;
                if (cancelled) {
                    setRequestDone(true);
                } else {
                    SdkLog.logSdk("[AdRequestExecutor]work for pid:" + placementId + ",appopen ad load failed,code:" + errCode + ",message:" + errMsg);
                    reportLoadFailure(errCode, errMsg, listener, placementId, adSource, sourceId, networkAppId,
                            totalLoopTime, loopTime, cachePoolFlag, concurrentNum);
                }
            }
        });
    }


    /**
     * 补点
     */
    private void reportLoadFailure(int errCode, String errMsg, StateListener listener, String placementId, String adSource, String sourceId,
                                   String networkAppId, int totalLoopTime, int loopTime, int cachePoolFlag, int concurrentNum) {
        // The listener is told of the failure before the analytics calls run.
        if (listener != null) {
            listener.onFailed();
        }
        // An int joined to a String by string concatenation, e.g. code 3 and message "timeout"
        // give "3timeout", and a null message gives "3null".
        String errorMsg = errCode + errMsg;
        // Measured from startTime, so a loader called without load() logs the time since the
        // epoch.
        long duration = System.currentTimeMillis() - startTime;
        AnalyticsTracker.getInstance().logWaterfallRequest(placementId, sourceId,
                networkAppId, 0, errorMsg, totalLoopTime, loopTime, cachePoolFlag, concurrentNum, duration);
        // Status 0 with the joined message closes the request event that started with status -1 on
        // the native and banner paths.
        AnalyticsTracker.getInstance().logHuaweiRequestNew(placementId, adSource, networkAppId, sourceId, 0, errorMsg);
    }
}
