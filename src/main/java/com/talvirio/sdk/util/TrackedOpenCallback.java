/*
 * Tracked counterpart of OpenLinkCallback for openTrackedLink's redirect pass. On completion it
 * posts a TrackedOpenCallbackTask to the main thread through the shared AppUtils handler, creating
 * that handler on first use. On failure or timeout it notifies the DeepLinkCallback and then logs
 * status 0 to AnalyticsTracker.
 */
package com.talvirio.sdk.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.talvirio.sdk.analytics.AnalyticsTracker;
import com.talvirio.sdk.core.listener.DeepLinkCallback;
import com.talvirio.sdk.utils.ResourceLoader;

final class TrackedOpenCallback implements ResourceLoader.ResourceCallback {

    final Context context;

    final DeepLinkCallback callback;

    final boolean linkTest;

    final String placementId;

    /**
     * Receives the adUnitId argument of openTrackedLink.
     */
    final String adId;

    /**
     * The tracker URL before redirects; failure logs use it rather than the URL that
     * ResourceLoader passes back.
     */
    final String url;

    TrackedOpenCallback(Context context, boolean linkTest, String placementId, String adId, final DeepLinkCallback callback, String url) {
        this.context = context;
        this.linkTest = linkTest;
        this.placementId = placementId;
        this.adId = adId;
        this.callback = callback;
        this.url = url;
    }

    @Override
    public void onComplete(String url) {
        // With a null context the resolved URL is dropped, and neither the callback nor the
        // tracker hears of it.
        if (context != null) {
            if (AppUtils.mainHandler == null) {
                AppUtils.mainHandler = new Handler(Looper.getMainLooper());
            }
            AppUtils.mainHandler.post(new TrackedOpenCallbackTask(TrackedOpenCallback.this, url));
        }
    }

    @Override
    public void onFailed(String url, int errorCode, String description) {
        if (callback != null) {
            callback.openFailed(errorCode, description);
        }

        // Code and description are joined without a separator, so 404 and "not found" are logged
        // as 404not found.
        AnalyticsTracker.getInstance().logUrlOpenStatus(linkTest, placementId, adId, 0, this.url, "http", errorCode + description);
    }

    @Override
    public void onTimeout(String url) {
        if (callback != null) {
            callback.openFailed(-3, "timeout");
        }

        AnalyticsTracker.getInstance().logUrlOpenStatus(linkTest, placementId, adId, 0, this.url, "http", "timeout");
    }
}
