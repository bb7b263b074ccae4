/*
 * Runs the app-open decision when the app comes to the foreground, either on a Lifecycle ON_START
 * event or when AppOpenHelper.registerLifecycle calls onStart directly.
 */
package com.talvirio.sdk.ads.openads;

import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

/**
 * Description:单进程的生命周期监听
 */

public class TelnoNoLifeCycleObserver implements LifecycleObserver {

    private AppOpenHelper appOpenHelper;

    public TelnoNoLifeCycleObserver(AppOpenHelper appOpenHelper) {
        this.appOpenHelper = appOpenHelper;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        Log.e("TelnoNoLifeCycle", "on start");
        // A held full-screen ad skips both the checks and the show.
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
