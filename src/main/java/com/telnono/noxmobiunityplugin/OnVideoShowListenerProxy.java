/*
 * Relays a plain video ad's playback events (start, playing, click, finish, close and error) from
 * the SDK's OnVideoShowListener to the NoxVideoAdListener given at construction. It mirrors the
 * rewarded show proxy but has no reward callback. Each method first passes TAG and the event name
 * to PluginUtils.e, and calls the matching listener method with the same arguments only when the
 * wrapped listener is not null.
 */
package com.telnono.noxmobiunityplugin;

import com.talvirio.sdk.export.listener.OnVideoShowListener;

public class OnVideoShowListenerProxy implements OnVideoShowListener {
    private static final String TAG = "OnVideoShowListenerProxy";
    private NoxVideoAdListener mListener;

    public OnVideoShowListenerProxy(NoxVideoAdListener mListener) {
        this.mListener = mListener;
    }

    @Override
    public void onVideoStart() {
        PluginUtils.e(TAG, "onVideoStart");
        if (mListener != null) {
            mListener.onVideoStart();
        }
    }

    @Override
    public void onVideoPlaying() {
        PluginUtils.e(TAG, "onVideoPlaying");
        if (mListener != null) {
            mListener.onVideoPlaying();
        }
    }

    @Override
    public void onVideoClick() {
        PluginUtils.e(TAG, "onVideoClick");
        if (mListener != null) {
            mListener.onVideoClick();
        }
    }

    @Override
    public void onVideoFinish() {
        PluginUtils.e(TAG, "onVideoFinish");
        if (mListener != null) {
            mListener.onVideoFinish();
        }
    }

    @Override
    public void onVideoClose() {
        PluginUtils.e(TAG, "onVideoClose");
        if (mListener != null) {
            mListener.onVideoClose();
        }
    }

    @Override
    public void onVideoError(int errorCode, String errorMsg) {
        // Only the error path puts values into the message; the other events send a fixed name.
        PluginUtils.e(TAG, "onVideoError errorCode:" + errorCode + "---errorMsg:" + errorMsg);
        if (mListener != null) {
            mListener.onVideoError(errorCode, errorMsg);
        }
    }
}
