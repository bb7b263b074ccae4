/*
 * Carries a rewarded video's load outcome from the SDK's OnVideoLoadListener to a
 * NoxRewardVideoAdListener. It implements the same load interface as OnVideoLoadListenerProxy but
 * targets the rewarded listener type. Each callback passes TAG and a message to PluginUtils.e,
 * then forwards when the listener is not null.
 */
package com.telnono.noxmobiunityplugin;

import com.talvirio.sdk.export.entity.AiadVideo;
import com.talvirio.sdk.export.listener.OnVideoLoadListener;

public class OnRewardVideoLoadListenerProxy implements OnVideoLoadListener {
    private static final String TAG = "RewardLoadListenerProxy";
    private NoxRewardVideoAdListener mListener;

    public OnRewardVideoLoadListenerProxy(NoxRewardVideoAdListener mListener) {
        this.mListener = mListener;
    }

    @Override
    public void onLoadSuccess(AiadVideo aiadVideo) {
        PluginUtils.e(TAG, "onLoadSuccess");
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
