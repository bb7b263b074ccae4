/*
 * Relays an interstitial's display events (click, close, error and impression) from the SDK's show
 * listener to the NoxInterstitialListener given at construction. Each method passes TAG and a
 * message to PluginUtils.e first. It then calls the same-named method on the wrapped listener only
 * when that listener is not null, so a null listener makes every event stop after the first call.
 */
package com.telnono.noxmobiunityplugin;

import com.talvirio.sdk.export.listener.OnInterstitialShowListener;

public class OnInterstitialShowListenerProxy implements OnInterstitialShowListener {
    private static final String TAG = "OnInterstitialShowListenerProxy";
    /**
     * Shared by all four callbacks and assigned only by the constructor in this class.
     */
    private NoxInterstitialListener mListener;

    public OnInterstitialShowListenerProxy(NoxInterstitialListener mListener) {
        this.mListener = mListener;
    }

    @Override
    public void onInterstitialClick() {
        PluginUtils.e(TAG, "onInterstitialClick !");
        if (mListener != null) {
            mListener.onInterstitialClick();
        }
    }

    @Override
    public void onInterstitialClose() {
        PluginUtils.e(TAG, "onInterstitialClose ! ");
        if (mListener != null) {
            mListener.onInterstitialClose();
        }
    }


    @Override
    public void onInterstitialError(int errorCode, String errorMessage) {
        PluginUtils.e(TAG, "onInterstitialError ! " + errorCode + "ErrorMessage" + errorMessage);
        if (mListener != null) {
            mListener.onInterstitialError(errorCode, errorMessage);
        }
    }

    @Override
    public void onInterstitialImpression() {
        PluginUtils.e(TAG, "onInterstitialImpression !");
        if (mListener != null) {
            mListener.onInterstitialImpression();
        }
    }
}
