/*
 * Receives the result of ResourceLoader's redirect following for openLink. A completed URL is
 * posted to the main thread as an OpenLinkCallbackTask that reads this object's context and
 * callback. Failures and timeouts go straight to the DeepLinkCallback on whatever thread
 * ResourceLoader calls from.
 */
package com.talvirio.sdk.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.talvirio.sdk.core.listener.DeepLinkCallback;
import com.talvirio.sdk.utils.ResourceLoader;

final class OpenLinkCallback implements ResourceLoader.ResourceCallback {

    final Context context;

    final DeepLinkCallback callback;


    OpenLinkCallback(Context context, final DeepLinkCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void onComplete(String url) {
        // With a null context the resolved URL is dropped and the callback is never told.
        if (context != null) {
            if (AppUtils.mainHandler == null) {
                AppUtils.mainHandler = new Handler(Looper.getMainLooper());
            }
            AppUtils.mainHandler.post(new OpenLinkCallbackTask(OpenLinkCallback.this, url));
        }
    }

    @Override
    public void onFailed(String url, int errorCode, String description) {
        if (callback != null) {
            callback.openFailed(errorCode, description);
        }
    }

    @Override
    public void onTimeout(String url) {
        if (callback != null) {
            callback.openFailed(-3, "timeout");
        }
    }
}
