/*
 * Callbacks that VastMediaPlayer sends from its MediaPlayer listeners and its progress task;
 * onComplete gets the full duration and onPause the position at the pause.
 */
package com.talvirio.sdk.agreement.vast.h;

import android.media.MediaPlayer;

/**
 * Playback events of a VastMediaPlayer, all on the main thread. Times are in seconds.
 */
public interface VastMediaPlayerListener {
    void onPrepared();

    void onVideoSizeChanged(MediaPlayer mp, int width, int height);

    void onComplete(String videoPath, float currentDuration);

    void onError(int code, String message);

    void onStart();

    void onPause(String videoPath, float currentDuration);

    void onProgress(float current, float total);
}
