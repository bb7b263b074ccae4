/*
 * Stand-in for Pangle's PAGRewardedAd: loadAd answers at once with an ad for the slot (after PAGSdk.init);
 * show opens the stand-in's full-screen ad screen: shown when it opens, a click per tap, dismissed
 * when it is closed.
 */
package com.bytedance.sdk.openadsdk.api.reward;

import android.app.Activity;

import com.bytedance.sdk.openadsdk.api.internal.StandIn;

public class PAGRewardedAd {

    private final String slotId;

    private PAGRewardedAdInteractionListener listener;

    private boolean shown;

    private PAGRewardedAd(String slotId) {
        this.slotId = slotId;
    }

    public static void loadAd(String slotId, PAGRewardedRequest request, PAGRewardedAdLoadListener loadListener) {
        StandIn.post(() -> {
            String error = StandIn.loadError(slotId);
            if (error != null) {
                loadListener.onError(-1, error);
            } else {
                loadListener.onAdLoaded(new PAGRewardedAd(slotId));
            }
        });
    }

    public void setAdInteractionListener(PAGRewardedAdInteractionListener listener) {
        this.listener = listener;
    }

    /** An ad shows once; a second show does nothing. */
    public void show(Activity activity) {
        if (shown) {
            return;
        }
        final PAGRewardedAdInteractionListener l = listener;
        shown = StandIn.show(activity, "Rewarded ad of " + slotId, () -> {
            if (l != null) l.onAdClicked();
        }, () -> {
            // Every close grants the fixed reward of 1 "reward", however long the ad was watched,
            // and onUserEarnedRewardFail is never called; Pangle's SDK takes the amount and name
            // from the ad's setup.
            if (l != null) l.onUserEarnedReward(new PAGRewardItem(1, "reward"));
            if (l != null) l.onAdDismissed();
        });
        if (shown && l != null) l.onAdShowed();
    }
}
