/*
 * Stand-in for Google Mobile Ads (com.google.android.gms.ads): what its app-open, interstitial,
 * rewarded and rewarded interstitial ads share. Not part of the SDK's API.
 */
package com.google.android.gms.ads.internal;

import android.app.Activity;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnPaidEventListener;

public abstract class FullScreenAd {

    private final String adUnitId;

    private FullScreenContentCallback fullScreenContentCallback;

    private boolean shown;

    /** Kept for the network's paid events; the stand-in has no revenue, so it never calls it. */
    protected OnPaidEventListener onPaidEventListener;

    protected FullScreenAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.fullScreenContentCallback = callback;
    }

    /**
     * An ad shows once: it reports shown and impression when its screen opens, a click per tap on
     * the ad, and dismissed when the screen closes (onClosing runs just before that).
     */
    protected void showAd(Activity activity, String kind, final Runnable onClosing) {
        final FullScreenContentCallback callback = fullScreenContentCallback;
        if (shown) {
            if (callback != null) callback.onAdFailedToShowFullScreenContent(new AdError(1, "The ad has already been shown."));
            return;
        }
        Runnable onClick = () -> {
            if (callback != null) callback.onAdClicked();
        };
        Runnable onClose = () -> {
            if (onClosing != null) onClosing.run();
            if (callback != null) callback.onAdDismissedFullScreenContent();
        };
        if (StandInScreen.show(activity, kind + " ad of " + adUnitId, onClick, onClose) == null) {
            if (callback != null) callback.onAdFailedToShowFullScreenContent(new AdError(0, "The app is not in the foreground."));
            return;
        }
        shown = true;
        if (callback != null) {
            callback.onAdShowedFullScreenContent();
            callback.onAdImpression();
        }
    }

    /** The request check every load makes: an ad needs an ad unit id. */
    public static boolean isValidUnit(String adUnitId) {
        // Only a blank id fails here; the SDK's load can also fail for an id of the wrong format
        // or ad type.
        return adUnitId != null && !adUnitId.trim().isEmpty();
    }
}
