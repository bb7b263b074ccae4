/*
 * Wraps one android.media.MediaPlayer. init releases any earlier player, sets the source, surface
 * and listeners, and calls prepareAsync; onPrepared then applies the mute state and starts
 * playback unless a pause was already asked for. While playing, a task that reposts itself on a
 * main-looper Handler reports position and duration in seconds, and pause, completion, error and
 * release remove it. The paused and muted flags survive release, so calls made before preparation
 * take effect when it ends. An init failure that happens with no listener yet is kept and handed
 * to the next listener set.
 */
package com.talvirio.sdk.agreement.vast.h;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

/**
 * Plays one video (or its sound only, without a surface) with android.media.MediaPlayer: it
 * prepares asynchronously, starts once prepared and reports progress every 200 ms while playing.
 */
public class VastMediaPlayer {
    private static final long PROGRESS_INTERVAL = 200L;

    private MediaPlayer player;
    private VastMediaPlayerListener listener;
    private String videoPath;
    private boolean prepared = false;
    private boolean paused = false;
    private boolean muted = false;
    private boolean started = false;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * The loop ends when no prepared player exists or when a state change makes the player throw
     * IllegalStateException; while prepared but not playing it keeps reposting without reporting.
     * Example: 7500 ms of 30000 ms gives onProgress(7.5, 30.0).
     */
    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            if (player == null || !prepared) {
                return;
            }
            try {
                if (player.isPlaying() && listener != null) {
                    listener.onProgress(player.getCurrentPosition() / 1000f, player.getDuration() / 1000f);
                }
            } catch (IllegalStateException e) {
                return;
            }
            handler.postDelayed(this, PROGRESS_INTERVAL);
        }
    };

    /**
     * surface may be null (sound only) and can be given later through setSurface.
     */
    public void init(Context context, String url, Surface surface) {
        // Set before release, so onComplete and onPause report this URL; release also resets
        // prepared and started for the new player.
        this.videoPath = url;
        release();
        player = new MediaPlayer();
        try {
            if (surface != null) {
                player.setSurface(surface);
            }
            // Strings with an http, file or content prefix go through Uri.parse with the context;
            // anything else is handed over as a plain path.
            if (url != null && (url.startsWith("http") || url.startsWith("file:") || url.startsWith("content:"))) {
                player.setDataSource(context, Uri.parse(url));
            } else {
                player.setDataSource(url);
            }
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    prepared = true;
                    if (listener != null) {
                        listener.onPrepared();
                    }
                    applyVolume();
                    // A pauseVideo call made before preparation leaves paused set, so playback
                    // waits for resumeVideo.
                    if (!paused) {
                        startPlayback();
                    }
                }
            });
            player.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                @Override
                public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                    if (listener != null) {
                        listener.onVideoSizeChanged(mp, width, height);
                    }
                }
            });
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    handler.removeCallbacks(progressTask);
                    // Progress is pushed to the full duration first so a progress display ends
                    // full; example: 30000 ms gives onProgress(30.0, 30.0), then onComplete(path,
                    // 30.0).
                    float duration = mp.getDuration() / 1000f;
                    if (listener != null) {
                        listener.onProgress(duration, duration);
                        listener.onComplete(videoPath, duration);
                    }
                }
            });
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    handler.removeCallbacks(progressTask);
                    if (listener != null) {
                        listener.onError(what, "media player error what:" + what + ",extra:" + extra);
                    }
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener.
                    return true;
                }
            });
            player.prepareAsync();
        } catch (Exception e) {
            // Failures from setting the surface or the source land here with code -1.
            if (listener != null) {
                listener.onError(-1, "video source error:" + e.getMessage());
            } else {
                pendingError = e;
            }
        }
    }

    /** An init failure that happened before a listener was set; reported to the next listener. */
    private Exception pendingError;

    private void startPlayback() {
        player.start();
        // onStart marks the first start only; a resume after a pause does not repeat it.
        if (!started) {
            started = true;
            if (listener != null) {
                listener.onStart();
            }
        }
        // Removing before posting keeps a single progress loop even when startPlayback runs again
        // on resume.
        handler.removeCallbacks(progressTask);
        handler.post(progressTask);
    }

    private void applyVolume() {
        if (player != null) {
            float volume = muted ? 0f : 1f;
            player.setVolume(volume, volume);
        }
    }

    public void setPlayerListener(VastMediaPlayerListener listener) {
        this.listener = listener;
        if (pendingError != null && listener != null) {
            Exception e = pendingError;
            // Cleared before delivery, so a parked error reaches only one listener, once.
            pendingError = null;
            listener.onError(-1, "video source error:" + e.getMessage());
        }
    }

    public void setSurface(Surface surface) {
        if (player != null) {
            player.setSurface(surface);
        }
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
        applyVolume();
    }

    public boolean isPrepared() {
        return prepared;
    }

    public void pauseVideo() {
        paused = true;
        if (player == null || !prepared) {
            return;
        }
        handler.removeCallbacks(progressTask);
        // onPause is reported only when this call actually stops playback.
        if (player.isPlaying()) {
            player.pause();
            if (listener != null) {
                listener.onPause(videoPath, player.getCurrentPosition() / 1000f);
            }
        }
    }

    public void resumeVideo() {
        paused = false;
        if (player == null || !prepared || player.isPlaying()) {
            return;
        }
        // A player already at its end is not restarted; example: position 30000 of 30000 ms does
        // nothing.
        if (player.getCurrentPosition() < player.getDuration()) {
            startPlayback();
        }
    }

    public void release() {
        handler.removeCallbacks(progressTask);
        if (player != null) {
            // Errors from release are ignored so the fields below are always reset.
            try {
                player.release();
            } catch (Exception ignored) {
            }
            player = null;
        }
        prepared = false;
        started = false;
    }
}
