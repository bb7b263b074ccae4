/*
 * Connects the mediation layer's app-open, banner, interstitial, native and rewarded-video calls
 * to the PAG SDK. Each load call asks the SDK for an ad by placement ID. On success it stores the
 * returned ad object in a per-format map keyed by the mediation adId and reports success with a
 * null payload; on failure it passes the SDK error code onward. Availability, show and destroy
 * calls read those same maps, so a show only finds an ad after a load for the same adId has
 * completed. Show calls attach an interaction listener before displaying, forward impression,
 * click, close and reward events, and drop the ad from its map when it is dismissed or missing.
 */
package com.talvirio.sdk.ads.adapters.tiktok;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvirio.sdk.ads.banner.ui.NoxBannerView;
import com.talvirio.sdk.ads.configration.ConfigCheckHelper;
import com.talvirio.sdk.ads.mediation.AbstractAdapter;
import com.talvirio.sdk.ads.mediation.AdListLoadCallback;
import com.talvirio.sdk.ads.mediation.AdapterInitCallback;
import com.talvirio.sdk.ads.mediation.VideoAdCallback;
import com.talvirio.sdk.ads.mediation.capability.AppOpenAdCapable;
import com.talvirio.sdk.ads.mediation.capability.BannerAdCapable;
import com.talvirio.sdk.ads.mediation.capability.InterstitialAdCapable;
import com.talvirio.sdk.ads.mediation.capability.NativeAdCapable;
import com.talvirio.sdk.ads.mediation.capability.RewardedVideoAdCapable;
import com.talvirio.sdk.ads.nativead.custom.CustomNoxNativeView;
import com.talvirio.sdk.ads.nativead.ui.NoxNativeView;
import com.talvirio.sdk.ads.openads.callback.BaseAdCallback;
import com.talvirio.sdk.ads.openads.callback.OpenAdEventCallback;
import com.talvirio.sdk.ads.openads.callback.OpenAdLoadCallback;
import com.talvirio.sdk.entity.AdUnitEntity;
import com.talvirio.sdk.export.entity.AdSize;
import com.talvirio.sdk.export.listener.OnBannerShowListener;
import com.talvirio.sdk.export.listener.OnNativeShowListener;
import com.talvirio.sdk.export.listener.OnVideoPlacementAvailableListener;
import com.talvirio.sdk.core.ad.AppOpenAd2;
import com.talvirio.sdk.core.ad.BannerAd;
import com.talvirio.sdk.core.ad.InterstitialAd2;
import com.talvirio.sdk.core.entity.NativeAd2;
import com.talvirio.sdk.core.ad.RewardedVideoAd;
import com.talvirio.sdk.core.listener.BannerAdListener;
import com.talvirio.sdk.core.listener.InterstitialLoadListener;
import com.talvirio.sdk.core.listener.InterstitialShowListener;
import com.talvirio.sdk.core.listener.RewardedVideoLoadListener;
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAd;
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAdInteractionListener;
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAdLoadListener;
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerRequest;
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerSize;
import com.bytedance.sdk.openadsdk.api.init.PAGConfig;
import com.bytedance.sdk.openadsdk.api.init.PAGSdk;
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAd;
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAdInteractionListener;
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAdLoadListener;
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialRequest;
import com.bytedance.sdk.openadsdk.api.nativeAd.PAGNativeAd;
import com.bytedance.sdk.openadsdk.api.nativeAd.PAGNativeAdInteractionListener;
import com.bytedance.sdk.openadsdk.api.nativeAd.PAGNativeAdLoadListener;
import com.bytedance.sdk.openadsdk.api.nativeAd.PAGNativeRequest;
import com.bytedance.sdk.openadsdk.api.open.PAGAppOpenAd;
import com.bytedance.sdk.openadsdk.api.open.PAGAppOpenAdInteractionListener;
import com.bytedance.sdk.openadsdk.api.open.PAGAppOpenAdLoadListener;
import com.bytedance.sdk.openadsdk.api.open.PAGAppOpenRequest;
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardItem;
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAd;
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAdInteractionListener;
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAdLoadListener;
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Declares every capability interface so the mediation layer can route all five formats here. All
 * state lives in the per-instance maps below, keyed by the adId the mediation layer supplies. The
 * maps are plain HashMaps, so the SDK callbacks that write them and the availability or show calls
 * that read them share no synchronisation beyond whatever threads they arrive on.
 */
public class TikTokAdapter extends AbstractAdapter implements AppOpenAdCapable,
        BannerAdCapable, InterstitialAdCapable,
        NativeAdCapable, RewardedVideoAdCapable {
    /**
     * Loaded but unshown interstitials, keyed by adId. Filled in the load callback and removed on
     * dismissal or on a failed show.
     */
    private Map<String, PAGInterstitialAd> interstitialAds = new HashMap<>();
    private Map<String, PAGRewardedAd> rewardedAds = new HashMap<>();
    private Map<String, PAGAppOpenAd> appOpenAds = new HashMap<>();
    /**
     * Native ads have no timestamp and no age check; an entry stays until destroyNativeAd removes
     * it or a later load for the same adId replaces it.
     */
    private Map<String, PAGNativeAd> nativeAds = new HashMap<>();
    /**
     * Load times in System.currentTimeMillis() for the interstitial, rewarded and app-open
     * formats, all in one map. An adId reused across two of those formats therefore shares a
     * single entry, and the most recent load wins.
     */
    private Map<String, Long> adCreateTimeMap = new HashMap<>();
    /**
     * Marks adIds whose first banner load was accepted. Entries are only ever added, so once an
     * adId is present, every later banner load result for that adId is discarded in onAdLoaded.
     */
    private Map<String, Boolean> bannerLoad = new HashMap<>();
    private Map<String, PAGBannerAd> bannerAdMap = new HashMap<>();


    /**
     * In debug mode the interstitial and rewarded loads request these IDs instead of the network
     * placement ID they were given.
     */
    private static final String TEST_INTERSTITIAL = "901121375";
    private static final String TEST_REWARD_VIDEO = "901121365";
    private static final String TEST_APP_ID = "5001121";

    public TikTokAdapter(String adapterName) {
        super(adapterName);
    }

    /**
     * Returns null both when adId was never saved and when a null was stored under it.
     */
    private PAGBannerAd getBannerAd(String adId) {
        if (bannerAdMap.containsKey(adId)) {
            return bannerAdMap.get(adId);
        }
        return null;
    }

    private void removeBannerAd(String adId) {
        bannerAdMap.remove(adId);
    }

    private void saveBannerAd(String adId, PAGBannerAd pagBannerAd) {
        bannerAdMap.put(adId, pagBannerAd);
    }


    /**
     * Returns null when the SDK entry class cannot be found, so the caller must be ready for a
     * null adapter whenever the SDK is not bundled.
     */
    public static TikTokAdapter setupAdapter(String adapterName) {

        if (ConfigCheckHelper.
                checkIfPackageMainClass("com.bytedance.sdk.openadsdk.api.init.PAGSdk")) {
            return new TikTokAdapter(adapterName);
        } else {
            return null;
        }
    }

    @Override
    public String getAdapterVersion() {
        return "4.9.0.8";
    }

    /**
     * Falls back to "Unknown" if asking the SDK for its version throws.
     */
    @Override
    public String getMediationSDKVersion() {
        String versionName = "Unknown";
        try {
            versionName = PAGSdk.getSDKVersion();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionName;
    }

    @Override
    protected void init(Context context, AdUnitEntity adUnit, OnVideoPlacementAvailableListener availableListener) {
        String packageName = context.getPackageName();
        String appId = adUnit.getNetworkAppId();

        PAGConfig config;
        if (logable()) {
            config = new PAGConfig.Builder().appId(appId).appIcon(getAppIcon(context)).setPackageName(packageName).debugLog(true).build();
        } else {
            config = new PAGConfig.Builder().appId(appId).appIcon(getAppIcon(context)).setPackageName(packageName).build();
        }
        PAGSdk.init(context, config, new PAGSdk.PAGInitCallback() {
            @Override
            public void success() {
                errorLog("tiktok init success");
            }

            @Override
            public void fail(int code, String msg) {
                errorLog("tiktok init fail, code:" + code + "msssage: " + msg);
            }
        });
    }

    @Override
    protected void initForResult(Context context, AdUnitEntity adUnit, AdapterInitCallback initListener) {
        String packageName = context.getPackageName();
        String appId = adUnit.getNetworkAppId();

        PAGConfig config;
        if (logable()) {
            config = new PAGConfig.Builder().appId(appId).appIcon(getAppIcon(context)).setPackageName(packageName).debugLog(true).build();
        } else {
            config = new PAGConfig.Builder().appId(appId).appIcon(getAppIcon(context)).setPackageName(packageName).build();
        }
        PAGSdk.init(context, config, new PAGSdk.PAGInitCallback() {
            @Override
            public void success() {
                if (initListener != null) {
                    initListener.onInitSuccess();
                }
            }

            @Override
            public void fail(int code, String msg) {
                if (initListener != null) {
                    initListener.onInitFailed();
                }
            }
        });
    }

    /**
     * Reads the application's icon resource ID through PackageManager. If the package lookup fails
     * it returns 0.
     */
    public static int getAppIcon(Context context) {
        int badgeIconId = 0;
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            badgeIconId = packageInfo.applicationInfo.icon;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return badgeIconId;
    }

    /**
     * Loads a banner sized from adSize. Unlike the interstitial and rewarded loads, it does no
     * debug test-ID substitution. The loaded ad is stored for showBannerAd and destroyBannerAd to
     * find by adId.
     */
    @Override
    public void loadBannerAd(Context context, final String mediationPlacementId, final String networkPlacementId,
                             final String adId, AdUnitEntity adUnit, AdSize adSize, BannerAdListener bannerListener) {
        errorLog(mediationPlacementId, "banner load start");

        // The width and height are passed through unchanged; a 320x50 AdSize requests a 320x50 PAG
        // banner.
        PAGBannerSize pagBannerSize = new PAGBannerSize(adSize.getWidth(), adSize.getHeight());
        PAGBannerRequest request = new PAGBannerRequest(pagBannerSize);

        PAGBannerAd.loadAd(networkPlacementId, request, new PAGBannerAdLoadListener() {
            @Override
            public void onError(int code, String err) {
                errorLog(mediationPlacementId, "banner onError code:" + code + ",message:" + err);
                if (bannerListener != null) {
                    bannerListener.onAdError(code, err);
                }
            }

            @Override
            public void onAdLoaded(PAGBannerAd ad) {
                errorLog(mediationPlacementId, "banner onAdLoaded");
                // A success callback that delivers a null ad is reported to the listener as error
                // -1.
                if (ad != null) {
                    // Only the first successful load for an adId is stored and reported. For
                    // example, if two loads for adId "a" both succeed, the second finds "a"
                    // already in bannerLoad and is neither saved nor reported, so its listener
                    // never hears back.
                    if (!bannerLoad.containsKey(adId)) {
                        bannerLoad.put(adId, true);
                        saveBannerAd(adId, ad);
                        if (bannerListener != null) {
                            bannerListener.onAdLoaded(null);
                        }
                    }
                } else {
                    errorLog(mediationPlacementId, "banner onError code:-1, message : return no ad");
                    if (bannerListener != null) {
                        bannerListener.onAdError(-1, "third banner load error");
                    }
                }
            }
        });
    }

    @Override
    public void loadInterstitialAd(Context context, final String mediationPlacementId, final String networkPlacementId,
                                   final String adId, AdUnitEntity adUnit, final InterstitialLoadListener loadListener) {
        // isDebug() swaps in the test interstitial ID so debug builds never request the real
        // placement.
        String pid;
        if (isDebug()) {
            pid = TEST_INTERSTITIAL;
        } else {
            pid = networkPlacementId;
        }

        PAGInterstitialRequest request = new PAGInterstitialRequest();
        errorLog(mediationPlacementId, "interstitial load start");

        PAGInterstitialAd.loadAd(pid, request, new PAGInterstitialAdLoadListener() {
            @Override
            public void onError(int code, String message) {
                errorLog(mediationPlacementId, "interstitial onError code:" + code + ",msg:" + message);
                if (loadListener != null) {
                    loadListener.onInterstitialLoadFailed(code, message);
                }
            }

            @Override
            public void onAdLoaded(PAGInterstitialAd pagInterstitialAd) {
                errorLog(mediationPlacementId, "interstitial onInterstitialAdAdLoad");
                // A second successful load under the same adId overwrites the earlier ad and
                // refreshes its timestamp.
                interstitialAds.put(adId, pagInterstitialAd);
                // This timestamp is what isInterstitialAvailable later compares against its age
                // window.
                adCreateTimeMap.put(adId, Long.valueOf(System.currentTimeMillis()));

                if (loadListener != null) {
                    loadListener.onInterstitialLoadSuccess(null);
                }
            }
        });
    }

    @Override
    public void loadNativeAd(Context context, final String mediationPlacementId, final String networkPlacementId,
                             final String adId, AdUnitEntity adUnit, AdSize adsize, AdListLoadCallback callback) {

        // Requests one native ad with a default request, with no test-ID substitution. The result
        // is stored by adId for isNativeAdValid and showNativeAd.
        PAGNativeAd.loadAd(networkPlacementId, new PAGNativeRequest(), new PAGNativeAdLoadListener() {
            @Override
            public void onError(int code, String msg) {
                errorLog(mediationPlacementId + " nativeAd load failed:" + code + " message:" + msg);
                if (callback != null) {
                    callback.onLoadFailed(code, msg);
                }
            }

            @Override
            public void onAdLoaded(PAGNativeAd ad) {
                errorLog(mediationPlacementId + " nativeAd load success");
                nativeAds.put(adId, ad);
                if (callback != null) {
                    callback.onAdsLoaded(null);
                }
            }
        });
    }

    @Override
    public void loadRewardedVideo(Context context, final String mediationPlacementId, final String networkPlacementId,
                                  final String adId, AdUnitEntity adUnit, final RewardedVideoLoadListener listener) {
        // Same debug substitution as interstitials, using the rewarded test ID.
        String pid;
        if (isDebug()) {
            pid = TEST_REWARD_VIDEO;
        } else {
            pid = networkPlacementId;
        }

        PAGRewardedRequest pagRewardedRequest = new PAGRewardedRequest();
        errorLog(mediationPlacementId, "reward load start");

        PAGRewardedAd.loadAd(pid, pagRewardedRequest, new PAGRewardedAdLoadListener() {
            @Override
            public void onError(int code, String message) {
                errorLog(mediationPlacementId, "reward onError code:" + code + ",msg:" + message);

                // On failure the placement is reported as having no video. Any earlier rewarded ad
                // stored under this adId is removed, so isRewardedVideoAvailable returns false for
                // it.
                if (availableListener != null) {
                    availableListener.onVideoPlacementAvailableListener(mediationPlacementId, false);
                }
                if (listener != null) {
                    // The listener receives the SDK error code but a fixed message in place of the
                    // SDK's own text.
                    listener.onLoadFailed(code, "third load failed");
                }
                clearShowedReward(adId);
            }

            @Override
            public void onAdLoaded(PAGRewardedAd pagRewardedAd) {
                errorLog(mediationPlacementId, "reward onRewardVideoAdLoad");
                rewardedAds.put(adId, pagRewardedAd);
                adCreateTimeMap.put(adId, Long.valueOf(System.currentTimeMillis()));
                if (listener != null) {
                    listener.onLoadSuccess(null);
                }
            }
        });

    }

    public void initAppOpenAds(Application context, final String placementId, BaseAdCallback listener) {
    }

    @Override
    public void loadAppOpenAds(Context context, final String mediationPlacementId, final String networkPlacementId,
                               final String adId, AdUnitEntity adUnit, AdSize adsize, final OpenAdLoadCallback listener) {

        // Each request carries a 5000 ms load timeout, so a slow fill arrives at onError instead
        // of hanging.
        PAGAppOpenRequest request = new PAGAppOpenRequest();
        // load timeout in milliseconds
        request.setTimeout(5000);
        errorLog(mediationPlacementId, "appOpen load start");
        PAGAppOpenAd.loadAd(networkPlacementId, request, new PAGAppOpenAdLoadListener() {
            @Override
            public void onError(int code, String err) {
                errorLog(mediationPlacementId, "appOpne onError code:" + code + ",msg:" + err);
                if (listener != null) {
                    listener.onAdLoadFailed(code, "appOpen ad loade failed");
                }
            }

            @Override
            public void onAdLoaded(PAGAppOpenAd pagAppOpenAd) {
                errorLog(mediationPlacementId, "appOpen load success");
                // Stores the app-open ad and its load time. Availability for this format checks
                // only presence, not age.
                appOpenAds.put(adId, pagAppOpenAd);
                adCreateTimeMap.put(adId, Long.valueOf(System.currentTimeMillis()));
                if (listener != null) {
                    listener.onAdLoaded(null);
                }
            }
        });
    }

    @Override
    public boolean isNativeAdValid(String adId) {
        // A null adId is always reported as invalid rather than looked up.
        if (adId != null && nativeAds.get(adId) != null) {
            return true;
        }

        return false;
    }

    @Override
    public boolean isAppOpenAdAvailable(String adId) {
        // Unlike the interstitial and rewarded checks, no age limit applies; a non-null stored ad
        // is enough.
        return appOpenAds.containsKey(adId) && appOpenAds.get(adId) != null;
    }

    @Override
    public boolean isInterstitialAvailable(String adId) {
        // An ad counts as available if it is stored and either has no recorded load time or
        // isInPeriodTime accepts its load time with a window of 3600. Trace: with no entry in
        // adCreateTimeMap, createTime stays 0 and valid is true whatever the ad's age; with an
        // entry, the stored Long is unboxed and isInPeriodTime decides.
        if (interstitialAds.containsKey(adId)) {
            PAGInterstitialAd interstitialAd = interstitialAds.get(adId);
            long createTime = 0;
            if (adCreateTimeMap.containsKey(adId)) {
                Object createTimeObj = adCreateTimeMap.get(adId);
                if (null != createTimeObj) {
                    createTime = (long) createTimeObj;
                }
            }
            boolean valid = createTime == 0 || isInPeriodTime(createTime, 3600);
            return interstitialAd != null && valid;
        }

        return false;
    }

    @Override
    public boolean isRewardedVideoAvailable(String adId) {
        // Same rule as isInterstitialAvailable, applied to rewarded ads: a missing timestamp
        // leaves createTime at 0 and counts as fresh, otherwise isInPeriodTime with 3600 decides.
        if (rewardedAds.containsKey(adId)) {
            PAGRewardedAd rewardVideoAd = rewardedAds.get(adId);
            long createTime = 0;
            if (adCreateTimeMap.containsKey(adId)) {
                Object createTimeObj = adCreateTimeMap.get(adId);
                if (null != createTimeObj) {
                    createTime = (long) createTimeObj;
                }
            }
            boolean valid = createTime == 0 || isInPeriodTime(createTime, 3600);
            return rewardVideoAd != null && valid;
        }

        return false;
    }

    /**
     * Removes both the app-open ad and its load time.
     */
    public void clearShowedAppOpenAd(String adId) {
        appOpenAds.remove(adId);
        adCreateTimeMap.remove(adId);
    }

    /**
     * Only the ad entry is removed. The load time stays until a later load for the same adId
     * overwrites it.
     */
    public void clearShowedInterstitial(String adId) {
        interstitialAds.remove(adId);
    }

    /**
     * Also called from a failed rewarded load, so that availability reads false after the failure.
     */
    public void clearShowedReward(String adId) {
        rewardedAds.remove(adId);
    }

    @Override
    public void destroyBannerAd(BannerAd bannerAd) {
        // Calls destroy on the SDK banner when one is stored, then removes the map entry in every
        // case. The bannerLoad mark for adId is left in place.
        String adId = bannerAd.getAdId();
        PAGBannerAd ttBannerAd = getBannerAd(adId);
        errorLog("banner destroy");
        if (ttBannerAd != null) {
            ttBannerAd.destroy();
        }

        removeBannerAd(adId);
    }

    @Override
    public void destroyNativeAd(String adId) {
        // Only drops the stored reference; no SDK release call is made for native ads.
        if (adId != null && nativeAds.get(adId) != null) {
            nativeAds.remove(adId);
        }
    }

    @Override
    public void showAppOpenAds(Context context, AppOpenAd2 appOpenAd, OpenAdEventCallback listener) {
        String adId = appOpenAd.getAdId();
        String mediationPlacementId = appOpenAd.getPlacementId();

        PAGAppOpenAd pagAppOpenad = appOpenAds.get(adId);
        if (pagAppOpenad != null) {
            errorLog(mediationPlacementId, "appOpen show start");

            pagAppOpenad.setAdInteractionListener(new PAGAppOpenAdInteractionListener() {
                @Override
                public void onAdShowed() {
                    errorLog(mediationPlacementId, "showAppOpenAds onAdImpression");
                    if (listener != null) {
                        listener.onAdImpression();
                    }

                }

                @Override
                public void onAdClicked() {
                    errorLog(mediationPlacementId, "showAppOpenAds onAdClick");
                    if (listener != null) {
                        listener.onAdClicked();
                    }
                }

                @Override
                public void onAdDismissed() {
                    errorLog(mediationPlacementId, "showAppOpenAds onAdClose");
                    if (listener != null) {
                        listener.onAdClosed();
                    }

                    // Clearing on dismissal means a later availability check for this adId returns
                    // false, so the same ad cannot be shown twice.
                    clearShowedAppOpenAd(adId);
                }
            });
            pagAppOpenad.show((Activity) context);
        } else {
            errorLog(mediationPlacementId, "appOpen s0how error,no source");
            if (listener != null) {
                listener.onAdShowError(-1, "ad source is null");
            }

            // A missing ad reports error -1 and clears any leftover timestamp for this adId.
            clearShowedAppOpenAd(adId);
        }
    }

    @Override
    public void showBannerAd(NoxBannerView bannerView, final BannerAd bannerAd, final OnBannerShowListener bannerShowListener) {
        final String mediationPlacementId = bannerAd.getPlacementId();
        PAGBannerAd ttBannerAd = getBannerAd(bannerAd.getAdId());
        if (ttBannerAd != null) {
            errorLog(mediationPlacementId, "banner show start");

            ttBannerAd.setAdInteractionListener(new PAGBannerAdInteractionListener() {
                @Override
                public void onAdShowed() {
                    errorLog(mediationPlacementId, "banner onAdShow");
                    if (bannerShowListener != null) {
                        bannerShowListener.onBannerImpression();
                    }
                }

                @Override
                public void onAdClicked() {
                    errorLog(mediationPlacementId, "banner onAdClicked");
                    if (bannerShowListener != null) {
                        bannerShowListener.onBannerClick();
                    }
                }

                // Banner dismissal is not forwarded to the listener.
                @Override
                public void onAdDismissed() {

                }
            });

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
            );
            lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
            // Any earlier child views are cleared first, so the banner container never stacks two
            // banners.
            bannerView.removeAllViews();
            bannerView.addView(ttBannerAd.getBannerView(), lp);
        } else {
            if (bannerShowListener != null) {
                bannerShowListener.onBannerError(-1, "third source error");
            }
        }
    }

    @Override
    public void showInterstitialAd(Context context, InterstitialAd2 interAd, InterstitialShowListener listener) {
        String adId = interAd.getAdId();
        String mediationPlacementId = interAd.getPlacementId();

        final PAGInterstitialAd pagInterstitialAd = interstitialAds.get(adId);
        if (pagInterstitialAd != null) {
            errorLog(mediationPlacementId, "interstitial show start");
            pagInterstitialAd
                    .setAdInteractionListener(new PAGInterstitialAdInteractionListener() {
                        @Override
                        public void onAdShowed() {
                            errorLog(mediationPlacementId, "interstitial onAdShow");
                            if (listener != null) {
                                listener.onInterstitialImpression();
                            }

                        }

                        @Override
                        public void onAdClicked() {
                            errorLog(mediationPlacementId, "interstitial onAdVideoBarClick");
                            if (listener != null) {
                                listener.onInterstitialClick();
                            }

                        }

                        @Override
                        public void onAdDismissed() {
                            errorLog(mediationPlacementId, "interstitial onAdClose");
                            if (listener != null) {
                                listener.onInterstitialClose();
                            }

                            // Removing the ad on close makes isInterstitialAvailable return false
                            // for this adId afterwards.
                            clearShowedInterstitial(adId);
                        }
                    });
            pagInterstitialAd.show((Activity) getContext());
        } else {
            errorLog(mediationPlacementId, "interstitial show error,callback error");
            if (listener != null) {
                listener.onInterstitialError(-1, "third source error");
            }

            // A missing ad produces error -1 and an explicit clear, leaving the map as if the ad
            // had been shown.
            clearShowedInterstitial(adId);
        }
    }

    @Override
    public void showNativeAd(NoxNativeView nativeView, final NativeAd2 nativeAd, OnNativeShowListener nativeShowListener) {
        // TikTok ad is null
        if (nativeAds.get(nativeAd.getAdId()) == null) {
            nativeShowListener.onTemplateError(-1, "nativeAd is null");
            errorLog(nativeAd.getPlacementId() + " NativeAd show error, nativeAd is null");
            return;
        }

        final int templateType = nativeAd.getTemplateType();
        errorLog(nativeAd.getPlacementId() + " NativeAd show start");

        if (templateType == -1) { // for custom template
            if (nativeView instanceof CustomNoxNativeView) {
                CustomNoxNativeView customNoxNativeView = (CustomNoxNativeView) nativeView;

                List<View> clickView = new ArrayList<>();
                List<View> creativeView = new ArrayList<>();

                // The call-to-action, icon and head views are all clickable, while only the
                // call-to-action is registered as a creative view.
                clickView.add(customNoxNativeView.getCallToAction());
                clickView.add(customNoxNativeView.getAdIconView());
                clickView.add(customNoxNativeView.getHeadView());

                creativeView.add(customNoxNativeView.getCallToAction());

                final PAGNativeAd pagNativeAd = nativeAds.get(nativeAd.getAdId());

                // The fourth argument is a fresh TextView that is never added to the layout. Click
                // and impression events reach the listener through this registration; dismissal is
                // only logged.
                pagNativeAd.registerViewForInteraction(customNoxNativeView, clickView, creativeView, new TextView(customNoxNativeView.getContext()), new PAGNativeAdInteractionListener() {
                    @Override public void onAdClicked() {
                        errorLog(nativeAd.getPlacementId(), "native clicked");
                        if(nativeShowListener != null) {
                            nativeShowListener.onTemplateClick();
                        }
                    }

                    @Override public void onAdShowed() {
                        errorLog(nativeAd.getPlacementId(), "native show success");
                        if(nativeShowListener != null) {
                            nativeShowListener.onTemplateImpression();
                        }
                    }

                    @Override public void onAdDismissed() {
                        errorLog(nativeAd.getPlacementId(), "native dissmiss");
                    }
                });
                // The views are registered for interaction first, then filled with the ad's assets
                // by the filler, which also receives the show listener.
                TikTokCustomNativeViewFiller
                        .fillIntoNoxCustomNativeView(customNoxNativeView, nativeAd, pagNativeAd, nativeShowListener);
            }
        } else {
            nativeShowListener.onTemplateError(-1, "templateType is not custom");
        }
    }

    @Override
    public void showRewardedVideo(Context context, RewardedVideoAd videoAd,
                                  VideoAdCallback showListener) {
        String adId = videoAd.getAdId();
        final String mediationPlacementId = videoAd.getPlacementId();
        PAGRewardedAd pagRewardVideoAd = rewardedAds.get(adId);

        if (pagRewardVideoAd != null) {
            errorLog(mediationPlacementId, "reward show start");
            pagRewardVideoAd.setAdInteractionListener(new PAGRewardedAdInteractionListener() {
                @Override
                public void onAdShowed() {
                    errorLog(mediationPlacementId, "reward onAdShow");
                    if (showListener != null) {
                        showListener.onVideoStart();
                    }

                }

                @Override
                public void onAdClicked() {
                    errorLog(mediationPlacementId, "reward onAdVideoBarClick");
                    if (showListener != null) {
                        showListener.onVideoClick();
                    }

                }

                @Override
                public void onAdDismissed() {
                    errorLog(mediationPlacementId, "reward onAdClose");
                    if (showListener != null) {
                        showListener.onVideoClose();
                    }

                    // Dismissal clears the ad whether or not a reward was earned.
                    clearShowedReward(adId);
                }

                @Override
                public void onUserEarnedReward(PAGRewardItem rewardItem) {
                    // The reward amount is forwarded as a string together with the mediation
                    // placement ID. The reward name is only logged.
                    errorLog(mediationPlacementId, "reward onRewardVerify verify:," +
                            "rewardAmount:" + rewardItem.getRewardAmount()
                            + ",rewardName:" + rewardItem.getRewardName());
                    if (showListener != null) {
                        showListener.onVideoAdEvent(String.valueOf(rewardItem.getRewardAmount()),
                                mediationPlacementId);
                    }

                }

                @Override
                public void onUserEarnedRewardFail(int code, String msg) {
                    if (showListener != null) {
                        showListener.onVideoError(code, msg);
                    }

                }
            });
            pagRewardVideoAd.show((Activity) getContext());
        } else {
            errorLog(mediationPlacementId, "reward show error,callback error");
            if (availableListener != null) {
                availableListener.onVideoPlacementAvailableListener(mediationPlacementId, false);
            }
            if (showListener != null) {
                showListener.onVideoError(-1, "third source error");
            }

            clearShowedReward(adId);
        }
    }
}
