/*
 * Stand-in for Pangle's PAGAppOpenAd: loadAd answers at once with an ad for the slot (after PAGSdk.init);
 * show opens the stand-in's full-screen ad screen: shown when it opens, a click per tap, dismissed
 * when it is closed.
 */
package com.bytedance.sdk.openadsdk.api.open;

import android.app.Activity;

import com.bytedance.sdk.openadsdk.api.internal.StandIn;

public class PAGAppOpenAd {

    private final String slotId;

    private PAGAppOpenAdInteractionListener listener;

    private boolean shown;

    private PAGAppOpenAd(String slotId) {
        this.slotId = slotId;
    }

    /**
     * The request is ignored, so a timeout set on it bounds no load here, unlike Pangle's SDK;
     * every failure reports the fixed code -1.
     */
    public static void loadAd(String slotId, PAGAppOpenRequest request, PAGAppOpenAdLoadListener loadListener) {
        StandIn.post(() -> {
            String error = StandIn.loadError(slotId);
            if (error != null) {
                loadListener.onError(-1, error);
            } else {
                loadListener.onAdLoaded(new PAGAppOpenAd(slotId));
            }
        });
    }

    public void setAdInteractionListener(PAGAppOpenAdInteractionListener listener) {
        this.listener = listener;
    }

    /** An ad shows once; a second show does nothing. */
    public void show(Activity activity) {
        if (shown) {
            return;
        }
        final PAGAppOpenAdInteractionListener l = listener;
        shown = StandIn.show(activity, "App open ad of " + slotId, () -> {
            if (l != null) l.onAdClicked();
        }, () -> {
            if (l != null) l.onAdDismissed();
        });
        if (shown && l != null) l.onAdShowed();
    }
}
