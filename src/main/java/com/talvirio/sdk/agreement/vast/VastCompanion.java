package com.talvirio.sdk.agreement.vast;

import java.util.ArrayList;

/**
 * Holds one companion entry of an ad, and every field starts as null. The player reads only the
 * first companion's imageUrl for the end card and its clickUrl as a fallback click target.
 * sizeUnion and sizeIntersection are boxed Longs, so unboxing an unset one throws.
 */
public class VastCompanion {
    private String   height;
    private String   htmlResource;
    private String   imageUrl;
    private Long     sizeUnion;
    private Long     sizeIntersection;
    private String   staticResource;
    private String   width;
    private String   iframeResource;
    private String   clickUrl;
    private ArrayList<String> trackingUrls;

    public String getClickUrl() {
        return clickUrl;
    }

    public ArrayList<String> getTrackingUrls() {
        return trackingUrls;
    }

    public String getHeight() {
        return height;
    }

    public String getHtmlResource() {
        return htmlResource;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public Long getSizeUnion() {
        return sizeUnion;
    }

    public Long getSizeIntersection() {
        return sizeIntersection;
    }

    public String getStaticResource() {
        return staticResource;
    }

    public String getWidth() {
        return width;
    }

    public String getIframeResource() {
        return iframeResource;
    }

    public void setClickUrl(String clickUrl) {
        this.clickUrl = clickUrl;
    }

    public void setTrackingUrls(ArrayList<String> trackingUrls) {
        this.trackingUrls = trackingUrls;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public void setHtmlResource(String htmlResource) {
        this.htmlResource = htmlResource;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setSizeUnion(Long sizeUnion) {
        this.sizeUnion = sizeUnion;
    }

    public void setSizeIntersection(Long sizeIntersection) {
        this.sizeIntersection = sizeIntersection;
    }

    public void setStaticResource(String staticResource) {
        this.staticResource = staticResource;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public void setIframeResource(String iframeResource) {
        this.iframeResource = iframeResource;
    }
}
