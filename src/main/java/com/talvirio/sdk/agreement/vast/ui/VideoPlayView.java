package com.talvirio.sdk.agreement.vast.ui;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.talvirio.sdk.agreement.vast.h.VastMediaPlayer;
import com.talvirio.sdk.agreement.vast.h.VastMediaPlayerListener;

/**
 * Video surface of the VAST player screen. Playback runs in a VastMediaPlayer whose events are
 * handed on as VideoPlayListener calls.
 */
public class VideoPlayView extends FrameLayout {

    private final SurfaceView surfaceView;
    private final VastMediaPlayer player = new VastMediaPlayer();
    private VideoPlayListener listener;

    public VideoPlayView(Context context) {
        this(context, null);
    }

    public VideoPlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                player.setSurface(holder.getSurface());
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                player.setSurface(null);
            }
        });
    }

    public void setOnVideoPlayListener(VideoPlayListener listener) {
        this.listener = listener;
    }

    public void setupVideoView(String videoUrl) {
        player.init(getContext(), videoUrl, null);
        player.setPlayerListener(new VastMediaPlayerListener() {
            @Override
            public void onPrepared() {
            }

            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            }

            @Override
            public void onComplete(String videoPath, float currentDuration) {
                if (listener != null) {
                    listener.onVideoFinished(videoPath, currentDuration, null);
                }
            }

            @Override
            public void onError(int code, String message) {
                if (listener != null) {
                    listener.onVideoError(code, message);
                }
            }

            @Override
            public void onStart() {
                if (listener != null) {
                    listener.onVideoStart();
                    listener.onVideoPlaying();
                }
            }

            @Override
            public void onPause(String videoPath, float currentDuration) {
                if (listener != null) {
                    listener.onVideoPaused(videoPath, currentDuration);
                }
            }

            @Override
            public void onProgress(float current, float total) {
                if (listener != null) {
                    listener.onVideoProcessChanged(current, total);
                }
            }
        });
    }

    public void pauseVideo() {
        player.pauseVideo();
    }

    public void resumeVideo() {
        player.resumeVideo();
    }

    public void stopVideo() {
        player.release();
    }
}
