/*
 * Gson bean read from the server's bid answer and then completed by the SDK. The server's fields
 * and the SDK's own additions all have setters, so one object carries the whole bid state through
 * a load.
 */
package com.talvirio.sdk.entity;

import java.util.List;
import java.util.Map;

/**
 * A bid answer: the DSP's prebid (request id and its ads, HTML or VAST) as the ad server sends
 * it, plus the Criteo and network prebid values the SDK adds for a mediation load.
 */
public class SDKBidResponseEntity {
    private String id;
    private String requestId;
    /**
     * Null when the answer holds no ads; in each OfflineAd, dataType tells HTML from VAST.
     */
    private List<OfflineAd> adDatas;
    /**
     * False unless the answer or a setter sets it.
     */
    private boolean containTopBid;
    private String keywords;
    private Map<String, String> keywordsMap;
    /**
     * Typed as Object, so Gson fills each element with generic maps, lists, strings, numbers or
     * booleans rather than beans.
     */
    private List<Object> seatbid;
    /**
     * Primitive, so it stays false unless set; criteoAdUnitId is set alongside it.
     */
    private boolean criteoBid;
    private String criteoAdUnitId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public List<OfflineAd> getAdDatas() {
        return adDatas;
    }

    public void setAdDatas(List<OfflineAd> adDatas) {
        this.adDatas = adDatas;
    }

    public boolean isContainTopBid() {
        return containTopBid;
    }

    public void setContainTopBid(boolean containTopBid) {
        this.containTopBid = containTopBid;
    }

    public String getKeywords() {
        return keywords;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    public Map<String, String> getKeywordsMap() {
        return keywordsMap;
    }

    public void setKeywordsMap(Map<String, String> keywordsMap) {
        this.keywordsMap = keywordsMap;
    }

    public List<Object> getSeatbid() {
        return seatbid;
    }

    public void setSeatbid(List<Object> seatbid) {
        this.seatbid = seatbid;
    }

    public boolean isCriteoBid() {
        return criteoBid;
    }

    public void setCriteoBid(boolean criteoBid) {
        this.criteoBid = criteoBid;
    }

    public String getCriteoAdUnitId() {
        return criteoAdUnitId;
    }

    public void setCriteoAdUnitId(String criteoAdUnitId) {
        this.criteoAdUnitId = criteoAdUnitId;
    }
}
