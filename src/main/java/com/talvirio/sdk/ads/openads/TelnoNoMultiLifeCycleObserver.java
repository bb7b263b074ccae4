package com.talvirio.sdk.ads.openads;

import android.content.Context;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.telnono.utils.lifecycle.ProcessTracker;

/**
 * Description:多进程的生命周期监听
 */

public class TelnoNoMultiLifeCycleObserver implements LifecycleObserver {
    private Context context;
    private AppOpenHelper appOpenHelper;

    public TelnoNoMultiLifeCycleObserver(Context context, AppOpenHelper appOpenHelper) {
        this.context = context;
        this.appOpenHelper = appOpenHelper;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        Log.e("TelnoNoLifeCycle", "on start");
        // The marker is created before hasOtherForegroundProcess is asked, so this process is already
        // registered when the check runs.
        ProcessTracker.markForeground(context);
        // The app-open path runs only when hasOtherForegroundProcess returns false.
        if (!ProcessTracker.hasOtherForegroundProcess(context)) {
            if (appOpenHelper.getCurrentFullScreenAd() != null) {
                return;
            }
            Log.e("TelnoNoLifeCycle", "app open enable");
            if (appOpenHelper.canShowAppOpen()) {
                Log.e("TelnoNoLifeCycle", "app open available");
                appOpenHelper.showAppOpenAd();
            }
        }
    }

    /**
     * Paired with markForeground in onStart, so this process's marker exists only between start and
     * stop.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onStop() {
        ProcessTracker.clearForeground(context);
    }
}
