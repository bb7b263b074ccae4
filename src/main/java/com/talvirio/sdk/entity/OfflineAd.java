/*
 * Holds one ad of a bid response as Gson fills it; after parsing, only requestId and the parsed
 * VAST ad have setters, and every other field is read-only through its getter.
 */
package com.talvirio.sdk.entity;

import com.talvirio.sdk.agreement.vast.AdInfo2;

import java.util.List;

/**
 * One ad of a bid response (Gson bean): HTML markup (dataType 1) or VAST XML (dataType 2), with
 * its price (CPM string), deep link and impression trackers. The parsed VAST ad is set locally.
 */
public class OfflineAd {
    private String requestId;
    private int dataType;
    private String adData;
    private String deeplink;
    private String adId;
    private String price;
    private String bidderName;
    private List<String> impTrackers;
    /**
     * Marked transient, so Gson neither reads nor writes it: it stays null until setVastEntity is
     * called, and it is dropped whenever the bean is serialized again.
     */
    private transient AdInfo2 vastEntity;

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public int getDataType() {
        return dataType;
    }

    public String getAdData() {
        return adData;
    }

    public String getDeeplink() {
        return deeplink;
    }

    public String getAdId() {
        return adId;
    }

    public String getPrice() {
        return price;
    }

    public String getBidderName() {
        return bidderName;
    }

    /**
     * Null when the response carries no trackers, since Gson leaves absent fields null.
     */
    public List<String> getImpTrackers() {
        return impTrackers;
    }

    public AdInfo2 getVastEntity() {
        return vastEntity;
    }

    public void setVastEntity(AdInfo2 vastEntity) {
        this.vastEntity = vastEntity;
    }
}
