package com.talvirio.sdk.agreement.vast;

/**
 * One MediaFile of a VAST ad as VastParser reads it: its URL, MIME type, width, height (as the
 * attribute text) and bitrate, which starts at 0. sizeIntersection and sizeUnion hold how well its
 * size matches the requested one. mimeType can be set but has no getter.
 */
public class VastEvent {
    private String height;
    private String url;
    private Long sizeUnion;
    private Long sizeIntersection;
    private String mimeType;
    private String width;
    private Integer bitrate = 0;

    public Integer getBitrate() {
        return bitrate;
    }

    public String getHeight() {
        return height;
    }

    public String getUrl() {
        return url;
    }

    public Long getSizeUnion() {
        return sizeUnion;
    }

    public Long getSizeIntersection() {
        return sizeIntersection;
    }

    public String getWidth() {
        return width;
    }

    public void setBitrate(Integer bitrate) {
        this.bitrate = bitrate;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setSizeUnion(Long sizeUnion) {
        this.sizeUnion = sizeUnion;
    }

    public void setSizeIntersection(Long sizeIntersection) {
        this.sizeIntersection = sizeIntersection;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setWidth(String width) {
        this.width = width;
    }
}
