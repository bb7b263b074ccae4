/*
 * The same events as the rewarded-video listener but with no reward callback: load success or
 * failure, then start, playing, click, finish, close or error while a video shows.
 */
package com.telnono.noxmobiunityplugin;

import com.talvirio.sdk.export.entity.AiadVideo;

/**
 * Implemented by the game: load result and playback events of a video ad.
 */
public interface NoxVideoAdListener {
    void onLoadSuccess(AiadVideo aiadVideo);

    void onLoadFailed(int errorCode, String errorMsg);

    void onVideoStart();

    void onVideoPlaying();

    void onVideoClick();

    void onVideoFinish();

    void onVideoClose();

    void onVideoError(int errorCode, String errorMsg);
}
