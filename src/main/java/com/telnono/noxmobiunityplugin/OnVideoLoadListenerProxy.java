/*
 * Sends a plain video ad's load outcome from the SDK's OnVideoLoadListener to a
 * NoxVideoAdListener, the same listener type that OnVideoShowListenerProxy uses for show events.
 * Each callback passes TAG and a message carrying the ad object, or the error code and text, to
 * PluginUtils.e. It then forwards when the listener is not null.
 */
package com.telnono.noxmobiunityplugin;

import com.talvirio.sdk.export.entity.AiadVideo;
import com.talvirio.sdk.export.listener.OnVideoLoadListener;

public class OnVideoLoadListenerProxy implements OnVideoLoadListener {
    private static final String TAG = "OnVideoLoadListenerProxy";
    private NoxVideoAdListener mListener;

    public OnVideoLoadListenerProxy(NoxVideoAdListener mListener) {
        this.mListener = mListener;
    }

    @Override
    public void onLoadSuccess(AiadVideo aiadVideo) {
        PluginUtils.e(TAG, "onLoadSuccess AiadVideo:" + aiadVideo);
        if (mListener != null) {
            mListener.onLoadSuccess(aiadVideo);
        }
    }

    @Override
    public void onLoadFailed(int errorCode, String errorMsg) {
        PluginUtils.e(TAG, "onLoadFailed errorCode:" + errorCode + "---errorMsg:" + errorMsg);
        if (mListener != null) {
            mListener.onLoadFailed(errorCode, errorMsg);
        }
    }
}
