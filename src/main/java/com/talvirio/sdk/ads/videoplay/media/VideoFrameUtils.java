/*
 * Grabs one frame of a local video as a Bitmap, for a time given in milliseconds, and returns null
 * when anything fails.
 */
package com.talvirio.sdk.ads.videoplay.media;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import com.talvirio.sdk.common.util.Logger;

public class VideoFrameUtils {
    public static Bitmap getVideoFrame(String videoPath, long time) {
        Bitmap frame = null;
        MediaMetadataRetriever retriever = null;
        try {
            retriever = new MediaMetadataRetriever();
            // Strip the "file://" scheme prefix
            String path = videoPath.substring(7);
            retriever.setDataSource(path);
            // The time is in milliseconds but getFrameAtTime takes microseconds: 2500 ms becomes
            // 2,500,000. CLOSEST_SYNC returns the nearest key frame.
            frame = retriever.getFrameAtTime(time * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            Logger.debug("VideoUtils", "getVideoFrameBitmapByTime---time:" + time + "--path:" + path);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (retriever != null) {
                    // Runs in finally, so the retriever is released on both success and failure.
                    retriever.release();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return frame;
    }
}
