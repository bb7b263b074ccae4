/*
 * Load outcome for a video: the loaded AiadVideo, or an error code and message.
 */
package com.talvirio.sdk.export.listener;

import com.talvirio.sdk.export.entity.AiadVideo;

/**
 * Result of a video load.
 */
public interface OnVideoLoadListener {
    void onLoadSuccess(AiadVideo aiadVideo);

    void onLoadFailed(int errorCode, String errorMsg);
}
