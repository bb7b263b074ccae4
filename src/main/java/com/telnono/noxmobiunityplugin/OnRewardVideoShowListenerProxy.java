/*
 * Relays every playback event of a rewarded video, from start through playing, click, finish,
 * error and close to the reward itself, from the SDK to a NoxRewardVideoAdListener. It pairs with
 * OnRewardVideoLoadListenerProxy, which uses the same listener type for the load phase, so one
 * game-side object sees both load and show events. Every method passes TAG and the callback's name
 * to PluginUtils.e, then forwards its arguments unchanged only when the listener is not null.
 */
package com.telnono.noxmobiunityplugin;

import com.talvirio.sdk.export.listener.OnRewardedVideoShowListener;

/**
 * 激励视频播放监听的代理方式
 */
public class OnRewardVideoShowListenerProxy implements OnRewardedVideoShowListener {
    private static final String TAG = "RewardShowListenerProxy";
    private NoxRewardVideoAdListener mListener;

    public OnRewardVideoShowListenerProxy(NoxRewardVideoAdListener mListener) {
        this.mListener = mListener;
    }

    @Override
    public void onRewardedVideoStart() {
        PluginUtils.e(TAG, "onRewardedVideoStart");
        if (mListener != null) {
            mListener.onRewardedVideoStart();
        }
    }

    @Override
    public void onRewardedVideoPlaying() {
        PluginUtils.e(TAG, "onRewardedVideoPlaying");
        if (mListener != null) {
            mListener.onRewardedVideoPlaying();
        }
    }

    @Override
    public void onRewardedVideoClick() {
        PluginUtils.e(TAG, "onRewardedVideoClick");
        if (mListener != null) {
            mListener.onRewardedVideoClick();
        }
    }

    @Override
    public void onRewardedVideoFinish() {
        PluginUtils.e(TAG, "onRewardedVideoFinish");
        if (mListener != null) {
            mListener.onRewardedVideoFinish();
        }
    }

    @Override
    public void onRewardedVideoError(int errorCode, String errorMsg) {
        PluginUtils.e(TAG, "onRewardedVideoError errorCode:" + errorCode + "---errorMsg:" + errorMsg);
        if (mListener != null) {
            mListener.onRewardedVideoError(errorCode, errorMsg);
        }
    }

    @Override
    public void onRewardedVideoClose() {
        PluginUtils.e(TAG, "onRewardedVideoClose");
        if (mListener != null) {
            mListener.onRewardedVideoClose();
        }
    }

    @Override
    public void onRewardedVideoRewarded(String reward) {
        // The reward string is forwarded to the listener but left out of the message given to
        // PluginUtils.e.
        PluginUtils.e(TAG, "onRewardedVideoRewarded");
        if (mListener != null) {
            mListener.onRewardedVideoRewarded(reward);
        }
    }
}
