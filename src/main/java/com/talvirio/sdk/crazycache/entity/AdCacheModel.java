/*
 * Plain holder linking an ad id and type to the placement and list position where that ad is to
 * appear; fields are null or 0 until set.
 */
package com.talvirio.sdk.crazycache.entity;

/**
 * Binds an ad taken from the pools to a list position of a placement.
 */
public class AdCacheModel {
    /**
     * Id under which the ad was kept in the pools.
     */
    private String adId;
    private int adType;
    private String placementId;
    private int showPosition;

    public String getAdId() {
        return adId;
    }

    public void setAdId(String adId) {
        this.adId = adId;
    }

    public int getAdType() {
        return adType;
    }

    public void setAdType(int adType) {
        this.adType = adType;
    }

    public String getPlacementId() {
        return placementId;
    }

    public void setPlacementId(String placementId) {
        this.placementId = placementId;
    }

    public int getShowPosition() {
        return showPosition;
    }

    public void setShowPosition(int showPosition) {
        this.showPosition = showPosition;
    }
}
