/*
 * Adapts the base VideoPlayView to the VAST listener. setOnVideoPlayListener wraps the given
 * VideoPlayListener in an anonymous base listener that forwards each event. pauseVideo,
 * resumeVideo and stopVideo map onto the base pause, resume and release, and lastFrame is
 * overridden to supply no frame.
 */
package com.talvirio.sdk.agreement.vast.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

/**
 * Video surface of the VAST player screen: the interstitial/rewarded VideoPlayView, its events
 * handed on as VideoPlayListener calls (finished without a frame).
 */
public class VideoPlayView extends com.talvirio.sdk.ads.videoplay.media.VideoPlayView {

    public VideoPlayView(Context context) {
        this(context, null);
    }

    public VideoPlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnVideoPlayListener(final VideoPlayListener listener) {
        // A null listener is passed on as null, clearing the base listener instead of wrapping it;
        // a wrapper forwards arguments unchanged.
        super.setOnVideoPlayListener(listener == null ? null : new com.talvirio.sdk.ads.videoplay.media.VideoPlayListener() {
            @Override
            public void onVideoProgress(String id, float elapsedPercent) {
                listener.onVideoPaused(id, elapsedPercent);
            }

            @Override
            public void onVideoTimeChanged(float totalTime, float totalDuration) {
                listener.onVideoProcessChanged(totalTime, totalDuration);
            }

            @Override
            public void onVideoError(int errorCode, String errorMsg) {
                listener.onVideoError(errorCode, errorMsg);
            }

            @Override
            public void onVideoPlaying() {
                listener.onVideoPlaying();
            }

            @Override
            public void onVideoComplete(String videoPath, float currentDuration, Bitmap lastFrame) {
                listener.onVideoFinished(videoPath, currentDuration, lastFrame);
            }

            @Override
            public void onVideoStart() {
                listener.onVideoStart();
            }
        });
    }

    @Override
    protected Bitmap lastFrame(String path, float duration) {
        // Returns null for every path and duration, so no frame is captured here.
        return null;
    }

    public void pauseVideo() {
        pause();
    }

    public void resumeVideo() {
        resume();
    }

    public void stopVideo() {
        // Stopping releases the base player rather than only pausing it.
        release();
    }
}
