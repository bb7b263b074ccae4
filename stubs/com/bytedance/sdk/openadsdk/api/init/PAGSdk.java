/*
 * Stand-in for Pangle's PAGSdk: init succeeds (posted to the main thread) when the config names an
 * app id, and fails otherwise; loads need a successful init.
 */
package com.bytedance.sdk.openadsdk.api.init;

import android.content.Context;
import android.util.Log;

import com.bytedance.sdk.openadsdk.api.internal.StandIn;

public class PAGSdk {

    public static void init(Context context, PAGConfig config, PAGInitCallback callback) {
        StandIn.post(() -> {
            // Any nonempty app id succeeds; no server checks it.
            if (context == null || config == null || config.appId == null || config.appId.trim().isEmpty()) {
                if (callback != null) callback.fail(4000, "app id is empty");
                return;
            }
            StandIn.appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            if (config.debugLog) Log.d("PAGSdk", "init app " + config.appId);
            if (callback != null) callback.success();
        });
    }

    public static String getSDKVersion() {
        return "4.9.0.8";
    }

    public interface PAGInitCallback {
        void success();

        void fail(int code, String message);
    }
}
