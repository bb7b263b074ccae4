/*
 * Plain mutable holder for one cached bid. SourceCacheManager keeps one per placement id and is
 * the only code shown that writes its cache time, stamping it on putEntry and refreshEntry.
 */
package com.talvirio.sdk.core.bidding.cache;

/**
 * One cached DSP bid of a placement: the bid response, its price (CPM), request id and bidder.
 */
public class CachedSourceEntry {
    /**
     * Held as Object, so no type of the bid response is checked here.
     */
    private Object ad;
    private float price;
    private String requestId;
    private String sourceName;
    private String adId;
    /**
     * Wall-clock milliseconds from System.currentTimeMillis, set when the entry is stored or
     * refreshed; 0 until then.
     */
    private long cacheTime;

    public Object getAd() {
        return ad;
    }

    public void setAd(Object ad) {
        this.ad = ad;
    }

    public float getPrice() {
        return price;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getSourceName() {
        return sourceName;
    }

    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    public String getAdId() {
        return adId;
    }

    public void setAdId(String adId) {
        this.adId = adId;
    }

    public long getCacheTime() {
        return cacheTime;
    }

    public void setCacheTime(long cacheTime) {
        this.cacheTime = cacheTime;
    }
}
