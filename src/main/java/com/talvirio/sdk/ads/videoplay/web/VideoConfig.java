/*
 * Setters only: each field stays null, or 0 for sdkVersion, until its setter is called.
 */
package com.talvirio.sdk.ads.videoplay.web;

/**
 * Config handed to the web video template as JSON: what to play, the scene ("video" or
 * "reward"), the Android SDK level, the display mode, the video length in seconds and the end
 * card image.
 */
public class VideoConfig {
    private String videoUrl;
    private String scene;
    private int sdkVersion;
    private String displayMode;
    /**
     * The video length is kept as a string, not a number.
     */
    private String videoTime;
    private String imageUrl;

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public void setScene(String scene) {
        this.scene = scene;
    }

    public void setSdkVersion(int sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    public void setDisplayMode(String displayMode) {
        this.displayMode = displayMode;
    }

    public void setVideoTime(String videoTime) {
        this.videoTime = videoTime;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
}
