/*
 * Extends the shared ad model with three optional creative holders: an AdMaterial, a NativeAd2 and
 * a VideoData. This class requires none of them, so readers must check each for null before use.
 * VideoData is a static nested bean holding a title and URLs, with plain accessors.
 */
package com.talvirio.sdk.core.ad;

import com.talvirio.sdk.core.entity.NativeAd2;
import com.talvirio.sdk.core.model.AdMaterial;

/**
 * A loaded interstitial.
 */
public class InterstitialAd2 extends AdBase {

    private AdMaterial material;

    private NativeAd2 nativeAd;

    /**
     * Null unless set; a clone shares the same VideoData object.
     */
    private VideoData videoData;

    public AdMaterial getMaterial() {
        return material;
    }

    public void setMaterial(AdMaterial material) {
        this.material = material;
    }

    public NativeAd2 getNativeAd() {
        return nativeAd;
    }

    public void setNativeAd(NativeAd2 nativeAd) {
        this.nativeAd = nativeAd;
    }

    public VideoData getVideoData() {
        return videoData;
    }

    public void setVideoData(VideoData videoData) {
        this.videoData = videoData;
    }

    /**
     * The video creative of a video interstitial: its video, title, icon and end cards.
     */
    public static class VideoData {

        /**
         * All five fields are plain strings, with no check that a URL is well formed.
         */
        private String title;

        private String iconUrl;

        private String videoUrl;

        /**
         * Two end-card URLs are kept separately, one for each screen orientation; this class does
         * not pick between them.
         */
        private String landscapeEndCardUrl;

        private String portraitEndCardUrl;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getIconUrl() {
            return iconUrl;
        }

        public void setIconUrl(String iconUrl) {
            this.iconUrl = iconUrl;
        }

        public String getVideoUrl() {
            return videoUrl;
        }

        public void setVideoUrl(String videoUrl) {
            this.videoUrl = videoUrl;
        }

        public String getLandscapeEndCardUrl() {
            return landscapeEndCardUrl;
        }

        public void setLandscapeEndCardUrl(String landscapeEndCardUrl) {
            this.landscapeEndCardUrl = landscapeEndCardUrl;
        }

        public String getPortraitEndCardUrl() {
            return portraitEndCardUrl;
        }

        public void setPortraitEndCardUrl(String portraitEndCardUrl) {
            this.portraitEndCardUrl = portraitEndCardUrl;
        }
    }
}
