package com.telnono.noxmobiunityplugin;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.talvirio.sdk.AdCacheFetcher;
import com.talvirio.sdk.AdSdkFacade;
import com.talvirio.sdk.export.listener.OnAdCacheStartListener;
import com.talvirio.sdk.export.listener.OnWaitListener;

/**
 * Logging helpers of the plugin.
 */
public class PluginUtils {
    private static final String DEV_TAG = "TelnonoSDKUnityPlugin";

    /**
     * The developer's debug switch: on when the log level of the plugin tag is set to DEBUG
     * (adb shell setprop log.tag.TelnonoSDKUnityPlugin DEBUG). Needs no Context, so it works
     * before the Activity is created.
     */
    public static boolean isDevDebug() {
        return Log.isLoggable(DEV_TAG, Log.DEBUG);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    /**
     * The Activity the handlers put their views on: the plugin Activity, else Unity's current one.
     */
    static Activity getActivity() {
        Activity activity = TelnonoSDKUnityPlugin.getInstance();
        return activity != null ? activity : TelnonoSDKUnityPlugin.getCurrentActivity();
    }

    /**
     * Runs the task on the main thread: at once when already there, else posted.
     */
    static void runOnMain(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            new Handler(Looper.getMainLooper()).post(task);
        }
    }

    /**
     * Runs onCached on the main thread once the placement has an ad in its cache: at once when it
     * has, else when waitForAd calls back. resumeAd(placementId) drops the wait.
     */
    static void whenCached(String placementId, final Runnable onCached) {
        if (AdSdkFacade.getInstance().isAdReady(placementId)) {
            runOnMain(onCached);
            return;
        }
        AdSdkFacade.getInstance().waitForAd(placementId, new OnWaitListener() {
            @Override
            public void waitBack(String pid) {
                runOnMain(onCached);
            }
        });
    }

    /** Hears a fetch that can't start or fails. */
    interface LoadFailure {
        void onFailed(int errorCode, String errorMessage);
    }

    /**
     * Fetches the placement's ad on the main thread (a rewarded video when rewarded, else an
     * interstitial): onCached runs once the ad is cached, onFailed when the fetch can't start or
     * fails, and then the wait is dropped.
     */
    static void fetch(final String placementId, final boolean rewarded, final Runnable onCached, final LoadFailure onFailed) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                whenCached(placementId, onCached);
                OnAdCacheStartListener startListener = new OnAdCacheStartListener() {
                    @Override
                    public void startSuccess() {
                    }

                    @Override
                    public void startFailed(int errorCode, String errorMessage) {
                        AdSdkFacade.getInstance().resumeAd(placementId);
                        onFailed.onFailed(errorCode, errorMessage);
                    }
                };
                if (rewarded) {
                    AdCacheFetcher.createInstance().fetchRewardedAd(placementId, startListener);
                } else {
                    AdCacheFetcher.createInstance().fetchInterstitialAd(placementId, startListener);
                }
            }
        });
    }
}
