/*
 * Lazy singleton that stores the application context used for WebView creation.
 */
package com.talvirio.sdk.ads.web.view;

import android.content.Context;

/**
 * Holds the application context that the SDK's WebViews are created from; MainContext sets it at
 * init.
 */
public class WebViewManager {
    private static volatile WebViewManager instance;
    private Context appContext;

    public static WebViewManager getInstance() {
        // Double-checked locking; the volatile field makes the instance one thread creates fully
        // visible to other threads.
        if (instance == null) {
            synchronized (WebViewManager.class) {
                if (instance == null) {
                    instance = new WebViewManager();
                }
            }
        }
        return instance;
    }

    public void init(Context context) {
        if (context != null) {
            // Stores the application context, not the one passed in, so a passed Activity is not
            // kept alive. A null argument leaves the previous value.
            appContext = context.getApplicationContext();
        }
    }
}
