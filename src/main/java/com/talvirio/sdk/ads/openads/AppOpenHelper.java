/*
 * Decides whether to show an app-open ad each time the host app comes to the foreground, then
 * shows it. registerLifecycle counts started activities and calls the observer on the first start.
 * The observer asks canShowAppOpen, which runs the on/off checks in shouldShow, bumps the show
 * count, applies the interval-or-times rule and asks the SDK whether the ad is ready. If it is,
 * showAppOpenAd announces the show and opens AppOpenAdsBridgeActivity. showLoadedAd restarts the
 * rule state and hands the ad to the chosen source, and that source's events go to the
 * per-placement and global listeners. Every check and show uses the placementId field, so
 * setPlacementId must run first.
 */
package com.talvirio.sdk.ads.openads;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.talvirio.sdk.NoxSdkImpl;
import com.talvirio.sdk.SdkPlaceholder;
import com.talvirio.sdk.ads.openads.callback.OpenAdEventCallback;
import com.talvirio.sdk.analytics.AnalyticsTracker;
import com.talvirio.sdk.context.registry.ContextRegistry;
import com.talvirio.sdk.cache.MediationManager;
import com.talvirio.sdk.cache2.AdLoader2;
import com.talvirio.sdk.cache2.RemoteConfigManager;
import com.talvirio.sdk.config.manager.AdConfigManager;
import com.talvirio.sdk.crazycache.entity.ConfigRequestTempEntity;
import com.talvirio.sdk.core.MainContext;
import com.talvirio.sdk.bidding.BiddingManager;
import com.talvirio.sdk.export.listener.AppOpenAdCallback;
import com.talvirio.sdk.export.listener.AppOpenAdShowEnable;
import com.talvirio.sdk.log.SdkLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppOpenHelper {

    public AppOpenHelper() {
    }

    /**
     * Created by the first getInstance call; later calls return the same object.
     */
    public static AppOpenHelper instance;

    private boolean pendingLoad = false;
    /**
     * Per-placement listeners; put replaces any earlier listener for the same id.
     */
    private Map<String, AppOpenAdCallback> callbacks = new HashMap<>();
    /**
     * Gets every event after the per-placement listener, whichever placement fired it.
     */
    private AppOpenAdCallback globalCallback = null;
    private AppOpenAdShowEnable showEnable;
    private boolean enabled = true;
    private String placementId;

    /**
     * While this is non-null, the observers skip the app-open path entirely.
     */
    private SdkPlaceholder currentFullScreenAd;
    /**
     * Holds the activity class name that the forbidden check reports in its analytics detail.
     */
    private String forbiddenActivity = null;

    /**
     * lastShowTime and showCount are reset by showLoadedAd, not by showAppOpenAd. showCount only
     * grows once showLoadedAd has set countingEnabled.
     */
    private long lastShowTime = 0L;
    private int showCount = 0;
    private boolean countingEnabled = false;


    public static AppOpenHelper getInstance() {
        if (instance == null) {
            instance = new AppOpenHelper();
        }
        return instance;
    }

    /**
     * The rule check comes first, so a blocked show logs a problem and never records an
     * opportunity. Otherwise the SDK's readiness answer is logged as an opportunity, with its
     * result, and returned.
     */
    private boolean isAdAvailable() {
        if (!shouldShowByRule(placementId)) {
            SdkLog.logWarn("AppOpenHelper", "isAppOpenAdsAvailable shouldShow:false");
            AnalyticsTracker.getInstance().logInterProblem(placementId, "can not show");
            return false;
        }
        boolean ready = NoxSdkImpl.getInstance(((MainContext) ContextRegistry.getMainContext()).getContext()).isAdReady(placementId);
        AnalyticsTracker.getInstance().logInterOpportunity(placementId, ready);
        return ready;
    }


    public SdkPlaceholder getCurrentFullScreenAd() {
        return currentFullScreenAd;
    }

    /**
     * The host's app-open placement; shows are checked and made for it. A placement that remote
     * config gives a network loads its first ad here; the stored request lets a readiness miss
     * reload it.
     */
    public void setPlacementId(String placementId) {
        this.placementId = placementId;
        // Both must hold: the remote config for the placement loads, and AdLoader2 has a source
        // for it. Otherwise only the field changes.
        if (RemoteConfigManager.getInstance().loadRcConfig(placementId) && AdLoader2.getInstance().hasSource(placementId)) {
            ConfigRequestTempEntity request = new ConfigRequestTempEntity();
            request.setPlacementId(placementId);
            request.setAdType(7);
            // The request is cached before loadAppOpenConfig runs, so it is already stored when
            // the load starts.
            AdConfigManager.getInstance().cacheRequest(placementId, request);
            AdLoader2.getInstance().loadAppOpenConfig(placementId, null);
        }
    }

    public void setAppOpenAdCallback(String placementId, AppOpenAdCallback callback) {
        callbacks.put(placementId, callback);
    }

    public void setGlobalCallback(AppOpenAdCallback globalCallback) {
        this.globalCallback = globalCallback;
    }

    public void setShowEnable(AppOpenAdShowEnable showEnable) {
        this.showEnable = showEnable;
    }

    /**
     * Starts watching the app's activities: when the first one starts (the app comes to the
     * foreground) the single-process observer decides on an app-open ad.
     */
    public void registerLifecycle(Application application) {
        // Each call makes a new observer and registers new callbacks, so two calls give two
        // triggers per foreground.
        final TelnoNoLifeCycleObserver observer = new TelnoNoLifeCycleObserver(this);
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            // Counts activities that have started and not yet stopped, across the whole app.
            private int startedActivities = 0;

            @Override
            public void onActivityStarted(Activity activity) {
                // Post-increment compares the old value, so only the step from 0 to 1 triggers.
                // Example: A starts (0 to 1, fires), B starts (1 to 2), A stops (2 to 1). No
                // foreground event is seen.
                if (startedActivities++ == 0) {
                    observer.onStart();
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // The guard keeps an activity that started before registration from pushing the
                // count below 0 when it stops.
                if (startedActivities > 0) {
                    startedActivities--;
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    /**
     * Checks run in a fixed order and stop at the first failure: the remote-config switch, the
     * host veto, a full-screen ad on screen, then a forbidden activity. The opportunity-maybe
     * event is logged only after the remote switch passes, so a placement switched off remotely
     * logs only the warning.
     */
    private boolean shouldShow() {

         if (!RemoteConfigManager.getInstance().isAppOpenEnable(placementId)) {
             SdkLog.logWarn("AppOpenHelper", "shouldShow enable:false");
             return false;
         }
         AnalyticsTracker.getInstance().logInterOpportunityMaybe(placementId);
         if (!isShowEnabled()) {
             SdkLog.logWarn("AppOpenHelper", "showEnable enable:false");
             AnalyticsTracker.getInstance().logInterProblem(placementId, "can not show,maybe vip");
             return false;
         }

         //全屏Ad正在显示
         if (FullScreenAdState.getInstance().isFullScreenShowing()) {
             SdkLog.logWarn("AppOpenHelper", "isAppOpenAdsAvailable isFullScreenAdShowing:true");
             getTopActivityClassName();
             if (currentFullScreenAd != null) {
                 throw null;
             }
             AnalyticsTracker.getInstance().logInterProblem(placementId, "fullscreen showing");
             return false;
         }

         //禁止页面
         forbiddenActivity = null;
         if (isActivityForbidden()) {
             SdkLog.logWarn("AppOpenHelper", "isAppOpenAdsAvailable isForbiddenShow:true");
             AnalyticsTracker.getInstance().logInterProblemDetail(placementId, "forbidden show", forbiddenActivity);
             return false;
         }

         return true;
    }


    private boolean isActivityForbidden() {
        //禁止显示activity
         if (currentFullScreenAd != null) {
             forbiddenActivity = getTopActivityClassName();
             throw null;
         }
         return false;
     }

     private void resetShowCount() {
         showCount = 0;
     }

     /**
      * Asks ActivityManager for at most one running task and returns the class name of its top
      * activity. Any Exception or Error is printed and turns into null, for example an empty task
      * list, a null service or a null top activity. Callers must accept null.
      */
     public String getTopActivityClassName() {
         try {
             ActivityManager manager = (ActivityManager) ((MainContext) ContextRegistry.getMainContext()).getContext().getSystemService(Context.ACTIVITY_SERVICE);
             List<ActivityManager.RunningTaskInfo> runningTasks = null;
             runningTasks = manager.getRunningTasks(1);
             ActivityManager.RunningTaskInfo runningTaskInfo = runningTasks.get(0);
             ComponentName cn = runningTaskInfo.topActivity;
             return cn.getClassName();
         } catch (Exception | Error e) {
             e.printStackTrace();
             return null;
         }
     }

     /**
      * The count is bumped after shouldShow passes but before shouldShowByRule reads it. So after
      * a showLoadedAd the first check sees showCount 1, not 0. Before any showLoadedAd the count
      * stays 0 and the rule always passes.
      */
     public boolean canShowAppOpen() {
         if (shouldShow()) {
             incrementShowCount();
             return isAdAvailable();
         } else {
             return false;
         }
     }

     public boolean isShowEnabled() {
         if (!enabled) {
             return false;
         }
         // A null showEnable counts as allowed; only a host object whose canShow is false vetoes
         // the show.
         if (showEnable != null && !showEnable.canShow()) {
             return false;
         }
         return true;
     }


     public void incrementShowCount() {
         if (countingEnabled) {
             this.showCount++;
         }
     }

     /**
      * A non-zero remote interval, in seconds, decides alone. The times limit is read only when
      * the interval is 0. Both are skipped while showCount is 0.
      */
     public boolean shouldShowByRule(String placementId) {
         if (showCount == 0) {
             SdkLog.logWarn("AppOpenHelper", "shouldShow show time is 0");
             return true;
         } else {
             int interval = RemoteConfigManager.getInstance().getAppOpenInterval(placementId);
             if (interval != 0) {
                 // Example: lastShowTime 1,000,000 ms and interval 30 give 1,030,000. A check at
                 // exactly 1,030,000 fails because the comparison is strict, and one at 1,030,001
                 // passes.
                 long intervalTime = lastShowTime + interval * 1000;
                 SdkLog.logWarn("AppOpenHelper", "shouldShow interval time:" + intervalTime +
                         ",current time:" + System.currentTimeMillis());
                 if (System.currentTimeMillis() > intervalTime) {
                     return true;
                 } else {
                     return false;
                 }
             } else {
                 //RC=0 total times = 0 or times > 0
                 int totalTime = RemoteConfigManager.getInstance().getAppOpenTimes(placementId);
                 // A times limit of 0 lets every check pass. Otherwise checks are blocked until
                 // showCount - 1 reaches the limit. Example: with limit 3 after a showLoadedAd,
                 // the checks that pass shouldShow see showCount 1, 2, 3 (0, 1, 2 < 3, blocked),
                 // and the fourth, at 4, passes.
                 if (totalTime == 0) {
                     SdkLog.logWarn("AppOpenHelper", "shouldShow rc show time is 0");
                     return true;
                 } else {
                     //RC>0
                     if (showCount - 1 < totalTime) {
                         //次数未达到最大
                         return false;
                     } else {
                         SdkLog.logWarn("AppOpenHelper", "shouldShow show time is over,show");
                         return true;
                     }
                 }
             }
         }
     }

     public void showAppOpenAd() {
         // Listeners hear onAdWillShow before the bridge activity is started.
         notifyAdWillShow(placementId);

         MainContext context = (MainContext) ContextRegistry.getMainContext();
         Intent mIntent = new Intent(context.getContext(), AppOpenAdsBridgeActivity.class);
         // Android requires NEW_TASK to start an activity from a context that is not an Activity,
         // such as the registry's context.
         mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
         context.getContext().startActivity(mIntent);
     }


     public void showLoadedAd() {
         // It restarts the interval clock and count from now, so the rules measure from this
         // call.
         lastShowTime = System.currentTimeMillis();
         countingEnabled = true;
         resetShowCount();
         // Each event reads the placementId field when it fires, not when this callback is built,
         // so a later setPlacementId changes where events go. onAdClicked is passed on as
         // onAdClick.
         OpenAdEventCallback callback = new OpenAdEventCallback() {
             @Override
             public void onAdShowError(int errorCode, String errorMessage) {
                 notifyAdShowError(placementId, errorCode, errorMessage);
             }

             @Override
             public void onAdClicked() {
                 notifyAdClick(placementId);
             }

             @Override
             public void onAdImpression() {
                 notifyAdImpression(placementId);
             }

             @Override
             public void onAdClosed() {
                 notifyAdClosed(placementId);
             }
         };
         // A non-empty winning bid source picks the path, and "TelnonoDsp" does nothing here. With
         // no source, a cached ad wins over mediation.
         String winningSource = BiddingManager.getInstance().getWinner(placementId).getWinPlatform();
         if (!TextUtils.isEmpty(winningSource)) {
             if ("TelnonoDsp".equals(winningSource)) {
                 //TelnonoDsp 无需处理
             } else if ("Telnono".equals(winningSource)) {
                 // Only the exact name Telnono goes to mediation; any other non-empty source shows
                 // the AdLoader2 cached ad.
                 MediationManager.getInstance().showAppOpenAd(placementId, callback);
             } else {
                 AdLoader2.getInstance().showCachedAppOpenAd(placementId, callback);
             }
         } else {
             if (AdLoader2.getInstance().hasCachedAd(placementId)) {
                 AdLoader2.getInstance().showCachedAppOpenAd(placementId, callback);
             } else if (MediationManager.getInstance().isAdReady(placementId)) {
                 MediationManager.getInstance().showAppOpenAd(placementId, callback);
             } else {
                 BiddingManager.getInstance().isBidReady(placementId);
                 // Neither store has an ad, so the failure goes out through the same relay as
                 // error -1, to both the per-placement and global listeners.
                 callback.onAdShowError(-1, "ad not ready");
             }
         }
     }

     //callbacks
     private void notifyAdImpression(String placementId) {
         // The impression is logged to analytics before any listener runs; the other notify
         // methods log nothing.
         AnalyticsTracker.getInstance().logAppOpenShow(placementId);
         // A placement with no listener, or one mapped to null, is skipped; the global listener
         // still fires.
         if (callbacks.containsKey(placementId)) {
             AppOpenAdCallback callback = callbacks.get(placementId);
             if (callback != null) {
                 callback.onAdImpression();
             }
         }
         if (globalCallback != null) {
             globalCallback.onAdImpression();
         }
     }

     private void notifyAdWillShow(String placementId) {
         if (callbacks.containsKey(placementId)) {
             AppOpenAdCallback callback = callbacks.get(placementId);
             if (callback != null) {
                 callback.onAdWillShow();
             }
         }
         if (globalCallback != null) {
             globalCallback.onAdWillShow();
         }
     }

     private void notifyAdShowError(String placementId, int errorCode, String errorMessage) {
         if (callbacks.containsKey(placementId)) {
             AppOpenAdCallback callback = callbacks.get(placementId);
             if (callback != null) {
                 callback.onAdShowError(errorCode, errorMessage);
             }
         }
         if (globalCallback != null) {
             globalCallback.onAdShowError(errorCode, errorMessage);
         }
     }

     private void notifyAdClosed(String placementId) {
         if (callbacks.containsKey(placementId)) {
             AppOpenAdCallback callback = callbacks.get(placementId);
             if (callback != null) {
                 callback.onAdClosed();
             }
         }
         if (globalCallback != null) {
             globalCallback.onAdClosed();
         }
     }

     private void notifyAdClick(String placementId) {
         if (callbacks.containsKey(placementId)) {
             AppOpenAdCallback callback = callbacks.get(placementId);
             if (callback != null) {
                 callback.onAdClick();
             }
         }
         if (globalCallback != null) {
             globalCallback.onAdClick();
         }
     }
}
