/*
 * Plain mutable record with no logic of its own. Fields start at Java defaults, so a price never
 * set reads 0 and a name never set reads null, and a reader cannot tell an unset source from one
 * priced at zero. The winner fields describe the chosen result, while the three source groups sit
 * side by side so they can be compared.
 */
package com.talvirio.sdk.core.bidding.record;

/**
 * Result of one winner judgement of a placement: the winner and the best price of each source
 * (DSP, own waterfall, third-party mediation), later sent with the bidding event of a show.
 */
public class AdRecord {
    /**
     * Numeric codes; this class keeps no mapping of their values.
     */
    private int adType;
    private int event;
    private String requestId;
    private String placementId;
    private String packageName;

    /**
     * The winner's fields. payload is an untyped Object that this class never inspects.
     */
    private String winPlatform;
    private String winNetwork;
    private float winPrice;
    private Object payload;

    /**
     * The DSP group has only a source and a price, unlike the two groups below, which also carry
     * an ad unit.
     */
    private String dspSource;
    private float dspPrice;

    /**
     * The waterfall and third-party groups share one shape: source name, ad unit id and price.
     */
    private String waterfallSource;
    private String waterfallAdUnit;
    private float waterfallPrice;

    private String thirdSource;
    private String thirdAdUnit;
    private float thirdPrice;

    public int getAdType() {
        return adType;
    }

    public void setAdType(int adType) {
        this.adType = adType;
    }

    public int getEvent() {
        return event;
    }

    public void setEvent(int event) {
        this.event = event;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getPlacementId() {
        return placementId;
    }

    public void setPlacementId(String placementId) {
        this.placementId = placementId;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getWinPlatform() {
        return winPlatform;
    }

    public void setWinPlatform(String winPlatform) {
        this.winPlatform = winPlatform;
    }

    public String getWinNetwork() {
        return winNetwork;
    }

    public void setWinNetwork(String winNetwork) {
        this.winNetwork = winNetwork;
    }

    public float getWinPrice() {
        return winPrice;
    }

    public void setWinPrice(float winPrice) {
        this.winPrice = winPrice;
    }

    public Object getPayload() {
        return payload;
    }

    public void setPayload(Object payload) {
        this.payload = payload;
    }

    public String getDspSource() {
        return dspSource;
    }

    public void setDspSource(String dspSource) {
        this.dspSource = dspSource;
    }

    public float getDspPrice() {
        return dspPrice;
    }

    public void setDspPrice(float dspPrice) {
        this.dspPrice = dspPrice;
    }

    public String getWaterfallSource() {
        return waterfallSource;
    }

    public void setWaterfallSource(String waterfallSource) {
        this.waterfallSource = waterfallSource;
    }

    public String getWaterfallAdUnit() {
        return waterfallAdUnit;
    }

    public void setWaterfallAdUnit(String waterfallAdUnit) {
        this.waterfallAdUnit = waterfallAdUnit;
    }

    public float getWaterfallPrice() {
        return waterfallPrice;
    }

    public void setWaterfallPrice(float waterfallPrice) {
        this.waterfallPrice = waterfallPrice;
    }

    public String getThirdSource() {
        return thirdSource;
    }

    public void setThirdSource(String thirdSource) {
        this.thirdSource = thirdSource;
    }

    public String getThirdAdUnit() {
        return thirdAdUnit;
    }

    public void setThirdAdUnit(String thirdAdUnit) {
        this.thirdAdUnit = thirdAdUnit;
    }

    public float getThirdPrice() {
        return thirdPrice;
    }

    public void setThirdPrice(float thirdPrice) {
        this.thirdPrice = thirdPrice;
    }
}
