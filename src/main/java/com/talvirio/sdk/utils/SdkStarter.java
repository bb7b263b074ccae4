/*
 * Registers the app-open watcher on the Application once per process; the synchronized method and
 * static flag block repeat registrations.
 */
package com.talvirio.sdk.utils;

import android.app.Application;
import android.content.Context;

import com.talvirio.sdk.ads.openads.AppOpenHelper;

/**
 * Starts what runs for the whole process once init is done: the app-open watcher, which decides
 * on an app-open ad each time the app comes back to the foreground. Later calls do nothing.
 */
public class SdkStarter {
    private static boolean started = false;

    public static synchronized void start(Context context) {
        if (started || context == null) {
            return;
        }
        Context appContext = context.getApplicationContext();
        if (appContext instanceof Application) {
            AppOpenHelper.getInstance().registerLifecycle((Application) appContext);
            // started is set only after registering, so a context without an Application behind it
            // leaves later calls free to try again.
            started = true;
        }
    }
}
