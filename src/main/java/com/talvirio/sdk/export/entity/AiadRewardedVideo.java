package com.talvirio.sdk.export.entity;

import com.talvirio.sdk.core.ad.AdBase;

/**
 * Rewarded video ad object
 */
public class AiadRewardedVideo extends AdBase {
    //video's title
    private String title;
    //picture of video's ico
    private String iconImg;
    //width of picture's ico
    private String iconWidth;
    //hegiht of picture's ico
    private String iconHeight;
    //url of the video
    private String videoUrl;
    //time of the video
    private String videoTime;
    //width of the video
    private String videoWidth;
    //height of the video
    private String videoHeight;
    //localcacheurl of the video
    private String localCacheUrl;
    //linkurl of the adbase
    private String linkUrl;

    /**
     * All fields here are plain strings, including sizes and duration. They are stored exactly as
     * given, with no parsing or checks, and read as null until set.
     */
    public String getIconHeight() {
        return iconHeight;
    }

    public String getIconImg() {
        return iconImg;
    }

    public String getIconWidth() {
        return iconWidth;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    /**
     * Nothing ties localCacheUrl to videoUrl. Setting one never changes the other.
     */
    public String getLocalCacheUrl() {
        return localCacheUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getVideoHeight() {
        return videoHeight;
    }

    public String getVideoTime() {
        return videoTime;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public String getVideoWidth() {
        return videoWidth;
    }

    /**
     * Setters accept any value, including null or empty strings. Callers that need numbers must
     * parse the size and time strings themselves.
     */
    public void setIconHeight(String iconHeight) {
        this.iconHeight = iconHeight;
    }

    public void setIconImg(String iconImg) {
        this.iconImg = iconImg;
    }

    public void setIconWidth(String iconWidth) {
        this.iconWidth = iconWidth;
    }

    public void setLinkUrl(String linkUrl) {
        this.linkUrl = linkUrl;
    }

    public void setLocalCacheUrl(String localCacheUrl) {
        this.localCacheUrl = localCacheUrl;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setVideoHeight(String videoHeight) {
        this.videoHeight = videoHeight;
    }

    public void setVideoTime(String videoTime) {
        this.videoTime = videoTime;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public void setVideoWidth(String videoWidth) {
        this.videoWidth = videoWidth;
    }
}
