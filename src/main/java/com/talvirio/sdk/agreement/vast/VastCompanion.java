package com.talvirio.sdk.agreement.vast;

import java.util.ArrayList;

/**
 * Holds one companion entry of an ad, and every field starts as null. The player reads only the
 * first companion's imageUrl for the end card and its clickUrl as a fallback click target.
 * skipOffset and duration are boxed Longs, so unboxing an unset one throws.
 */
public class VastCompanion {
    private String   mediaUrl;
    private String   companionType;
    private String   imageUrl;
    private Long     skipOffset;
    private Long     duration;
    private String   apiFramework;
    private String   id;
    private String   description;
    private String   clickUrl;
    private ArrayList<String> trackingUrls;

    public String getClickUrl() {
        return clickUrl;
    }

    public ArrayList<String> getTrackingUrls() {
        return trackingUrls;
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    public String getCompanionType() {
        return companionType;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public Long getSkipOffset() {
        return skipOffset;
    }

    public Long getDuration() {
        return duration;
    }

    public String getApiFramework() {
        return apiFramework;
    }

    public String getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    public void setClickUrl(String clickUrl) {
        this.clickUrl = clickUrl;
    }

    public void setTrackingUrls(ArrayList<String> trackingUrls) {
        this.trackingUrls = trackingUrls;
    }

    public void setMediaUrl(String mediaUrl) {
        this.mediaUrl = mediaUrl;
    }

    public void setCompanionType(String companionType) {
        this.companionType = companionType;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setSkipOffset(Long skipOffset) {
        this.skipOffset = skipOffset;
    }

    public void setDuration(Long duration) {
        this.duration = duration;
    }

    public void setApiFramework(String apiFramework) {
        this.apiFramework = apiFramework;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
