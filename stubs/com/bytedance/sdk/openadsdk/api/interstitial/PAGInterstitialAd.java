/*
 * Stand-in for Pangle's PAGInterstitialAd: loadAd answers at once with an ad for the slot (after PAGSdk.init);
 * show opens the stand-in's full-screen ad screen: shown when it opens, a click per tap, dismissed
 * when it is closed.
 */
package com.bytedance.sdk.openadsdk.api.interstitial;

import android.app.Activity;

import com.bytedance.sdk.openadsdk.api.internal.StandIn;

public class PAGInterstitialAd {

    private final String slotId;

    private PAGInterstitialAdInteractionListener listener;

    private boolean shown;

    private PAGInterstitialAd(String slotId) {
        this.slotId = slotId;
    }

    /**
     * The request is ignored, and once init has succeeded, every load with a named slot succeeds.
     */
    public static void loadAd(String slotId, PAGInterstitialRequest request, PAGInterstitialAdLoadListener loadListener) {
        StandIn.post(() -> {
            String error = StandIn.loadError(slotId);
            if (error != null) {
                loadListener.onError(-1, error);
            } else {
                loadListener.onAdLoaded(new PAGInterstitialAd(slotId));
            }
        });
    }

    public void setAdInteractionListener(PAGInterstitialAdInteractionListener listener) {
        this.listener = listener;
    }

    /** An ad shows once; a second show does nothing. */
    public void show(Activity activity) {
        if (shown) {
            return;
        }
        final PAGInterstitialAdInteractionListener l = listener;
        shown = StandIn.show(activity, "Interstitial ad of " + slotId, () -> {
            if (l != null) l.onAdClicked();
        }, () -> {
            if (l != null) l.onAdDismissed();
        });
        if (shown && l != null) l.onAdShowed();
    }
}
