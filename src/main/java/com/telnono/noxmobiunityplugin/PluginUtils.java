/*
 * Shared plumbing for the ad handlers: moving work onto the main looper, finding the Activity that
 * hosts views, and keeping a registry of waits per placement. fetch is the load path. On the main
 * thread it calls whenCached, which either runs the callback at once or adds a PluginWait through
 * addWait, and then it starts an SDK fetch. addWait keeps a single SDK waitForAd per placement and
 * passes its one callback on to every queued listener, whether the game's or the plugin's.
 * removeWaits removes one side of that list and releases the placement only once the list is
 * empty. The static waits map is the shared state, and every access to it happens under its own
 * lock.
 */
package com.telnono.noxmobiunityplugin;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.talvirio.sdk.AdCacheFetcher;
import com.talvirio.sdk.AdSdkFacade;
import com.talvirio.sdk.export.listener.OnAdCacheStartListener;
import com.talvirio.sdk.export.listener.OnWaitListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Helpers of the plugin: logging, the Activity for its views, the main thread, and the waits and
 * fetches of its loads.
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

    /**
     * Logs at error level under the caller's tag; the isDevDebug switch does not apply here.
     */
    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    /**
     * The Activity the handlers put their views on: the plugin Activity, else Unity's current one.
     */
    static Activity getActivity() {
        Activity activity = TelnonoSDKUnityPlugin.getInstance();
        // getInstance is checked first; the current Unity Activity is used only when it returns
        // null, so the result can still be null if both are null.
        return activity != null ? activity : TelnonoSDKUnityPlugin.getCurrentActivity();
    }

    /**
     * Runs the task on the main thread: at once when already there, else posted.
     */
    static void runOnMain(Runnable task) {
        // When the caller is already on the main thread the task runs synchronously, so it
        // finishes before runOnMain returns. Calls from other threads return at once, and the task
        // runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            new Handler(Looper.getMainLooper()).post(task);
        }
    }

    /**
     * Per placement, the waits that share its one waitForAd (the SDK keeps one wait listener per
     * placement): the game's listeners and the plugin's own (PluginWait).
     */
    private static final Map<String, List<OnWaitListener>> waits = new HashMap<>();

    /** A wait of the plugin's own loads. */
    private static class PluginWait implements OnWaitListener {
        /**
         * The callback of the load that created this wait. waitBack ignores the placement id it
         * receives.
         */
        private final Runnable onCached;

        PluginWait(Runnable onCached) {
            this.onCached = onCached;
        }

        @Override
        public void waitBack(String pid) {
            // waitForAd may call back on any thread, so this hop guarantees the load's callback
            // runs on the main thread.
            runOnMain(onCached);
        }
    }

    /**
     * Adds a wait for the placement; the placement's first wait registers the waitForAd that wakes
     * them all once its ad is cached.
     */
    static void addWait(final String placementId, OnWaitListener listener) {
        boolean first;
        // first is decided under the lock, so only one caller per placement creates the list and
        // registers waitForAd. Example: two loads of "a" before its ad is cached; the first
        // creates the list and registers, the second only appends, and one callback wakes both.
        synchronized (waits) {
            List<OnWaitListener> list = waits.get(placementId);
            first = list == null;
            if (first) {
                list = new ArrayList<>();
                waits.put(placementId, list);
            }
            list.add(listener);
        }
        if (first) {
            // The SDK is called outside the lock, so waits is never held across the SDK call.
            AdSdkFacade.getInstance().waitForAd(placementId, new OnWaitListener() {
                @Override
                public void waitBack(String pid) {
                    List<OnWaitListener> woken;
                    synchronized (waits) {
                        // The whole list is taken out under the lock before anyone is called. A
                        // wait added after this point starts a new list and its own waitForAd
                        // instead of joining a batch that is already firing.
                        woken = waits.remove(placementId);
                    }
                    // woken is null when removeWaits already emptied and removed the list for this
                    // placement.
                    if (woken != null) {
                        // The listeners are called outside the lock, in the order they were added,
                        // with the pid that the SDK reported.
                        for (OnWaitListener wait : woken) {
                            wait.waitBack(pid);
                        }
                    }
                }
            });
        }
    }

    /**
     * Drops the game's waits on the placement (game true) or the plugin's own (game false); the
     * placement's waitForAd is dropped (resumeAd) once no wait is left.
     */
    static void removeWaits(String placementId, boolean game) {
        synchronized (waits) {
            List<OnWaitListener> list = waits.get(placementId);
            if (list == null) {
                return;
            }
            for (Iterator<OnWaitListener> it = list.iterator(); it.hasNext(); ) {
                // With game true, the entries that are not PluginWait are removed, so only the
                // plugin's own waits remain. With game false, only the PluginWait entries are
                // removed.
                if (!(it.next() instanceof PluginWait) == game) {
                    it.remove();
                }
            }
            // Waits from the other side are still pending, so the placement's waitForAd has to
            // stay registered.
            if (!list.isEmpty()) {
                return;
            }
            waits.remove(placementId);
        }
        // This is reached only after the list emptied and was removed from the map; it is called
        // outside the lock.
        AdSdkFacade.getInstance().resumeAd(placementId);
    }

    /**
     * Runs onCached on the main thread once the placement has an ad in its cache: at once when it
     * has, else when waitForAd calls back. removeWaits(placementId, false) drops the wait.
     */
    static void whenCached(String placementId, final Runnable onCached) {
        // An ad that is already cached adds no wait, so there is nothing for removeWaits to drop
        // afterwards.
        if (AdSdkFacade.getInstance().isAdReady(placementId)) {
            runOnMain(onCached);
            return;
        }
        addWait(placementId, new PluginWait(onCached));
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
                // The wait is registered before the fetch starts, so the callback is already in
                // place before the ad can be cached.
                whenCached(placementId, onCached);
                OnAdCacheStartListener startListener = new OnAdCacheStartListener() {
                    @Override
                    public void startSuccess() {
                    }

                    @Override
                    public void startFailed(int errorCode, String errorMessage) {
                        // Only the plugin's waits are removed, so a game wait on the same
                        // placement keeps its waitForAd. This runs before onFailed, so a retry
                        // made from the failure callback starts with no stale wait.
                        removeWaits(placementId, false);
                        onFailed.onFailed(errorCode, errorMessage);
                    }
                };
                // rewarded picks the SDK fetch method; the wait and callback handling is the same
                // on both branches.
                if (rewarded) {
                    AdCacheFetcher.createInstance().fetchRewardedAd(placementId, startListener);
                } else {
                    AdCacheFetcher.createInstance().fetchInterstitialAd(placementId, startListener);
                }
            }
        });
    }
}
