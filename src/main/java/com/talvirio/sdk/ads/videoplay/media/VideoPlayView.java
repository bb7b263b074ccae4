/*
 * Wraps a VastMediaPlayer in a full-size SurfaceView and turns its callbacks into
 * VideoPlayListener calls. The surface callback gives the player each new surface and clears it
 * when the surface is destroyed, so rendering follows the view's time on screen. setupVideoView
 * must run before playback: it initialises the player with the path and installs the bridging
 * listener. That bridge reads the listener field when each event arrives, so
 * setOnVideoPlayListener may be called before or after it. The control methods forward straight to
 * the player.
 */
package com.talvirio.sdk.ads.videoplay.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.talvirio.sdk.agreement.vast.h.VastMediaPlayer;
import com.talvirio.sdk.agreement.vast.h.VastMediaPlayerListener;

/**
 * Video surface of the interstitial and rewarded screens. Playback runs in a VastMediaPlayer;
 * its events reach the VideoPlayListener: start and playing once playback starts, the time every
 * 200 ms, progress (path and position) when paused, then complete (with the last frame of a
 * file:// video) or error. Times are in seconds.
 */
public class VideoPlayView extends FrameLayout {

    /**
     * One player serves the whole life of the view. It is created with the view and released by
     * release or destroy.
     */
    private final VastMediaPlayer player = new VastMediaPlayer();
    /**
     * May be null. Every callback checks it first, so events that arrive with no listener are
     * dropped.
     */
    private VideoPlayListener listener;

    public VideoPlayView(Context context) {
        this(context, null);
    }

    public VideoPlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        SurfaceView surfaceView = new SurfaceView(context);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // The player can draw only while a surface exists, and before surfaceCreated it
                // has none.
                player.setSurface(holder.getSurface());
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Cleared here so the player never renders into a surface Android has torn down.
                player.setSurface(null);
            }
        });
    }

    public void setOnVideoPlayListener(VideoPlayListener listener) {
        this.listener = listener;
    }

    public void setupVideoView(String videoPath) {
        player.init(getContext(), videoPath, null);
        player.setPlayerListener(new VastMediaPlayerListener() {
            @Override
            public void onPrepared() {
            }

            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            }

            @Override
            public void onComplete(String path, float duration) {
                // The frame is fetched before the listener check, so it is taken even when no
                // listener is set.
                Bitmap lastFrame = lastFrame(path, duration);
                if (listener != null) {
                    listener.onVideoComplete(path, duration, lastFrame);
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
                // One player start produces two listener calls, start and then playing, in that
                // order.
                if (listener != null) {
                    listener.onVideoStart();
                    listener.onVideoPlaying();
                }
            }

            @Override
            public void onPause(String path, float position) {
                if (listener != null) {
                    listener.onVideoProgress(path, position);
                }
            }

            @Override
            public void onProgress(float current, float total) {
                if (listener != null) {
                    listener.onVideoTimeChanged(current, total);
                }
            }
        });
    }

    /**
     * The frame handed on with complete: the last frame of a file:// video, else null.
     */
    protected Bitmap lastFrame(String path, float duration) {
        // Protected, so a subclass can supply a different end frame. The duration in seconds
        // becomes a frame time in milliseconds: 15.5 s gives 15500, and the cast drops any
        // fraction of a millisecond.
        if (path != null && path.startsWith("file://")) {
            return VideoFrameUtils.getVideoFrame(path, (long) (duration * 1000));
        }
        return null;
    }

    public void mute() {
        player.setMuted(true);
    }

    public void unmute() {
        player.setMuted(false);
    }

    public void pause() {
        player.pauseVideo();
    }

    public void resume() {
        player.resumeVideo();
    }

    public void release() {
        player.release();
    }

    /**
     * Has the same effect as release.
     */
    public void destroy() {
        player.release();
    }
}
