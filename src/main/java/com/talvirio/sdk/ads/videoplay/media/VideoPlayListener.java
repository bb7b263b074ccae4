package com.talvirio.sdk.ads.videoplay.media;

import android.graphics.Bitmap;

public interface VideoPlayListener {

    void onVideoProgress(String id, float elapsedPercent);

    void onVideoTimeChanged(float totalTime, float totalDuration);

    void onVideoError(int errorCode, String errorMsg);

    void onVideoPlaying();

    void onVideoComplete(String msg1, float msg2, Bitmap msg3);

    void onVideoStart();
}
