package com.talvirio.sdk.ads.videoplay.media;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import com.talvirio.sdk.common.util.Logger;

public class VideoFrameUtils {
    public static Bitmap getVideoFrame(String videoPath, long time) {
        Bitmap b = null;
        MediaMetadataRetriever met = null;
        try {
            met = new MediaMetadataRetriever();
            // Strip the "file://" scheme prefix
            String path = videoPath.substring(7);
            met.setDataSource(path);
            b = met.getFrameAtTime(time * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            Logger.debug("VideoUtils", "getVideoFrameBitmapByTime---time:" + time + "--path:" + path);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (met != null) {
                    met.release();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return b;
    }
}
