/*
 * Passes an interstitial's load result from the SDK's listener on to the NoxInterstitialListener
 * given at construction. Each callback first hands TAG and a message to PluginUtils.e, then
 * forwards the same arguments unchanged when the wrapped listener is not null. With a null
 * listener, nothing goes further than that first call.
 */
package com.telnono.noxmobiunityplugin;

import com.talvirio.sdk.export.entity.AiadInterstitial;
import com.talvirio.sdk.export.listener.OnInterstitialLoadListener;

public class OnInterstitialLoadListenerProxy implements OnInterstitialLoadListener {
    private static final String TAG = "OnInterstitialLoadListenerProxy";
    private NoxInterstitialListener mListener;

    public OnInterstitialLoadListenerProxy(NoxInterstitialListener mListener) {
        this.mListener = mListener;
    }

    @Override
    public void onInterstitialLoadSuccess(AiadInterstitial aiadInterstitial) {
        // String concatenation turns a null ad object into the text "null" rather than throwing.
        PluginUtils.e(TAG, "onInterstitialLoadSuccess AiadInterstitial:" + aiadInterstitial);
        if (mListener != null) {
            mListener.onInterstitialLoadSuccess(aiadInterstitial);
        }
    }

    @Override
    public void onInterstitialLoadFailed(int errorCode, String errorMsg) {
        PluginUtils.e(TAG, "onInterstitialLoadFailed errorCode:" + errorCode + "---errorMsg:" + errorMsg);
        if (mListener != null) {
            mListener.onInterstitialLoadFailed(errorCode, errorMsg);
        }
    }
}
