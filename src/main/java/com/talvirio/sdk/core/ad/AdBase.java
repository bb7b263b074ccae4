/*
 * A plain mutable bean: every field has a getter and a setter with no validation, and clone gives
 * a field-by-field copy of whatever subclass it is called on. Subclasses for each ad format add
 * their creative data on top. Whoever builds the ad sets the values; nothing here derives one
 * field from another.
 */
package com.talvirio.sdk.core.ad;

import com.talvirio.sdk.core.listener.AdPaidListener;

/**
 * The ad model every format shares: its ids, the network that filled it and its revenue.
 * Revenue is -1 until known; the adapters then fill it from the network or from cpm / 1000.
 */
public class AdBase implements Cloneable {

    private int type;

    private String impId;

    private String adId;

    private String placementId;

    private int adType;

    private String sourceId;

    private String sourceType;

    private String networkSourceName;

    private String appId;

    /**
     * Held as a float while revenue is a double. By the class rule, a cpm of 2.5 would give a
     * revenue of 0.0025.
     */
    private float cpm;

    /**
     * To test whether revenue has been filled, compare with -1; the setter stores 0 or any other
     * value as given.
     */
    private double revenue = -1;

    private String currency;

    private String precisionType;

    private String adFormat;

    private String realSourceName;

    private String realSourceId;

    private String bidRequestId;

    private String sessionId;

    /**
     * Held by reference only, so a clone shares this same listener object with the original.
     */
    private AdPaidListener adPaidListener;

    public String getAdId() {
        return adId;
    }

    public void setAdId(String adId) {
        this.adId = adId;
    }

    public String getPlacementId() {
        return placementId;
    }

    public void setPlacementId(String placementId) {
        this.placementId = placementId;
    }

    public int getAdType() {
        return adType;
    }

    public void setAdType(int adType) {
        this.adType = adType;
    }

    public String getSourceId() {
        return sourceId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public String getSourceType() {
        return sourceType;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public String getNetworkSourceName() {
        return networkSourceName;
    }

    public void setNetworkSourceName(String networkSourceName) {
        this.networkSourceName = networkSourceName;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public float getCpm() {
        return cpm;
    }

    public void setCpm(float cpm) {
        this.cpm = cpm;
    }

    public double getRevenue() {
        return revenue;
    }

    public void setRevenue(double revenue) {
        this.revenue = revenue;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getPrecisionType() {
        return precisionType;
    }

    public void setPrecisionType(String precisionType) {
        this.precisionType = precisionType;
    }

    public String getAdFormat() {
        return adFormat;
    }

    public void setAdFormat(String adFormat) {
        this.adFormat = adFormat;
    }

    public String getRealSourceName() {
        return realSourceName;
    }

    public void setRealSourceName(String realSourceName) {
        this.realSourceName = realSourceName;
    }

    public String getRealSourceId() {
        return realSourceId;
    }

    public void setRealSourceId(String realSourceId) {
        this.realSourceId = realSourceId;
    }

    public String getBidRequestId() {
        return bidRequestId;
    }

    public void setBidRequestId(String bidRequestId) {
        this.bidRequestId = bidRequestId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public AdPaidListener getAdPaidListener() {
        return adPaidListener;
    }

    public void setAdPaidListener(AdPaidListener adPaidListener) {
        this.adPaidListener = adPaidListener;
    }
    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getImpId() {
        return impId;
    }

    public void setImpId(String impId) {
        this.impId = impId;
    }

    /**
     * A shallow copy, e.g. the one a cache hands out while it clears its own slot.
     */
    @Override
    public AdBase clone() {
        try {
            // Object.clone keeps the runtime class, so cloning a BannerAd returns a BannerAd typed
            // as AdBase. Reference fields such as lists, nested data and the listener are shared,
            // not copied.
            return (AdBase) super.clone();
        } catch (CloneNotSupportedException e) {
            // This cannot happen while AdBase implements Cloneable, so it becomes an error instead
            // of a checked exception every caller would have to handle.
            throw new AssertionError(e);
        }
    }
}
