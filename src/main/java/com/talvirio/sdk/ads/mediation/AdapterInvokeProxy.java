/*
 * Dispatches ad load requests for six formats to the network adapter that AdapterManager registers
 * for each ad unit's source. Each public load method follows the same path: reject a null
 * placement or ad unit with code -1, look up the adapter, log action 3000 and a request analytics
 * event with status -1, initialize the adapter, then load. Four formats wrap the caller's listener
 * so that success logs action 3001 and status 1, and failure logs status 0, before forwarding.
 * Audio wraps only failures, and banner passes its listener straight through. One source, tested
 * by name, is loaded only after its init callback reports success.
 */
package com.talvirio.sdk.ads.mediation;

import com.talvirio.sdk.ads.configration.AdapterManager;
import com.talvirio.sdk.ads.openads.callback.OpenAdLoadCallback;
import com.talvirio.sdk.analytics.AnalyticsTracker;
import com.talvirio.sdk.common.util.Logger;
import com.talvirio.sdk.util.ScreenUtils;
import com.talvirio.sdk.core.MainContext;
import com.talvirio.sdk.core.listener.AudioAdListener;
import com.talvirio.sdk.core.listener.BannerAdListener;
import com.talvirio.sdk.core.listener.InterstitialLoadListener;
import com.talvirio.sdk.core.listener.RewardedInterstitialListener;
import com.talvirio.sdk.core.listener.RewardedVideoLoadListener;
import com.talvirio.sdk.core.ad.AppOpenAd2;
import com.talvirio.sdk.core.ad.InterstitialAd2;
import com.talvirio.sdk.core.ad.RewardedAdEntity;
import com.talvirio.sdk.core.ad.RewardedVideoAd;
import com.talvirio.sdk.entity.AdUnitEntity;
import com.talvirio.sdk.entity.PlacementEntity;
import com.talvirio.sdk.export.AdSource;
import com.talvirio.sdk.export.entity.AdSize;
import com.talvirio.sdk.export.listener.OnVideoPlacementAvailableListener;
import com.talvirio.sdk.log.SdkLog;
import com.talvirio.sdk.actionlog.ActionLogManager;

public class AdapterInvokeProxy {

    /**
     * Lazily created by getInstance. The class keeps no other state, so all per-request data
     * travels through parameters and the closures built in each method.
     */
    private static AdapterInvokeProxy instance;


    public static AdapterInvokeProxy getInstance() {
        if (instance == null) {
            instance = new AdapterInvokeProxy();
        }
        return instance;
    }

    /**
     * Unlike the other formats, the caller's BannerAdListener goes to the adapter unwrapped, so
     * this layer records only the request and not the load result.
     */
    public void loadBannerAd(final MainContext mainContext, final AdSize adSize, final PlacementEntity placement, final AdUnitEntity adUnitEntity, final BannerAdListener adListener) {
        //load data error
        if (adUnitEntity == null || placement == null) {
            if (adListener != null) {
                adListener.onAdError(-1, "params is null");
            }
            return;
        }

        final String adSource = adUnitEntity.getAdSource();
        // Resolves the adapter by the ad unit's source string. A source with no registered adapter
        // ends the request with -1 "adapter is null" before anything is logged.
        final AbstractAdapter abstractAdapter = AdapterManager.getInstance().getAdapter(adSource);

        //No corresponding adapter
        if (abstractAdapter == null) {
            if (adListener != null) {
                adListener.onAdError(-1, "adapter is null");
            }
            return;
        }

        final String placementId = placement.getPlacementId();
        final String sourceId = adUnitEntity.getSourceId();
        final String networkAppId = adUnitEntity.getNetworkAppId();
        // The bid request id and config session id are captured here, so the callbacks below log
        // and restore the values the placement held when the request started.
        final String bidRequestId = placement.getBidRequestId();
        final String publisherDefineInfo = placement.getConfigSessionId();

        // Action 3000 and request status -1 are logged before init. The request is therefore
        // recorded even if init or load later fails or throws.
        ActionLogManager.getInstance().logAction(3000, AdSource.getAdSourceFlag(adSource), placementId, sourceId, networkAppId, bidRequestId, publisherDefineInfo);
        AnalyticsTracker.getInstance().logHuaweiRequestNew(placementId, adSource, networkAppId, sourceId, -1, "");
        Logger.debug("AdapterInvokeProxy", "loadInterstitial loadAd---adapter:" + abstractAdapter.getAdapterName() + "----placementId：" + placementId + "---sourceId:" + adUnitEntity.getSourceId());

        try {
            // This source is initialized through the result-callback variant and loaded only from
            // onInitSuccess. An init failure reports -1 "init failed", and no load is attempted.
            if ("Vungle".equals(adSource)) {
                abstractAdapter.initAdapterForResult(placementId, mainContext, adUnitEntity, new AdapterInitCallback() {
                    @Override
                    public void onInitSuccess() {
                        // Writes the captured ids back onto the shared placement before loading,
                        // so the load carries the ids of this request even if the placement object
                        // was updated while init was pending.
                        placement.setBidRequestId(bidRequestId);
                        placement.setConfigSessionId(publisherDefineInfo);
                        abstractAdapter.loadAdapterBannerAd(adUnitEntity, adSize, placement, null, adListener);
                    }

                    @Override
                    public void onInitFailed() {
                        if (adListener != null) {
                            adListener.onAdError(-1, "init failed");
                        }
                    }
                });
            } else {
                // Other sources are initialized with no callback and loaded as soon as initAdapter
                // returns.
                abstractAdapter.initAdapter(placementId, mainContext, adUnitEntity, null);
                abstractAdapter.loadAdapterBannerAd(adUnitEntity, adSize, placement, null, adListener);

            }
        } catch (Exception e) {
            // Only Exception is caught in this method, so an Error from the adapter reaches the
            // caller. Anything thrown inside a callback after this method has returned is not
            // caught here either.
            e.printStackTrace();
            if (adListener != null) {
                adListener.onAdError(-1, "adapter exception");
            }
        }
    }

    /**
     * Follows the banner flow, but the load goes through loadInterstitialWithAdapter so that its
     * result is logged. Both Exception and Error are turned into -1 "adapter exception".
     */
    public void loadInterstitialAd(final MainContext mainContext, final PlacementEntity placement, final AdUnitEntity adUnitEntity, final InterstitialLoadListener adListener) {
        //load data error
        if (adUnitEntity == null || placement == null) {
            if (adListener != null) {
                adListener.onInterstitialLoadFailed(-1, "params is null");
            }
            return;
        }

        final String adSource = adUnitEntity.getAdSource();
        final AbstractAdapter abstractAdapter = AdapterManager.getInstance().getAdapter(adSource);

        //No corresponding adapter
        if (abstractAdapter == null) {
            if (adListener != null) {
                adListener.onInterstitialLoadFailed(-1, "adapter is null");
            }
            return;
        }
        final String placementId = placement.getPlacementId();
        final String sourceId = adUnitEntity.getSourceId();
        final String networkAppId = adUnitEntity.getNetworkAppId();
        final String bidRequestId = placement.getBidRequestId();
        final String publisherDefineInfo = placement.getConfigSessionId();

        ActionLogManager.getInstance().logAction(3000, AdSource.getAdSourceFlag(adSource), placementId, sourceId, networkAppId, bidRequestId, publisherDefineInfo);
        AnalyticsTracker.getInstance().logHuaweiRequestNew(placementId, adSource, networkAppId, sourceId, -1, "");
        Logger.debug("AdapterInvokeProxy", "loadInterstitial loadAd---adapter:" + abstractAdapter.getAdapterName() + "----placementId：" + placementId + "---sourceId:" + adUnitEntity.getSourceId());

        try {
            if ("Vungle".equals(adSource)) {
                abstractAdapter.initAdapterForResult(placementId, mainContext, adUnitEntity, new AdapterInitCallback() {
                    @Override
                    public void onInitSuccess() {
                        placement.setBidRequestId(bidRequestId);
                        placement.setConfigSessionId(publisherDefineInfo);

                        // As in the banner path, the captured ids are restored before loading; the
                        // same captured values are the ones the wrapper logs on success.
                        loadInterstitialWithAdapter(abstractAdapter, adUnitEntity, placement, adSource, placementId, sourceId, networkAppId, bidRequestId, publisherDefineInfo, adListener);
                    }

                    @Override
                    public void onInitFailed() {
                        if (adListener != null) {
                            adListener.onInterstitialLoadFailed(-1, "init failed");
                        }
                    }
                });
            } else {
                abstractAdapter.initAdapter(placementId, mainContext, adUnitEntity, null);
                loadInterstitialWithAdapter(abstractAdapter, adUnitEntity, placement, adSource, placementId, sourceId, networkAppId, bidRequestId, publisherDefineInfo, adListener);
            }
        } catch (Exception | Error e) {
            e.printStackTrace();
            if (adListener != null) {
                adListener.onInterstitialLoadFailed(-1, "adapter exception");
            }
        }
    }


    /**
     * Wraps adListener so that each result is logged before it is forwarded. Success logs action
     * 3001 and request status 1. Failure logs only status 0, with the code and message joined
     * without a separator: code 3 with "no fill" is recorded as "3no fill". When adListener is
     * null, results are only logged.
     */
    private void loadInterstitialWithAdapter(AbstractAdapter abstractAdapter, AdUnitEntity adUnitEntity, PlacementEntity placement, final String adSource, final String placementId, final String sourceId, final String networkAppId, final String bidRequestId, final String publisherDefineInfo, final InterstitialLoadListener adListener) {
        abstractAdapter.loadAdapterInterstitialAd(adUnitEntity, null, placement, new InterstitialLoadListener() {
            @Override
            public void onInterstitialLoadSuccess(InterstitialAd2 interstitialAd) {
                Logger.debug("AdapterInvokeProxy", "loadInterstitial load  success");

                ActionLogManager.getInstance().logAction(3001, AdSource.getAdSourceFlag(adSource), placementId, sourceId, networkAppId, bidRequestId, publisherDefineInfo);
                AnalyticsTracker.getInstance().logHuaweiRequestNew(placementId, adSource, networkAppId, sourceId, 1, "");
                if (adListener != null) {
                    adListener.onInterstitialLoadSuccess(interstitialAd);
                }
            }

            @Override
            public void onInterstitialLoadFailed(int errorCode, String errorMessage) {
                Logger.debug("AdapterInvokeProxy", "loadInterstitial load  failed");

                AnalyticsTracker.getInstance().logHuaweiRequestNew(placementId, adSource, networkAppId, sourceId, 0, errorCode + errorMessage);
                if (adListener != null) {
                    adListener.onInterstitialLoadFailed(errorCode, errorMessage);
                }
            }
        });
    }

    /**
     * Unlike the other formats, this method also rejects a null mainContext. The request logging
     * runs inside the try, and a caught exception goes to SdkLog rather than to a stack trace
     * before -1 is reported.
     */
    public void loadRewardedInterstitialAd(final MainContext mainContext, final PlacementEntity placement, final AdUnitEntity adUnitEntity, final RewardedInterstitialListener listener) {
        if (mainContext == null || placement == null || adUnitEntity == null) {
            if (listener != null) {
                listener.onLoadFailed(-1, "rewardedInterstitial param is null");
            }
            return;
        }

        final String adSource = adUnitEntity.getAdSource();
        final String placementId = placement.getPlacementId();
        final String sourceId = adUnitEntity.getSourceId();
        final String networkAppId = adUnitEntity.getNetworkAppId();
        final String bidRequestId = placement.getBidRequestId();
        final String publisherDefineInfo = placement.getConfigSessionId();

        try {
            final AbstractAdapter abstractAdapter = AdapterManager.getInstance().getAdapter(adUnitEntity.getAdSource());

            ActionLogManager.getInstance().logAction(3000, AdSource.getAdSourceFlag(adSource), placementId, sourceId, networkAppId, bidRequestId, publisherDefineInfo);
            AnalyticsTracker.getInstance().logHuaweiRequestNew(placementId, adSource, networkAppId, sourceId, -1, "");

            if ("Vungle".equals(adSource)) {
                // For the name-tested source, the load starts only after init succeeds; an init
                // failure reports -1 "adapter init error".
                abstractAdapter.initAdapterForResult(placementId, mainContext, adUnitEntity, new AdapterInitCallback() {
                    @Override
                    public void onInitSuccess() {
                        loadRewardedInterstitialWithAdapter(abstractAdapter, adUnitEntity, placement, adSource, placementId, sourceId, networkAppId, bidRequestId, publisherDefineInfo, listener);
                    }

                    @Override
                    public void onInitFailed() {

                        if (listener != null) {
                            listener.onLoadFailed(-1, "adapter init error");
                        }
                    }
                });
            } else {
                // Other sources initialize with no listener and load as soon as initAdapter
                // returns.
                abstractAdapter.initAdapter(placementId, mainContext, adUnitEntity, null);
                loadRewardedInterstitialWithAdapter(abstractAdapter, adUnitEntity, placement, adSource, placementId, sourceId, networkAppId, bidRequestId, publisherDefineInfo, listener);
            }
        } catch (Exception e) {
            SdkLog.logSdk("load rewardedInterstitial catch error");
            if (listener != null) {
                listener.onLoadFailed(-1, "load rewardedInterstitial catch error");
            }
        }
    }

    /**
     * Same wrapping as loadInterstitialWithAdapter: success logs 3001 and status 1, and failure
     * logs status 0 with code and message concatenated. Each result is then forwarded to listener
     * when one is set.
     */
    private void loadRewardedInterstitialWithAdapter(final AbstractAdapter abstractAdapter, final AdUnitEntity adUnitEntity, final PlacementEntity placement, final String adSource, final String placementId, final String sourceId, final String networkAppId, final String bidRequestId, final String publisherDefineInfo, final RewardedInterstitialListener listener) {
        abstractAdapter.loadAdapterRewardedInterstitial(adUnitEntity, null, placement, new RewardedInterstitialListener() {
            @Override
            public void onLoadSuccess(RewardedAdEntity rewardedAdEntity) {
                ActionLogManager.getInstance().logAction(3001, AdSource.getAdSourceFlag(adSource), placementId, sourceId, networkAppId, bidRequestId, publisherDefineInfo);
                AnalyticsTracker.getInstance().logHuaweiRequestNew(placementId, adSource, networkAppId, sourceId, 1, "");

                if (listener != null) {
                    listener.onLoadSuccess(rewardedAdEntity);
                }
            }

            @Override
            public void onLoadFailed(int errorCode, String errorMessage) {
                AnalyticsTracker.getInstance().logHuaweiRequestNew(placementId, adSource, networkAppId, sourceId, 0, errorCode + errorMessage);
                if (listener != null) {
                    listener.onLoadFailed(errorCode, errorMessage);
                }
            }
        });
    }

    /**
     * Audio always uses plain initAdapter, with no name-tested branch. It also logs a waterfall
     * request built from the ad unit's loop, cache-pool and concurrency settings.
     */
    public void loadAudioAd(final MainContext mainContext, final PlacementEntity placement, final AdUnitEntity adUnitEntity, final AdSize adSize, final AudioAdListener adListener) {
        //load data error
        if (adUnitEntity == null || placement == null) {
            if (adListener != null) {
                adListener.onLoadFailed(-1, "params is null");
            }
            return;
        }

        final String adSource = adUnitEntity.getAdSource();
        final AbstractAdapter abstractAdapter = AdapterManager.getInstance().getAdapter(adSource);

        //No corresponding adapter
        if (abstractAdapter == null) {
            if (adListener != null) {
                adListener.onLoadFailed(-1, "adapter is null");
            }
            return;
        }

        final String placementId = placement.getPlacementId();
        final String sourceId = adUnitEntity.getSourceId();
        final String networkAppId = adUnitEntity.getNetworkAppId();
        final String bidRequestId = placement.getBidRequestId();
        final String publisherDefineInfo = placement.getConfigSessionId();

        // These four values are read here only to feed the waterfall log below.
        int totalLoopTime = adUnitEntity.getTotalLoopTime();
        int loopTime = adUnitEntity.getLoopTime();
        int cachePoolFlag = adUnitEntity.getCachePoolFlag();
        int concurrentNum = adUnitEntity.getConcurrentNum();

        ActionLogManager.getInstance().logAction(3000, AdSource.getAdSourceFlag(adSource), placementId, sourceId, networkAppId, bidRequestId, publisherDefineInfo);
        AnalyticsTracker.getInstance().logHuaweiRequestNew(placementId, adSource, networkAppId, sourceId, -1, "");
        AnalyticsTracker.getInstance().logWaterfallRequest(placementId, sourceId, networkAppId, -1, "", totalLoopTime, loopTime, cachePoolFlag, concurrentNum, 0L);

        try {
            // A non-empty adSize is passed through unchanged. A null or empty one is sized to the
            // screen instead. A non-null empty adSize is the very object the caller passed, so its
            // width and height are overwritten in place. For example, a null size on a 1080 by
            // 2340 screen becomes a new AdSize of width 1080 and height 2340.
            AdSize adSizeCurrent = adSize;
            if (adSize == null || adSize.isEmpty()) {
                int[] screenSize = ScreenUtils.getScreenSize(mainContext.getContext());
                if (adSizeCurrent == null) {
                    adSizeCurrent = new AdSize();
                }
                adSizeCurrent.setWidth(screenSize[0]);
                adSizeCurrent.setHeight(screenSize[1]);
            }
            // The availability listener only writes a debug log. The load below starts no matter
            // what it reports.
            abstractAdapter.initAdapter(placementId, mainContext, adUnitEntity, new OnVideoPlacementAvailableListener() {
                @Override
                public void onVideoPlacementAvailableListener(String placementId, boolean available) {
                    Logger.debug("AdapterInvokeProxy", "rewarded onVideoPlacementAvailableListener---placementId:" + placementId + "---isAvailable:" + available);
                }
            });
            loadAudioWithAdapter(abstractAdapter, adUnitEntity, adSizeCurrent, placement, adSource, placementId, sourceId, networkAppId, bidRequestId, publisherDefineInfo, adListener);
        } catch (Exception | Error e) {
            e.printStackTrace();
            if (adListener != null) {
                adListener.onLoadFailed(-1, "adapter exception");
            }
        }
    }

    /**
     * Only onLoadFailed is overridden, so this layer logs and forwards failures (status 0 with
     * code and message joined). It records no 3001 action and no success analytics for audio.
     */
    private void loadAudioWithAdapter(AbstractAdapter abstractAdapter, AdUnitEntity adUnitEntity, AdSize adSize, PlacementEntity placement, final String adSource, final String placementId, final String sourceId, final String networkAppId, final String bidRequestId, final String publisherDefineInfo, final AudioAdListener adListener) {
        abstractAdapter.loadAdapterAudioAd(adUnitEntity, adSize, placement, new AudioAdListener() {
            @Override
            public void onLoadFailed(int errorCode, String errorMessage) {
                AnalyticsTracker.getInstance().logHuaweiRequestNew(placementId, adSource, networkAppId, sourceId, 0, errorCode + errorMessage);
                if (adListener != null) {
                    adListener.onLoadFailed(errorCode, errorMessage);
                }
            }
        });
    }

    /**
     * Same flow as the interstitial path. The name-tested source loads after its init callback
     * succeeds; every other source gets initAdapter with a log-only availability listener and
     * loads right away.
     */
    public void loadRewardedVideoAd(final MainContext mainContext, final PlacementEntity placement, final AdUnitEntity adUnitEntity, final RewardedVideoLoadListener adListener) {
        //load data error
        if (adUnitEntity == null || placement == null) {
            if (adListener != null) {
                adListener.onLoadFailed(-1, "params is null");
            }
            return;
        }

        final String adSource = adUnitEntity.getAdSource();
        final AbstractAdapter abstractAdapter = AdapterManager.getInstance().getAdapter(adSource);

        //No corresponding adapter
        if (abstractAdapter == null) {
            if (adListener != null) {
                adListener.onLoadFailed(-1, "adapter is null");
            }
            return;
        }

        final String placementId = placement.getPlacementId();
        final String sourceId = adUnitEntity.getSourceId();
        final String networkAppId = adUnitEntity.getNetworkAppId();
        final String bidRequestId = placement.getBidRequestId();
        final String publisherDefineInfo = placement.getConfigSessionId();

        ActionLogManager.getInstance().logAction(3000, AdSource.getAdSourceFlag(adSource), placementId, sourceId, networkAppId, bidRequestId, publisherDefineInfo);
        AnalyticsTracker.getInstance().logHuaweiRequestNew(placementId, adSource, networkAppId, sourceId, -1, "");

        try {
            if ("Vungle".equals(adSource)) {
                abstractAdapter.initAdapterForResult(placementId, mainContext, adUnitEntity, new AdapterInitCallback() {
                    @Override
                    public void onInitSuccess() {
                        loadRewardedVideoWithAdapter(abstractAdapter, adUnitEntity, placement, adSource, placementId, sourceId, networkAppId, bidRequestId, publisherDefineInfo, adListener);
                    }

                    @Override
                    public void onInitFailed() {
                        if (adListener != null) {
                            adListener.onLoadFailed(-1, "init failed");
                        }
                    }
                });
            } else {
                // The availability callback only logs and does not gate the load that follows.
                abstractAdapter.initAdapter(placementId, mainContext, adUnitEntity, new OnVideoPlacementAvailableListener() {
                    @Override
                    public void onVideoPlacementAvailableListener(String placementId, boolean available) {
                        Logger.debug("AdapterInvokeProxy", "rewarded onVideoPlacementAvailableListener---placementId:" + placementId + "---isAvailable:" + available);
                    }
                });

                loadRewardedVideoWithAdapter(abstractAdapter, adUnitEntity, placement, adSource, placementId, sourceId, networkAppId, bidRequestId, publisherDefineInfo, adListener);
            }
        } catch (Exception | Error e) {
            e.printStackTrace();
            if (adListener != null) {
                adListener.onLoadFailed(-1, "adapter exception");
            }
        }
    }

    /**
     * Success logs action 3001 and status 1. Failure logs status 0 with the code and message
     * concatenated, so code 2 with "timeout" is recorded as "2timeout". Each result is then
     * forwarded when adListener is set.
     */
    private void loadRewardedVideoWithAdapter(AbstractAdapter abstractAdapter, AdUnitEntity adUnitEntity, PlacementEntity placement, final String adSource, final String placementId, final String sourceId, final String networkAppId, final String bidRequestId, final String publisherDefineInfo, final RewardedVideoLoadListener adListener) {
        abstractAdapter.loadAdapterRewardedVideo(adUnitEntity, null, placement, new RewardedVideoLoadListener() {
            @Override
            public void onLoadSuccess(RewardedVideoAd rewardedVideoAd) {
                ActionLogManager.getInstance().logAction(3001, AdSource.getAdSourceFlag(adSource), placementId, sourceId, networkAppId, bidRequestId, publisherDefineInfo);
                AnalyticsTracker.getInstance().logHuaweiRequestNew(placementId, adSource, networkAppId, sourceId, 1, "");
                if (adListener != null) {
                    adListener.onLoadSuccess(rewardedVideoAd);
                }
            }

            @Override
            public void onLoadFailed(int errorCode, String errorMessage) {
                AnalyticsTracker.getInstance().logHuaweiRequestNew(placementId, adSource, networkAppId, sourceId, 0, errorCode + errorMessage);
                if (adListener != null) {
                    adListener.onLoadFailed(errorCode, errorMessage);
                }
            }
        });
    }

    /**
     * Like audio, this has no name-tested branch and also logs a waterfall request. adSize is
     * handed to the adapter as given, null included, with no screen-size default.
     */
    public void loadAppOpenAd(final MainContext mainContext, final PlacementEntity placement, final AdUnitEntity adUnitEntity, final AdSize adSize, final OpenAdLoadCallback adListener) {
        //load data error
        if (adUnitEntity == null || placement == null) {
            if (adListener != null) {
                adListener.onAdLoadFailed(-1, "params is null");
            }
            return;
        }

        final String adSource = adUnitEntity.getAdSource();
        final AbstractAdapter abstractAdapter = AdapterManager.getInstance().getAdapter(adSource);

        //No corresponding adapter
        if (abstractAdapter == null) {
            if (adListener != null) {
                adListener.onAdLoadFailed(-1, "adapter is null");
            }
            return;
        }

        int totalLoopTime = adUnitEntity.getTotalLoopTime();
        int loopTime = adUnitEntity.getLoopTime();
        int cachePoolFlag = adUnitEntity.getCachePoolFlag();
        int concurrentNum = adUnitEntity.getConcurrentNum();

        final String placementId = placement.getPlacementId();
        final String sourceId = adUnitEntity.getSourceId();
        final String networkAppId = adUnitEntity.getNetworkAppId();
        final String bidRequestId = placement.getBidRequestId();
        final String publisherDefineInfo = placement.getConfigSessionId();

        ActionLogManager.getInstance().logAction(3000, AdSource.getAdSourceFlag(adSource), placementId, sourceId, networkAppId, bidRequestId, publisherDefineInfo);
        AnalyticsTracker.getInstance().logHuaweiRequestNew(placementId, adSource, networkAppId, sourceId, -1, "");
        // The waterfall entry uses status -1 and an empty message, matching the request-stage
        // analytics call just above it.
        AnalyticsTracker.getInstance().logWaterfallRequest(placementId, sourceId, networkAppId, -1, "", totalLoopTime, loopTime, cachePoolFlag, concurrentNum, 0L);

        try {
            abstractAdapter.initAdapter(placementId, mainContext, adUnitEntity, new OnVideoPlacementAvailableListener() {
                @Override
                public void onVideoPlacementAvailableListener(String placementId, boolean available) {
                    Logger.debug("AdapterInvokeProxy", "rewarded onVideoPlacementAvailableListener---placementId:" + placementId + "---isAvailable:" + available);
                }
            });

            loadAppOpenWithAdapter(abstractAdapter, adUnitEntity, adSize, placement, adSource, placementId, sourceId, networkAppId, bidRequestId, publisherDefineInfo, adListener);
        } catch (Exception | Error e) {
            e.printStackTrace();
            if (adListener != null) {
                adListener.onAdLoadFailed(-1, "adapter exception");
            }
        }
    }

    /**
     * Wraps adListener the same way as the interstitial path: onAdLoaded logs 3001 and status 1,
     * and onAdLoadFailed logs status 0 with the joined code and message. The result is then
     * forwarded when adListener is set.
     */
    private void loadAppOpenWithAdapter(AbstractAdapter abstractAdapter, AdUnitEntity adUnitEntity, AdSize adSize, PlacementEntity placement, final String adSource, final String placementId, final String sourceId, final String networkAppId, final String bidRequestId, final String publisherDefineInfo, final OpenAdLoadCallback adListener) {
        abstractAdapter.loadAdapterAppOpenAd(adUnitEntity, adSize, placement, new OpenAdLoadCallback() {
            @Override
            public void onAdLoaded(AppOpenAd2 appOpenAd2) {
                ActionLogManager.getInstance().logAction(3001, AdSource.getAdSourceFlag(adSource), placementId, sourceId, networkAppId, bidRequestId, publisherDefineInfo);
                AnalyticsTracker.getInstance().logHuaweiRequestNew(placementId, adSource, networkAppId, sourceId, 1, "");
                if (adListener != null) {
                    adListener.onAdLoaded(appOpenAd2);
                }
            }

            @Override
            public void onAdLoadFailed(int errorCode, String errorMessage) {
                AnalyticsTracker.getInstance().logHuaweiRequestNew(placementId, adSource, networkAppId, sourceId, 0, errorCode + errorMessage);
                if (adListener != null) {
                    adListener.onAdLoadFailed(errorCode, errorMessage);
                }
            }
        });
    }

}
