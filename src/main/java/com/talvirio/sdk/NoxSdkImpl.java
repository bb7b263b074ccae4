/*
 * Implements the ad SDK contract as a process-wide singleton that routes calls to shared manager
 * singletons. initSdk must run on the main thread. It builds the MainContext held in adManager,
 * then sets up storage, trackers, device identifiers, a network listener and remote source
 * requests, and initState records its progress for isReady and for repeated initSdk calls. Caller
 * placement ids are first mapped through RemoteConfigManager.getCachedSourceId. isAdReady and
 * showInterstitial then check ad sources in a fixed order, sharing a persisted per-placement
 * counter that limits the OfflineAdManager and local offline paths to fewer than five shows. Show
 * calls wrap the caller's listener so that impressions and clicks also produce bidding records for
 * analytics and event reporting.
 */
package com.talvirio.sdk;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.talvirio.sdk.ads.configration.AdPlacementManager;
import com.talvirio.sdk.ads.offline.OfflineAdManager;
import com.talvirio.sdk.ads.offline.SpecialOfflineAdManager;
import com.talvirio.sdk.ads.offline.local.LocalOfflineAdManager;
import com.talvirio.sdk.analytics.AnalyticsTracker;
import com.talvirio.sdk.bidding.BiddingManager;
import com.talvirio.sdk.core.bidding.record.AdRecord;
import com.talvirio.sdk.core.bidding.cache.CachedSourceEntry;
import com.talvirio.sdk.cache.MediationManager;
import com.talvirio.sdk.cache.WaitListenerManager;
import com.talvirio.sdk.cache2.AdCacheManager;
import com.talvirio.sdk.cache2.AdLoader2;
import com.talvirio.sdk.cache2.RemoteConfigManager;
import com.talvirio.sdk.core.MainContext;
import com.talvirio.sdk.core.RevenueTracker;
import com.talvirio.sdk.core.ad.AdBase;
import com.talvirio.sdk.core.listener.AudioAdListener2;
import com.talvirio.sdk.core.listener.DeepLinkCallback;
import com.talvirio.sdk.entity.KSAppEntity;
import com.talvirio.sdk.export.listener.OnAdRevenueListener;
import com.talvirio.sdk.export.listener.OnBannerShowListener;
import com.talvirio.sdk.export.listener.OnInitListener;
import com.talvirio.sdk.export.listener.OnInterstitialShowListener;
import com.talvirio.sdk.export.listener.OnNativeShowListener;
import com.talvirio.sdk.export.listener.OnRewardedVideoShowListener;
import com.talvirio.sdk.export.listener.OnWaitListener;
import com.talvirio.sdk.config.manager.AdConfigManager;
import com.talvirio.sdk.log.SdkLog;
import com.talvirio.sdk.report.ActionLogReporter;
import com.talvirio.sdk.report.EventLogReporter;
import com.talvirio.sdk.storage.ConfigStorage;
import com.talvirio.sdk.util.AppUtils;
import com.talvirio.sdk.util.LogUtils;
import com.talvirio.sdk.common.util.Logger;
import com.talvirio.sdk.util.NetworkChangeListener;
import com.talvirio.sdk.util.NetworkUtils;
import com.talvirio.sdk.util.TaskExecutor;
import com.talvirio.sdk.utils.DeviceUtils;
import com.talvirio.sdk.utils.KeyValueStore;
import com.talvirio.sdk.utils.PreferenceUtils;
import com.talvirio.sdk.utils.SdkStarter;
import com.talvirio.sdk.utils.UserInfoUtils;
import com.talvirio.sdk.analytics.SaProxyRegistry;
import com.talvirio.sdk.constant.Constants;
import com.talvirio.sdk.config.SDKConfigManager;
import com.ralrilor.utils.viewer.ViewerManager;
import com.ralrilor.utils.viewer.ads.adinfo.AdInfo;

import java.util.concurrent.ExecutionException;

public class NoxSdkImpl implements AdSdkApi {

    private Context appContext;
    /**
     * Null until initSdk runs initConfig. destroyAd, showBanner, hideBanner, showNative, resume,
     * pause and destroy skip their work without it, and isReady reports false.
     */
    private MainContext adManager;
    /**
     * Returned by isInitialized and set only by destroy. While it is still false, every
     * getInstance call forwards its context to pause or resume.
     */
    private boolean initialized = false;
    /**
     * Init progress: 1003 before any attempt, 1004 while initSdk runs, 1005 after a call off the
     * main thread, and 0 once initConfig has finished. Only 0 and 1004 make initSdk return early,
     * so a call made after 1005 starts over.
     */
    private volatile int initState = 1003;
    /**
     * Default region handed to MainContext.setGeo in initConfig; nothing in this class changes it.
     */
    private String geo = "KR";
    /**
     * Last status seen by the network listener, used to run offline postbacks only on a change
     * into status 1.
     */
    private int connectState = 0;
    /**
     * Branch used by the last interstitial show and passed to logShowBranch: 1 AdLoader2, 2
     * MediationManager, 3 bidding winner from TelnonoDsp, 4 OfflineAdManager, 5 SpecialOfflineAdManager,
     * 6 local offline.
     */
    private int lastShowType = 0;
    /**
     * Double-checked singleton; volatile so that a thread reading it outside the lock sees a fully
     * constructed object.
     */
    private static volatile AdSdkApi instance;
    /**
     * Keeps the Context from the first getInstance call; initSdk and every storage lookup here use
     * this one context.
     */
    public NoxSdkImpl(Context context) {
        appContext = context;
    }


    private void clearConfigStorage() {
        ConfigStorage.getInstance(adManager).clearStorage();
    }

    /**
     * 初始化配置信息
     */
    private void initConfig(Context context, String appToken, String appKey) {
        Logger.logInfo("TelnonoAds", Thread.currentThread().getName());
        // Builds the app identity from the caller's token and key, plus the name, package and MAC
        // read from the Context, and hands it to MainContext.
        KSAppEntity appEntity = new KSAppEntity();
        appEntity.setPlatform("android");
        appEntity.setToken(appToken);
        appEntity.setAppkey(appKey);
        appEntity.setAppName(AppUtils.getAppName(context));
        appEntity.setPackageName(AppUtils.getPackageNameOf(context));
        appEntity.setMac(DeviceUtils.getMacAddress(context));

        // Must exist before clearConfigStorage, which hands adManager to ConfigStorage.
        adManager = new MainContext(context, appEntity);
        adManager.setGeo(geo);
        try {

            // fetchGaid only queues the lookup, so initConfig continues at once and the device's
            // ifa is filled in later on a background thread.
            fetchGaid(adManager, context);

            Logger.logDebug("TelnonoConcreteSdk", "setGeo------->" + geo);
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
        }
        // Set here, after adManager exists but before initSdk's remaining steps, so isReady can
        // report true while init continues and before the GAID task has run.
        initState = 0;
    }

    /**
     * The submitted Future is not kept. DeviceUtils.getGaid runs off the calling thread and writes
     * into the DeviceInfo of the given MainContext.
     */
    private void fetchGaid(final MainContext mainContext, final Context context) throws ExecutionException, InterruptedException {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                Logger.logDebug("TelnonoAds", Thread.currentThread().getName());
                String gaid = DeviceUtils.getGaid(context);
                mainContext.getDeviceInfo().setIfa(gaid);
                Log.i("TelnonoAds", "gaid:" + gaid);
            }
        };

        TaskExecutor.getBackgroundExecutor().submit(task);
    }

    /**
     * Creates the singleton with the first Context passed; later contexts do not replace it. While
     * isInitialized is false, each call also forwards the context: an Application goes to pause,
     * and any other Context goes to resume. Both reach adManager only after initSdk has created
     * it.
     */
    public static AdSdkApi getInstance(Context context) {
        if (instance == null) {
            synchronized (NoxSdkImpl.class) {
                if (instance == null) {
                    instance = new NoxSdkImpl(context);
                }

            }

        }
        if (instance != null && !instance.isInitialized()) {
            if (context instanceof Application) {
                instance.pause(context);
            } else {
                instance.resume(context);
            }
        }
        return instance;

    }

    private void initTrackers() {
        AnalyticsTracker.getInstance().initFirebase(appContext);
        RemoteConfigManager.getInstance().initRemoteConfig(appContext);
    }

    /**
     * Besides registering the listener, starts SdkCore and logs the debug and test flags from the
     * AdSdkFacade config.
     */
    private void initNetworkListener() {
        SdkCore.getInstance().init(appContext);
        Log.w(Constants.TAG, "DebugMode : " + AdSdkFacade.getInstance().getConfig().isDebugMode());
        Log.w(Constants.TAG, "TestMode : " + AdSdkFacade.getInstance().getConfig().isTestMode());
        NetworkUtils.registerNetworkListener(appContext, new NetworkChangeListener() {
            @Override
            public void onNetworkChanged(int connectStatus) {
                SdkLog.logSdk("TelnonoConcreteSdkconnect change listener status:" + connectStatus);
                // Postbacks and retries run only on a change into status 1: going from 0 to 1
                // triggers them, while 1 followed by 1 does not. connectState is updated after the
                // check.
                if (connectStatus == 1 && connectState != 1) {
                    OfflineAdManager.getInstance().postbackTracking();
                    OfflineAdManager.getInstance().retryPendingRequests();
                }
                connectState = connectStatus;
            }
        });
    }

    /**
     * Writes the current time only when no first-launch value is stored, so the earliest launch is
     * kept across restarts. The read and the write run on the serial executor.
     */
    private void recordFirstLaunch() {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                //记录第一次调用SDK时间
                String firstLaunchTime = PreferenceUtils.getString(appContext, Constants.FIRST_LAUNCH_TIME_KEY, "");
                if (TextUtils.isEmpty(firstLaunchTime)) {
                    long currentTime = System.currentTimeMillis();
                    PreferenceUtils.putString(appContext, Constants.FIRST_LAUNCH_TIME_KEY, currentTime + "");
                }
            }
        };
        TaskExecutor.getSerialExecutor().submit(task);
    }

    private void initUserAgent() {
        DeviceUtils.setUserAgent(appContext);
    }

    /**
     * Reuses the stored device id and generates and saves one only when none is stored, so
     * UserInfoUtils gets the same id on later launches.
     */
    private void initDeviceId() {
        String deviceId = PreferenceUtils.getString(appContext, Constants.DEVICE_ID_KEY, "");
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = DeviceUtils.getDeviceId();
            PreferenceUtils.putString(appContext, Constants.DEVICE_ID_KEY, deviceId);
        }
        UserInfoUtils.setDeviceId(deviceId);
    }

    /**
     * Forwards to adManager.destroy when it exists. Setting initialized also stops getInstance
     * from forwarding pause and resume afterwards.
     */
    @Override
    public void destroy() {
        initialized = true;
        if (adManager != null) {
            adManager.destroy();
        }
    }
    @Override
    public void resume(Context context) {
        if (adManager != null) {
            adManager.resume(context);
        }
    }



    @Override
    public void setAdTag(String tag) {
        MediationManager.getInstance().stopAudio(tag);
    }

    @Override
    public void init(String appToken, String appKey) {
        initSdk(appToken, appKey, null);
    }

    /**
     * Combines the sources with OR: each step after the first can only turn false into true.
     * OfflineAdManager.markNotReady is called for the mapped id before any check.
     */
    @Override
    public boolean isAdReady(String pid) {
        KeyValueStore keyValueStore = KeyValueStore.getInstance(appContext);
        String offlineShownTimesKey = RemoteConfigManager.getInstance().getCachedSourceId(pid) + "_local_offline_shown_times";
        boolean adReady = false;
        // Per-placement offline show counter under the mapped id plus "_local_offline_shown_times",
        // the key showInterstitial counts under. Both offline checks below need fewer than 5
        // shows.
        int shownTimes = keyValueStore.getInt("mmkv_local_offlien_shown_times", offlineShownTimesKey, 0);
        String noxPid= RemoteConfigManager.getInstance().getCachedSourceId(pid);

        OfflineAdManager.getInstance().markNotReady(noxPid);

        // Unless isFetchAll or isDefaultAdmobEnable is set, only one primary source is asked:
        // AdLoader2 when it holds a source for this id, otherwise MediationManager. With either
        // flag set, both are asked and either one suffices.
        if(!RemoteConfigManager.getInstance().isFetchAll(noxPid)&& !RemoteConfigManager.getInstance().isDefaultAdmobEnable(noxPid)){
            if(AdLoader2.getInstance().hasSource(noxPid)){
                adReady=AdLoader2.getInstance().isSourceReady(noxPid);

            }else{
                adReady= MediationManager.getInstance().isAdReady(noxPid);
            }

        }else{
            adReady=AdLoader2.getInstance().isSourceReady(noxPid) ||MediationManager.getInstance().isAdReady(noxPid);

        }

        // Each later check runs only while nothing earlier was ready, in this order: bidding,
        // SpecialOfflineAdManager, OfflineAdManager.
        if (!adReady) {
            //如果bidding管理器中有已经缓存的广告，将其标记为available；
            adReady = BiddingManager.getInstance().isBidReady(noxPid);
            SdkLog.logSdk("[Bidding] has available true,dsp or max already cached.");
        }

        if (!adReady) {
            //判断是否有离线广告可用
            adReady = SpecialOfflineAdManager.getInstance().hasAvailableAd(noxPid);
        }

        if (!adReady) {
            adReady = OfflineAdManager.getInstance().isReady(noxPid) && shownTimes < 5;
        }

        //判断是否有本地离线可用
        try {
            // The local offline check runs even when adReady is already true and can only set it
            // to true. It applies to request config ad type 5, or to type 4 when the ad size's
            // fixed size is 3. An exception from the config lookup is printed, and the earlier
            // result stands.
            if (RemoteConfigManager.getInstance().hasOfflineLocalPid(noxPid) && shownTimes < 5) {
                int adtype = AdConfigManager.getInstance().getRequestConfig(noxPid).getAdType();
                if (adtype == 5) {
                    adReady = true;
                } else if (adtype == 4) {
                    if (AdConfigManager.getInstance().getRequestConfig(noxPid).getAdSize().getFixedSize() == 3) {
                        adReady = true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return adReady;
    }

    @Override
    public void destroyAd(String pid) {
        if (adManager == null) {
            return;
        }

        adManager.removeBannerListener(pid);

    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }

    @Override
    public String getVersion() {
        return "4.2.9.0";
    }

    @Override
    public void cancelAd(String pid) {

        MediationManager.getInstance().playAudio(pid);
    }

    /**
     * For placements with ad type 2, only the first call per ad id reports: the id is marked in
     * AdPlacementManager, and a repeat or an empty id returns before any report. Other ad types
     * report on every call, sending action 2001 and recording a click for the placement.
     */
    @Override
    public void reportClick(AdBase adBase) {
        if (adBase == null || TextUtils.isEmpty(adBase.getPlacementId())) {
            return;
        }

        String pid = adBase.getPlacementId();
        if (AdPlacementManager.getInstance().getPlacement(pid).getAdType().intValue() == 2) {
            String nativeId = adBase.getAdId();
            if (TextUtils.isEmpty(nativeId)) {
                return;
            }
            if (AdPlacementManager.getInstance().isNativeShowed(nativeId)) {
                return;
            }

            AdPlacementManager.getInstance().setNativeShowed(nativeId, true);
        }

        ActionLogReporter.getInstance().reportAdAction(2001, adBase);
        SaProxyRegistry.getInstance().recordClick(pid);
    }

    @Override
    public void reportImpression(AdBase adBase) {
        reportEvent(adBase, null);
    }

    /**
     * Uses the same null and empty-placement guard as reportClick but does no de-duplication, so
     * each call sends 2002 and records an impression.
     */
    public void reportEvent(AdBase adBase, DeepLinkCallback deepLinkCallback) {
        if (adBase == null || TextUtils.isEmpty(adBase.getPlacementId())) {
            return;
        }

        // Reached through trackAdImpression, which the ad views call on a click, so 2002 (click
        // trackers) is right here; trackAdClose -> reportClick sends 2001 on an impression.
        ActionLogReporter.getInstance().reportAdAction(2002, adBase);
        SaProxyRegistry.getInstance().recordImpression(adBase.getPlacementId());

    }

    /**
     * Maps the id, then prefers a recorded bidding winner and otherwise falls back through the
     * sources in order. Both paths log the bidding record and report it through EventLogReporter.
     */
    @Override
    public void showInterstitial(String pid, final OnInterstitialShowListener listener) {

        String noxPid= RemoteConfigManager.getInstance().getCachedSourceId(pid);

        // Wraps the caller's listener for online sources. On impression and click it fetches the
        // placement's bidding record, tags it with event 2 or 3, and logs and reports it before
        // forwarding. Close and error are forwarded unchanged, and a null caller listener is
        // tolerated in each callback.
        OnInterstitialShowListener eventListener = new OnInterstitialShowListener() {

            @Override
            public void onInterstitialImpression() {
                // When isRequestOfflineAlways is set, each impression also requests a new offline
                // interstitial for this placement.
                if (RemoteConfigManager.getInstance().isRequestOfflineAlways(noxPid)) {
                    OfflineAdManager.getInstance().getOfflineAd(OfflineAdManager.AdFormat.INTERSTITIAL, null, noxPid);
                }
                AdRecord adRecord = BiddingManager.getInstance().getAdInfo(noxPid);
                // Both Error and Exception are caught, so a failure to read the showing ad's
                // package does not stop the impression record from being logged.
                try {
                    AdInfo entity = ViewerManager.getShowingAdInfo();
                    if (entity != null) {
                        adRecord.setPackageName(entity.getPkgName());
                    }

                } catch (Error | Exception e) {
                    e.printStackTrace();
                }
                adRecord.setEvent(2);
                AnalyticsTracker.getInstance().logBiddingEvent(adRecord);
                EventLogReporter.getInstance().reportEvent(adRecord);

                if (listener != null){
                    listener.onInterstitialImpression();
                }
            }

            @Override
            public void onInterstitialClick() {

                AdRecord adRecord = BiddingManager.getInstance().getAdInfo(noxPid);
                adRecord.setEvent(3);
                AnalyticsTracker.getInstance().logBiddingEvent(adRecord);
                EventLogReporter.getInstance().reportEvent(adRecord);
                AnalyticsTracker.getInstance().logAdjustClick();

                if (listener != null) {
                    listener.onInterstitialClick();
                }
            }

            @Override
            public void onInterstitialClose() {
                if (listener != null) {
                    listener.onInterstitialClose();
                }
            }

            @Override
            public void onInterstitialError(int errorCode, String error) {
                if (listener != null) {
                    listener.onInterstitialError(errorCode, error);
                }
            }
        };

        // Used by the three offline branches. It logs no bidding events, and each impression
        // requests another offline interstitial for the placement.
        OnInterstitialShowListener offlineEventListener = new OnInterstitialShowListener() {

            @Override
            public void onInterstitialImpression() {
                OfflineAdManager.getInstance().getOfflineAd( OfflineAdManager.AdFormat.INTERSTITIAL, null, noxPid);
                if (listener != null) {
                    listener.onInterstitialImpression();
                }
            }

            @Override
            public void onInterstitialClick() {

                if (listener != null) {
                    listener.onInterstitialClick();
                }
            }

            @Override
            public void onInterstitialClose() {
                if (listener != null) {
                    listener.onInterstitialClose();
                }
            }

            @Override
            public void onInterstitialError(int errorCode, String error) {
                if (listener != null) {
                    listener.onInterstitialError(errorCode, error);
                }
            }
        };

        // An empty win platform on this record means no winner was chosen and sends the call to
        // the fallback chain below.
        AdRecord adRecord = BiddingManager.getInstance().getWinner(noxPid);

        String sourceName = adRecord.getWinPlatform();

        // A winner is logged before it is shown. For TelnonoDsp, the record's payload is shown
        // when it is a CachedSourceEntry, and otherwise BiddingManager picks. Telnono goes to
        // MediationManager, and any other platform name goes to AdLoader2. This path returns
        // before logShowBranch.
        if (!TextUtils.isEmpty(sourceName)) {
            AnalyticsTracker.getInstance().logBiddingEvent(adRecord);
            EventLogReporter.getInstance().reportEvent(adRecord);
            if ("TelnonoDsp".equals(sourceName)) {
                lastShowType = 3;
                Object cachedSource = adRecord.getPayload();
                if (cachedSource instanceof CachedSourceEntry) {
                    BiddingManager.getInstance().showInterstitialWithResult(noxPid, (CachedSourceEntry) cachedSource, eventListener);
                } else {
                    BiddingManager.getInstance().showInterstitial(noxPid, eventListener);
                }
            } else if ("Telnono".equals(sourceName)) {
                lastShowType = 2;
                MediationManager.getInstance().showInterstitial(noxPid, eventListener);
            } else {
                lastShowType = 1;
                AdLoader2.getInstance().showInterstitial(noxPid, eventListener);
            }


            return;
        }

        KeyValueStore keyValueStore = KeyValueStore.getInstance(appContext);
        String offlineShownTimesKey = noxPid + "_local_offline_shown_times";
        int shownTimes = keyValueStore.getInt("mmkv_local_offlien_shown_times", offlineShownTimesKey, 0);

        // Fallback order when no winner is recorded: AdLoader2, MediationManager, bidding,
        // SpecialOfflineAdManager, OfflineAdManager, local offline. The first ready source shows. If
        // none is ready, nothing is shown, but the record is still logged below.
        lastShowType = 0;
        if (AdLoader2.getInstance().hasSource(noxPid) && AdLoader2.getInstance().isSourceReady(noxPid)) {
            lastShowType = 1;
            sourceName = RemoteConfigManager.getInstance().getAdSource(noxPid);
            AdLoader2.getInstance().showInterstitial(noxPid, eventListener);
        } else if (MediationManager.getInstance().isAdReady(noxPid)) {
            sourceName = "Telnono";
            lastShowType = 2;
            //如果有则进行展示
            MediationManager.getInstance().showInterstitial(noxPid, eventListener);
        } else if (BiddingManager.getInstance().isBidReady(noxPid)) {  //dsp
            sourceName = "TelnonoDsp";
            lastShowType = 3;
            BiddingManager.getInstance().showInterstitial(noxPid, eventListener);
        } else if (SpecialOfflineAdManager.getInstance().isMarkedAvailable(noxPid)) {
            // 离线策略使用用SpecialOfflineAdManager
            lastShowType = 5;
            SpecialOfflineAdManager.getInstance().showInterstitialAd(noxPid, offlineEventListener);
        } else if (OfflineAdManager.getInstance().isMarkedReady(noxPid) && shownTimes < 5) {
            // 离线策略增加计数
            lastShowType = 4;
            // The counter is raised before the show is attempted, so an attempt counts even if the
            // show then fails. A placement at 4 moves to 5 and is then refused by both offline
            // checks here and in isAdReady.
            keyValueStore.putInt("mmkv_local_offlien_shown_times", offlineShownTimesKey, shownTimes + 1);
            OfflineAdManager.getInstance().showInterstitialAd(noxPid, offlineEventListener);
        } else if (RemoteConfigManager.getInstance().hasOfflineLocalPid(noxPid) && shownTimes < 5) {
            lastShowType = 6;
            keyValueStore.putInt("mmkv_local_offlien_shown_times", offlineShownTimesKey, shownTimes + 1);
            // Local offline shows are requested with the value from getOfflineLocalPidFloor rather
            // than the mapped id.
            LocalOfflineAdManager.getInstance().showAd(appContext, RemoteConfigManager.getInstance().getOfflineLocalPidFloor(noxPid), offlineEventListener);
        }

        // Only the fallback path logs its branch; 0 here means that no source was ready and
        // nothing was shown.
        AnalyticsTracker.getInstance().logShowBranch(noxPid, lastShowType);

        // The record gets the chosen source name. For the three offline branches, or when nothing
        // showed, it keeps the empty value read from the winner record.
        adRecord.setWinPlatform(sourceName);
        AnalyticsTracker.getInstance().logBiddingEvent(adRecord);
        EventLogReporter.getInstance().reportEvent(adRecord);

    }

    /**
     * True only once adManager exists and initState is 0; states 1003, 1004 and 1005 all report
     * false.
     */
    @Override
    public boolean isReady() {
        boolean isReady = false;
        if (adManager == null) {
            return isReady;
        }

        if (initState == 0) {
            isReady = true;
        }

        return isReady;
    }

    @Override
    public void pause(Context context) {
        if (adManager != null) {
            adManager.pause(context);
        }
    }

    /**
     * Registers the listener under the mapped id, so cancelWait with the same raw id reaches the
     * same entry.
     */
    @Override
    public void waitForAd(String pid, OnWaitListener listener) {

        String noxPid= RemoteConfigManager.getInstance().getCachedSourceId(pid);

        WaitListenerManager.getInstance().addWaitListener(noxPid, listener);
    }

    @Override
    public void cancelWait(String pid) {
        String noxPid= RemoteConfigManager.getInstance().getCachedSourceId(pid);
        WaitListenerManager.getInstance().removeWaitListener(noxPid);
    }

    /**
     * 初始化SDK的入口,必须在主线程调用
     */
    public void initSdk(final String appToken, final String appKey, final OnInitListener onInitListener) {
        // A repeat call after success reports success at once. A call during 1004 reports failure
        // with "init is running".
        if (initState == 0) {
            if (onInitListener != null) {
                onInitListener.onSuccessful();
            }
            return;
        }

        if (initState == 1004) {
            if (onInitListener != null) {
                onInitListener.onFailed(-1, "init is running");
            }
            return;
        }

        initState = 1004;
        Looper looper = Looper.myLooper();
        // The thread check runs after initState is set to 1004 and replaces it with 1005, so a
        // call from the wrong thread does not block a later call from the main thread.
        if (looper != Looper.getMainLooper()) {
            initState = 1005;
            if (onInitListener != null) {
                onInitListener.onFailed(-1, "init is running");
            }
            LogUtils.logStackTrace("You must call init on Main Thread!");
            return;
        }

        // Order matters: initConfig creates adManager, which clearConfigStorage needs. Every step runs
        // synchronously except the GAID lookup and the first-launch record, which are queued.
        initConfig(appContext, appToken, appKey);
        clearConfigStorage();
        initTrackers();
        recordFirstLaunch();
        initUserAgent();
        initDeviceId();
        initNetworkListener();
        // After local setup, starts SdkStarter and asks RemoteConfigManager and SDKConfigManager
        // for the RTA config and ad sources. The listener is used only by the early returns above,
        // so completion of this path is seen through isReady.
        SdkStarter.start(appContext);

        RemoteConfigManager.getInstance().loadRtaConfig();
        SDKConfigManager.getInstance().requestSources(appContext, null);
    }

    /**
     * Banner and native shows only register the listener with adManager under the raw placement
     * id, and they are dropped when initSdk has not run.
     */
    @Override
    public void showBanner(String pid, OnBannerShowListener listener) {
        if (adManager == null) {
            return;
        }

        adManager.registerBannerListener(pid, listener);
    }

    @Override
    public void hideBanner(String pid) {
        if (adManager == null) {
            return;
        }

        adManager.removeNativeListener(pid);
    }

    @Override
    public void showNative(String pid, OnNativeShowListener listener) {
        if (adManager == null) {
            return;
        }

        adManager.registerNativeListener(pid, listener);
    }

    @Override
    public void setLoadListener(String pid, AudioAdListener2 listener) {
        MediationManager.getInstance().showAudioAd(pid, listener);
    }

    /**
     * Unlike showInterstitial, rewarded video has no OfflineAdManager or local offline fallback.
     * SpecialOfflineAdManager is checked first, before any winner.
     */
    @Override
    public void showRewardedVideo(String pid, final OnRewardedVideoShowListener listener) {
        String noxPid= RemoteConfigManager.getInstance().getCachedSourceId(pid);

        // A marked SpecialOfflineAdManager ad gets the caller's listener directly, so this path logs no
        // click and no bidding event.
        if (SpecialOfflineAdManager.getInstance().isMarkedAvailable(noxPid)) {
            // 离线策略使用用SpecialOfflineAdManager
            SpecialOfflineAdManager.getInstance().showRewardedVideoAd(noxPid, listener);
        } else {

            // Forwards every callback unchanged; the only addition is click tracking through
            // AnalyticsTracker on onRewardedVideoClick.
            OnRewardedVideoShowListener eventListener = new OnRewardedVideoShowListener() {
                @Override
                public void onRewardedVideoStart() {

                    if (listener != null) {
                        listener.onRewardedVideoStart();
                    }
                }

                @Override
                public void onRewardedVideoFinish() {

                    if (listener != null) {
                        listener.onRewardedVideoFinish();
                    }
                }

                @Override
                public void onRewardedVideoClick() {
                    AnalyticsTracker.getInstance().logAdjustClick();
                    if (listener != null) {
                        listener.onRewardedVideoClick();
                    }
                }

                @Override
                public void onRewardedVideoPlaying() {

                    if (listener != null) {
                        listener.onRewardedVideoPlaying();
                    }
                }

                @Override
                public void onRewardedVideoError(int errorCode, String message) {

                    if (listener != null) {
                        listener.onRewardedVideoError(errorCode, message);
                    }
                }

                @Override
                public void onRewardedVideoClose() {

                    if (listener != null) {
                        listener.onRewardedVideoClose();
                    }
                }

                @Override
                public void onRewardedVideoRewarded(String type) {

                    if (listener != null) {
                        listener.onRewardedVideoRewarded(type);
                    }
                }
            };

            AdRecord adRecord = BiddingManager.getInstance().getWinner(noxPid);

            String sourceName = adRecord.getWinPlatform();

            // With a winner, only a TelnonoDsp winner is logged here. Once the daily limit is
            // reached, its ad is not shown and no callback is made. The method then returns.
            if (!TextUtils.isEmpty(sourceName)) {
                if ("TelnonoDsp".equals(sourceName)) {
                    AnalyticsTracker.getInstance().logBiddingEvent(adRecord);
                    EventLogReporter.getInstance().reportEvent(adRecord);
                    if (!BiddingManager.getInstance().isOverDailyLimit(appContext, noxPid)) {
                        BiddingManager.getInstance().showRewardedVideo(noxPid, eventListener);
                    }
                } else if ("Telnono".equals(sourceName)) {
                    MediationManager.getInstance().showRewardedVideo(noxPid, eventListener);
                } else {
                    AdLoader2.getInstance().showRewardedVideo(noxPid, eventListener);
                }
                return;

            } else if (AdLoader2.getInstance().hasSource(noxPid) && AdLoader2.getInstance().isSourceReady(noxPid)) {
                sourceName = RemoteConfigManager.getInstance().getAdSource(noxPid);
                AdLoader2.getInstance().showRewardedVideo(noxPid, eventListener);
            } else if (MediationManager.getInstance().isAdReady(noxPid)) {
                sourceName = "Telnono";
                MediationManager.getInstance().showRewardedVideo(noxPid, eventListener);
            } else if (BiddingManager.getInstance().isBidReady(noxPid)) {
                // At the daily limit nothing is shown and no callback fires, but the record is
                // still logged below with its empty source name.
                if (!BiddingManager.getInstance().isOverDailyLimit(appContext, noxPid)) {
                    BiddingManager.getInstance().showRewardedVideo(noxPid, eventListener);
                }
            }
            adRecord.setWinPlatform(sourceName);
            AnalyticsTracker.getInstance().logBiddingEvent(adRecord);
            EventLogReporter.getInstance().reportEvent(adRecord);
        }

    }

    /**
     * RevenueTracker holds one revenue listener for all placements, set through this call.
     */
    @Override
    public void setRevenueListener(OnAdRevenueListener listener) {
        RevenueTracker.getInstance().setRevenueListener(listener);
    }


}
