/*
 * Loads one ad of a given type through a mediation adapter and reports it to a LoadCallback, with
 * a countdown timer as a watchdog. Each request method calls startLoad with a fixed type number.
 * startLoad resolves the placement, adapter, main context and ad unit, stops early through
 * checkLoadPreconditions, writes bid settings onto the ad unit, starts the timer and then
 * initialises the adapter. When initialisation succeeds, dispatchLoad chooses the type-specific
 * load method. The result handlers return early once timedOut is set and otherwise cancel the
 * timer. A result that arrives late is therefore dropped, and the timer's "time out" failure takes
 * its place. Timer, flag and callback are instance fields, so a second startLoad on the same
 * instance replaces the stored callback and timer.
 */
package com.talvirio.sdk.cache;

import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Log;

import com.talvirio.sdk.ads.configration.AdPlacementManager;
import com.talvirio.sdk.ads.configration.AdapterManager;
import com.talvirio.sdk.ads.mediation.AbstractAdapter;
import com.talvirio.sdk.ads.mediation.AdListLoadCallback;
import com.talvirio.sdk.ads.mediation.AdapterInitCallback;
import com.talvirio.sdk.ads.openads.callback.OpenAdLoadCallback;
import com.talvirio.sdk.common.util.Logger;
import com.talvirio.sdk.config.manager.AdConfigManager;
import com.talvirio.sdk.context.registry.ContextRegistry;
import com.talvirio.sdk.core.MainContext;
import com.talvirio.sdk.core.ad.AppOpenAd2;
import com.talvirio.sdk.core.ad.BannerAd;
import com.talvirio.sdk.core.ad.InterstitialAd2;
import com.talvirio.sdk.core.entity.NativeAd2;
import com.talvirio.sdk.core.ad.RewardedVideoAd;
import com.talvirio.sdk.core.listener.BannerAdListener;
import com.talvirio.sdk.core.listener.InterstitialLoadListener;
import com.talvirio.sdk.core.listener.NativeStateListener;
import com.talvirio.sdk.core.listener.RewardedVideoLoadListener;
import com.talvirio.sdk.entity.AdUnitEntity;
import com.talvirio.sdk.entity.PlacementEntity;
import com.talvirio.sdk.entity.SDKBidResponseEntity;
import com.talvirio.sdk.export.entity.AdSize;
import com.talvirio.sdk.export.listener.OnBannerShowListener;
import com.talvirio.sdk.export.listener.OnNativeShowListener;
import com.talvirio.sdk.log.SdkLog;

import java.util.List;

public class MediationLoader {
    /**
     * Created by startTimeout; any adapter result cancels it through cancelTimeout.
     */
    private CountDownTimer timeoutTimer = null;
    /**
     * Set only by the timer's onFinish. Once it is true, the load-result handlers of this instance
     * return without reporting.
     */
    private boolean timedOut = false;
    /**
     * Kept from startLoad so the timer's onFinish, which has no other route to the caller, can
     * report the timeout.
     */
    private LoadCallback callback = null;

    /**
     * Gives a log label for the type numbers used by the request methods; for example, 4 gives
     * "banner", and any unlisted value gives an empty string.
     */
    private String adTypeName(int adType) {
        switch (adType) {
            case 2:
                return "native";
            case 3:
                return "reward";
            case 4:
                return "banner";
            case 5:
                return "interstitial";
            case 7:
                return "appOpen";
        }
        return "";
    }

    /**
     * Builds the AdapterManager key by appending "Mediation" to the network name; the one prebid
     * alias is first collapsed to its base network, so both names resolve to the same adapter.
     */
    private String getAdapterName(String adNetworkName) {
        if ("PrebidMoPub".equals(adNetworkName)) adNetworkName = "MoPub";
        return adNetworkName + "Mediation";
    }

    private void dispatchLoad(int adType, int nativeType, AdSize adSize,
                              AbstractAdapter abstractAdapter,
                              AdUnitEntity adUnitEntity,
                              PlacementEntity placementEntity, LoadCallback callback) {
        // An unlisted adType matches no case, so no load starts and only the timer can end the
        // request.
        switch (adType) {
            case 2:
                loadNativeAd(placementEntity.getPlacementId(), nativeType, adSize, abstractAdapter, adUnitEntity, placementEntity, callback);
                break;
            case 4:
                loadBanner(placementEntity.getPlacementId(), abstractAdapter, adUnitEntity, adSize, placementEntity, callback);
                break;
            case 5:
                loadInterstitial(abstractAdapter, adUnitEntity, placementEntity, callback);
                break;
            case 7:
                loadAppOpen(abstractAdapter, adUnitEntity, placementEntity, callback);
                break;
            case 3:
                loadRewardedVideo(abstractAdapter, adUnitEntity, placementEntity, callback);
                break;
        }
    }

    private void loadAppOpen(AbstractAdapter abstractAdapter,
                             AdUnitEntity adUnitEntity,
                             PlacementEntity placementEntity,
                             LoadCallback<AppOpenAd2> listener) {
        abstractAdapter.loadAdapterAppOpenAd(adUnitEntity,
                null,
                placementEntity,
                new OpenAdLoadCallback() {
                    @Override
                    public void onAdLoaded(AppOpenAd2 adContent) {
                        // onFinish has already reported a failure by the time timedOut is set, so
                        // a late result is ignored. Cancelling on the first result keeps the timer
                        // from reporting a second outcome.
                        if (timedOut) return;
                        cancelTimeout();
                        if (null != listener) listener.onSuccess(adContent);
                    }

                    @Override
                    public void onAdLoadFailed(int errorCode, String errorMessage) {
                        if (timedOut) return;
                        cancelTimeout();
                        if (null != listener) listener.onFailed(errorCode, errorMessage);
                    }
                });
    }


    /**
     * load native ad
     */
    private void loadNativeAd(String placementId, int nativeType, AdSize adSize,
                              AbstractAdapter abstractAdapter,
                              AdUnitEntity adUnitEntity,
                              PlacementEntity placementEntity,
                              LoadCallback<NativeAd2> callback) {

        // Registered before the load so template clicks and impressions reach the publisher's
        // native listener. That listener is looked up from MainContext when each event fires, and
        // these handlers ignore timedOut.
        abstractAdapter.registerNativeStateListener(placementId, new NativeStateListener() {
            @Override
            public void onTemplateClick() {
                SdkLog.logSdk("[MediationManagerExecutor]work for pid:" + placementId + ",mediation native click");

                // Without a main context there is no listener to look up, so the event is dropped
                // apart from the log line.
                MainContext mainContext = (MainContext) ContextRegistry.getMainContext();
                if (mainContext == null) {
                    return;
                }
                OnNativeShowListener listener = mainContext.getNativeListener(placementId);
                if (listener != null) listener.onTemplateClick();
            }

            @Override
            public void onTemplateImpression() {
                SdkLog.logSdk("[MediationManagerExecutor]work for pid:" + placementId + ",mediation native impression");

                MainContext mainContext = (MainContext) ContextRegistry.getMainContext();
                if (mainContext == null) {
                    return;
                }
                OnNativeShowListener listener = mainContext.getNativeListener(placementId);
                if (listener != null) listener.onTemplateImpression();
            }
        });

        // The native type and size pass through unchanged to the adapter; the list it returns is
        // narrowed to a single ad below.
        abstractAdapter.loadAdapterNativeAd(adUnitEntity, adSize, placementEntity, nativeType, new AdListLoadCallback() {
            @Override
            public void onAdsLoaded(List<NativeAd2> list) {
                if (timedOut) return;
                cancelTimeout();
                // Only the first ad is passed on, even if the list holds more. A null or
                // empty list yields onSuccess(null).
                NativeAd2 nativeAd2 = null;
                if (null != list && list.size() > 0) {
                    nativeAd2 = list.get(0);
                }

                if (null != callback) callback.onSuccess(nativeAd2);
            }

            @Override
            public void onLoadFailed(int errorCode, String errorMessage) {
                if (timedOut) return;
                cancelTimeout();
                if (null != callback) callback.onFailed(errorCode, errorMessage);
            }
        });

    }

    /**
     * load banner ad
     */
    private void loadBanner(String placementId,
                            AbstractAdapter abstractAdapter,
                            AdUnitEntity adUnitEntity,
                            AdSize adSize,
                            PlacementEntity placementEntity,
                            LoadCallback<BannerAd> listener) {
        // Click and impression events go to the publisher's banner listener, while a load error
        // goes to both that listener and the load callback.
        abstractAdapter.loadAdapterBannerAd(adUnitEntity,
                adSize,
                placementEntity, null,
                new BannerAdListener() {
                    @Override
                    public void onAdLoaded(BannerAd bannerAd) {
                        if (timedOut) return;
                        cancelTimeout();
                        if (null != listener) listener.onSuccess(bannerAd);
                    }

                    @Override
                    public void onAdClick() {
                        SdkLog.logSdk("[MediationManagerExecutor]work for pid:" + placementId + ",mediation banner click");

                        MainContext mainContext = (MainContext) ContextRegistry.getMainContext();
                        if (mainContext == null) {
                            return;
                        }
                        // This local variable shadows the LoadCallback parameter of the same name
                        // inside this handler only.
                        OnBannerShowListener listener = mainContext.getBannerListener(placementId);
                        if (listener != null) listener.onBannerClick();
                    }

                    @Override
                    public void onAdError(int errorCode, String errorMessage) {
                        if (timedOut) return;
                        cancelTimeout();

                        SdkLog.logSdk("[MediationManagerExecutor]work for pid:" + placementId + ",mediation banner error,code:" + errorCode + ",message:" + errorMessage);

                        // A null main context only skips the publisher notification; the load
                        // callback below is still told of the failure.
                        MainContext mainContext = (MainContext) ContextRegistry.getMainContext();
                        OnBannerShowListener bannerShowListener = mainContext == null ? null : mainContext.getBannerListener(placementId);
                        if (bannerShowListener != null) bannerShowListener.onBannerError(errorCode, errorMessage);

                        // Here "listener" is the LoadCallback parameter, because this handler
                        // declares no local of that name.
                        if (null != listener) listener.onFailed(errorCode, errorMessage);
                    }

                    @Override
                    public void onAdImpression() {
                        SdkLog.logSdk("[MediationManagerExecutor]work for pid:" + placementId + ",mediation banner impression");

                        MainContext mainContext = (MainContext) ContextRegistry.getMainContext();
                        if (mainContext == null) {
                            return;
                        }
                        OnBannerShowListener listener = mainContext.getBannerListener(placementId);
                        if (listener != null) listener.onBannerImpression();
                    }
                });
    }

    /**
     * Writes every bid field on each call, either setting it or clearing it, so the ad unit never
     * depends on values it held before. For example, a null response leaves both flags false and
     * both the id and the keywords null. A response with the ad-unit pre-bid flag but no top bid
     * keeps that ad unit id and gets null keywords.
     */
    private void applyBidConfig(String placementId, SDKBidResponseEntity bidResponseEntity, AdUnitEntity adUnitEntity) {
        if (null != bidResponseEntity) {
            if (bidResponseEntity.isCriteoBid()) {
                adUnitEntity.setCriteoBid(true);
                adUnitEntity.setCriteoAdUnitId(bidResponseEntity.getCriteoAdUnitId());
            } else {
                adUnitEntity.setCriteoBid(false);
                adUnitEntity.setCriteoAdUnitId(null);
            }

            if (bidResponseEntity.isContainTopBid()) {
                adUnitEntity.setPreBid(true);
                adUnitEntity.setBidKeywords(bidResponseEntity.getKeywords());
            } else {
                adUnitEntity.setPreBid(false);
                adUnitEntity.setBidKeywords(null);
            }
        } else {
            adUnitEntity.setCriteoBid(false);
            adUnitEntity.setPreBid(false);
            adUnitEntity.setCriteoAdUnitId(null);
            adUnitEntity.setBidKeywords(null);
        }

        // The dynamic id replaces the configured ad unit id only when it is non-empty; otherwise
        // the configured id stays.
        String dynamicAdUnitId = AdConfigManager.getInstance().getDynamicAdUnitId(placementId);
        if (!TextUtils.isEmpty(dynamicAdUnitId)) {
            adUnitEntity.setAdUnitId(dynamicAdUnitId);
        }
    }

    private void startLoad(String adNetworkName,
                           String placementId,
                           int adType,
                           int nativeType,
                           AdSize adSize,
                           SDKBidResponseEntity bidResponseEntity,
                           boolean isrtb,
                           LoadCallback callback) {
        // Stored before any checks so the timer's onFinish reports to the caller of this load.
        this.callback = callback;


        PlacementEntity placementEntity = AdPlacementManager.getInstance().getPlacement(placementId);
        Logger.log("[MediationManagerExecutor]", "invalid----" + placementEntity + "----placement:" + placementId);

        final AbstractAdapter abstractAdapter = AdapterManager.getInstance().getAdapter(getAdapterName(adNetworkName));
        final MainContext mainContext = (MainContext) ContextRegistry.getMainContext();
        // The ad unit is looked up per placement and network, so the same placement can carry
        // different ad units for different networks.
        final AdUnitEntity adUnitEntity = AdConfigManager.getInstance().getAdUnit(placementId, adNetworkName);

        // The checks run before the timer starts, so an early failure leaves no timer to cancel.
        if (checkLoadPreconditions(callback, placementEntity, mainContext, adUnitEntity, abstractAdapter))
            return;

        SdkLog.logSdk("[MediationManagerExecutor]work for pid:" + placementId + ",mediation " + adTypeName(adType) + " load start");

        String adUnitId = AdConfigManager.getInstance().getDynamicAdUnitId(placementId);
        if (!TextUtils.isEmpty(adUnitId)) {
            adUnitEntity.setAdUnitId(adUnitId);
        }

        applyBidConfig(placementId, bidResponseEntity, adUnitEntity);

        // Started before initialisation, so a slow adapter initialisation counts toward the
        // timeout as well as the load.
        startTimeout(adNetworkName, abstractAdapter);

        try {
            abstractAdapter.initAdapterForResult(placementId, mainContext, adUnitEntity, new AdapterInitCallback() {
                @Override
                public void onInitSuccess() {
                    // The network is recorded as initialised in the task tracker before the
                    // type-specific load is dispatched.
                    MediationTaskTracker.getInstance().markAdapterInitialized(adNetworkName);
                    dispatchLoad(adType, nativeType, adSize, abstractAdapter, adUnitEntity, placementEntity, callback);
                }

                @Override
                public void onInitFailed() {
                    // On initialisation failure the caller is not told of a failure. The request,
                    // including its bid response and callback, is queued as a load task in
                    // MediationTaskTracker.
                    if (timedOut) return;
                    cancelTimeout();

                    MediationTaskTracker.LoadTask loadTask = MediationTaskTracker.getInstance().createLoadTask(adNetworkName, placementId, bidResponseEntity, callback);
                    MediationTaskTracker.getInstance().addLoadTask(loadTask);
                }
            });
        } catch (Exception | Error e) {
            // Exceptions and Errors thrown from initialisation become a single failure with code
            // -1, reported unless the timer has already fired.
            e.printStackTrace();
            if (timedOut) return;
            cancelTimeout();
            if (callback != null) callback.onFailed(-1, "adapter exception");
        }
    }

    /**
     * Returns true when the caller must stop, after reporting one failure. Checks run in the order
     * placement, adapter, context, ad unit, so the first missing item decides the message.
     */
    private boolean checkLoadPreconditions(LoadCallback callback,
                                           PlacementEntity placementEntity,
                                           MainContext mainContext,
                                           AdUnitEntity adUnitEntity,
                                           AbstractAdapter abstractAdapter) {
        if (null == placementEntity) {
            if (null != callback) callback.onFailed(-1, "placement not available");
            return true;
        }

        if (null == abstractAdapter) {
            if (null != callback) callback.onFailed(-1, "mediation branch error");
            return true;
        }

        if (null == mainContext) {
            if (null != callback) callback.onFailed(-1, "mediation context error");
            return true;
        }

        if (null == adUnitEntity) {
            if (null != callback) callback.onFailed(-1, "config error");
            return true;
        }
        return false;
    }

    /**
     * 加载插屏广告
     */
    private void loadInterstitial(AbstractAdapter abstractAdapter,
                                  AdUnitEntity adUnitEntity,
                                  PlacementEntity placementEntity,
                                  LoadCallback<InterstitialAd2> listener) {
        // Follows the same timeout guard as the other loaders and passes the interstitial object
        // straight to the callback.
        abstractAdapter.loadAdapterInterstitialAd(adUnitEntity,
                null,
                placementEntity,
                new InterstitialLoadListener() {
                    @Override
                    public void onInterstitialLoadFailed(int errorCode, String errorMessage) {
                        if (timedOut) return;
                        cancelTimeout();
                        if (null != listener) listener.onFailed(errorCode, errorMessage);
                    }

                    @Override
                    public void onInterstitialLoadSuccess(InterstitialAd2 interstitialAd2) {
                        if (timedOut) return;
                        cancelTimeout();
                        if (null != listener) listener.onSuccess(interstitialAd2);
                    }
                });
    }

    /**
     * 加载激励视频广告
     */
    private void loadRewardedVideo(AbstractAdapter abstractAdapter,
                                   AdUnitEntity adUnitEntity,
                                   PlacementEntity placementEntity,
                                   LoadCallback<RewardedVideoAd> listener) {
        // Follows the same timeout guard as the other loaders and passes the rewarded video object
        // straight to the callback.
        abstractAdapter.loadAdapterRewardedVideo(adUnitEntity,
                null,
                placementEntity,
                new RewardedVideoLoadListener() {
                    @Override
                    public void onLoadFailed(int errorCode, String errorMessage) {
                        if (timedOut) return;
                        cancelTimeout();
                        if (null != listener) listener.onFailed(errorCode, errorMessage);
                    }

                    @Override
                    public void onLoadSuccess(RewardedVideoAd rewardedVideoAd) {
                        if (timedOut) return;
                        cancelTimeout();
                        if (null != listener) listener.onSuccess(rewardedVideoAd);
                    }
                });
    }

    /**
     * cancel the timer
     */
    public void cancelTimeout() {
        // Does nothing when no timer has been started. Cancelling does not set timedOut.
        if (null != timeoutTimer) {
            timeoutTimer.cancel();
        }
    }

    public void requestNativeAd(String adNetworkName,
                                int nativeType,
                                AdSize adSize,
                                String placementId,
                                SDKBidResponseEntity bidResponseEntity,
                                boolean isrtb,
                                LoadCallback<NativeAd2> callback) {
        // Type 2 is the native branch in dispatchLoad, and the only one that reads nativeType.
        startLoad(adNetworkName, placementId, 2, nativeType, adSize, bidResponseEntity, isrtb, callback);
    }

    /**
     * MOPUB 超时时间为 2 分钟，其他为5分钟
     */
    public void startTimeout(String adNetworkName, AbstractAdapter pendingAdapter) {
        // For example, a load on the two-minute network gets 120000 ms, and any other name,
        // including null, gets 300000 ms.
        long total = "MoPub".equals(adNetworkName) ? 120000 : 300000;
        // The 60000 ms interval means onTick runs about once a minute and only logs the remaining
        // time.
        timeoutTimer = new CountDownTimer(total, 60000) {
            @Override
            public void onTick(long millisUntilFinished) {
                Log.e("test", "onTick ===" + millisUntilFinished);
            }

            @Override
            public void onFinish() {
                // The flag is set before the adapter is reset and the failure is reported, so any
                // result arriving afterwards is dropped by the handlers.
                timedOut = true;

                if (null != pendingAdapter) {
                    // The adapter captured when the timer was started is reset, not whichever
                    // adapter a later load used.
                    pendingAdapter.resetAdapter();
                }

                // Reads the field, so this is the callback most recently stored by startLoad.
                if (null != callback) {
                    callback.onFailed(-1, "time out");
                }
            }
        };
        timeoutTimer.start();
    }

    public void requestBanner(String adNetworkName,
                              AdSize adSize,
                              String placementId,
                              SDKBidResponseEntity bidResponseEntity,
                              boolean isrtb,
                              LoadCallback<BannerAd> callback) {
        // Non-native types pass -1 for nativeType, since only the native branch reads it.
        startLoad(adNetworkName, placementId, 4, -1, adSize, bidResponseEntity, isrtb, callback);
    }

    public void requestAppOpen(String adNetworkName, String placementId, SDKBidResponseEntity bidResponseEntity,
                               boolean isrtb, LoadCallback<AppOpenAd2> callback) {
        // Type 7 is the app-open branch; no AdSize is needed, so null is passed.
        startLoad(adNetworkName, placementId, 7, -1, null, bidResponseEntity, isrtb, callback);
    }

    public void requestInterstitial(String adNetworkName,
                                    String placementId,
                                    SDKBidResponseEntity bidResponseEntity,
                                    boolean isrtb,
                                    LoadCallback<InterstitialAd2> callback) {
        // Type 5 routes to loadInterstitial, which ignores size.
        startLoad(adNetworkName, placementId, 5, -1, null, bidResponseEntity, isrtb, callback);
    }


    public void requestRewardedVideo(String adNetworkName,
                                     String placementId,
                                     SDKBidResponseEntity bidResponseEntity,
                                     boolean isrtb,
                                     LoadCallback<RewardedVideoAd> callback) {
        // Type 3 routes to loadRewardedVideo, which ignores size.
        startLoad(adNetworkName, placementId, 3, -1, null, bidResponseEntity, isrtb, callback);
    }

}
