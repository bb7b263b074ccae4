/*
 * The load callbacks say whether the video was cached. The playback callbacks follow one shown
 * video from start to close or error, and onRewardedVideoRewarded carries the reward as a string.
 */
package com.telnono.noxmobiunityplugin;

import com.talvirio.sdk.export.entity.AiadVideo;

/**
 * Implemented by the game: load result, playback events and reward of a rewarded video.
 */
public interface NoxRewardVideoAdListener {
    void onLoadSuccess(AiadVideo aiadVideo);

    void onLoadFailed(int errorCode, String errorMsg);

    void onRewardedVideoStart();

    void onRewardedVideoPlaying();

    void onRewardedVideoClick();

    void onRewardedVideoFinish();

    void onRewardedVideoClose();

    void onRewardedVideoError(int errorCode, String errorMsg);

    void onRewardedVideoRewarded(String reward);
}
