/*
 * Video ad object: extends AdBase with plain String fields for title, icon, video source,
 * dimensions, duration, local cache and link, each read and written by one getter and setter with
 * no parsing or checks.
 */
package com.talvirio.sdk.export.entity;

import com.talvirio.sdk.core.ad.AdBase;

public class AiadVideo extends AdBase {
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
     * Null until setLocalCacheUrl is called; nothing in this class fills it.
     */
    public String getLocalCacheUrl() {
        return localCacheUrl;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Sizes and duration are kept as the strings given; nothing here checks their units or format.
     */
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

    /**
     * Set separately from videoUrl; neither setter changes the other.
     */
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

    @Override
    public String toString() {
        // Lists placementId from AdBase and every own field except localCacheUrl, so the cached
        // path never appears in this text.
        return "AiadVideo [ placementId = " + getPlacementId() + ",title = " + title + ",iconImg = " + iconImg + ",iconWidth = " + iconWidth + ",iconHeight = " + iconHeight + ",linkUrl = " + linkUrl + ",videoUrl = " + videoUrl + ",videoTime = " + videoTime + ",videoWidth = " + videoWidth + ",videoHeight = " + videoHeight + " ]";
    }
}
