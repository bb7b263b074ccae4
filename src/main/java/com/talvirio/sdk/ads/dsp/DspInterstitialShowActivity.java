/*
 * Maps the four base-screen events one-to-one onto OnInterstitialShowListener calls. The listener
 * is looked up afresh for each event, so one that is absent at that moment simply gets nothing.
 */
package com.talvirio.sdk.ads.dsp;

import com.talvirio.sdk.bidding.BiddingManager;
import com.talvirio.sdk.export.listener.OnInterstitialShowListener;

/**
 * DSP HTML interstitial; closeable at once. Events go to BiddingManager's interstitial listener of
 * the placement.
 */
public class DspInterstitialShowActivity extends DspShowActivity {

    /**
     * Asked on every event rather than cached, so the current registration is used.
     */
    private OnInterstitialShowListener listener() {
        return BiddingManager.getInstance().getInterstitialListener(placementId);
    }

    @Override
    protected void onImpression() {
        OnInterstitialShowListener listener = listener();
        if (listener != null) {
            listener.onInterstitialImpression();
        }
    }

    @Override
    protected void onClick() {
        OnInterstitialShowListener listener = listener();
        if (listener != null) {
            listener.onInterstitialClick();
        }
    }

    @Override
    protected void onError(int code, String message) {
        OnInterstitialShowListener listener = listener();
        if (listener != null) {
            listener.onInterstitialError(code, message);
        }
    }

    @Override
    protected void onClose() {
        OnInterstitialShowListener listener = listener();
        if (listener != null) {
            listener.onInterstitialClose();
        }
    }

    @Override
    protected boolean isCloseable() {
        // Always true, so the close button and back close the screen from the moment it is
        // created.
        return true;
    }
}
