/*
 * Flat record of one show or click event. It says who sent it (app key, token, device ids,
 * versions, package), which placement and request it belongs to, and how the auction ended, in
 * three groups of source, price and ad unit. Once filled, it is turned into JSON, encrypted, and
 * sent as the text of an SDKEventLogRequestWrapEntity.
 */
package com.talvirio.sdk.entity;

/**
 * One ad event (the bidding record of a show or click) as the event log sends it, before encryption.
 */
public class SDKEventLogRequestEntity {

    /**
     * appKey and sdkVer are camel-case here, unlike appkey and ver in the request and action log
     * beans, so Gson writes different JSON keys for them.
     */
    private String appKey;

    private String token;

    private String mac;

    /**
     * The device ids are flat fields here, unlike the nested SDKDeviceEntity of the request
     * bodies.
     */
    private String gaid;

    private String androidId;

    private String os;

    private String appVer;

    private String sdkVer;

    private String placementId;

    private String packageName;

    /**
     * Primitive, so an event code that is never set still goes out as 0.
     */
    private int event;

    private String requestId;

    private String winPlatform;

    private String winNetwork;

    /**
     * Each of the three groups (DSP, waterfall, third) has a source name and a price; only the
     * waterfall and third groups also carry an ad unit.
     */
    private String dspSource;

    /**
     * Prices are floats that default to 0.0, so in the sent JSON an unset price looks the same as
     * a zero price; a CPM such as 1.1 is stored as the nearest float value.
     */
    private float dspPrice;

    private String waterfallSource;

    private float waterfallPrice;

    private String waterfallAdUnit;

    private String thirdSource;

    private float thirdPrice;

    private String thirdAdUnit;

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getGaid() {
        return gaid;
    }

    public void setGaid(String gaid) {
        this.gaid = gaid;
    }

    public String getAndroidId() {
        return androidId;
    }

    public void setAndroidId(String androidId) {
        this.androidId = androidId;
    }

    public String getOs() {
        return os;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public String getAppVer() {
        return appVer;
    }

    public void setAppVer(String appVer) {
        this.appVer = appVer;
    }

    public String getSdkVer() {
        return sdkVer;
    }

    public void setSdkVer(String sdkVer) {
        this.sdkVer = sdkVer;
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

    public float getWaterfallPrice() {
        return waterfallPrice;
    }

    public void setWaterfallPrice(float waterfallPrice) {
        this.waterfallPrice = waterfallPrice;
    }

    public String getWaterfallAdUnit() {
        return waterfallAdUnit;
    }

    public void setWaterfallAdUnit(String waterfallAdUnit) {
        this.waterfallAdUnit = waterfallAdUnit;
    }

    public String getThirdSource() {
        return thirdSource;
    }

    public void setThirdSource(String thirdSource) {
        this.thirdSource = thirdSource;
    }

    public float getThirdPrice() {
        return thirdPrice;
    }

    public void setThirdPrice(float thirdPrice) {
        this.thirdPrice = thirdPrice;
    }

    public String getThirdAdUnit() {
        return thirdAdUnit;
    }

    public void setThirdAdUnit(String thirdAdUnit) {
        this.thirdAdUnit = thirdAdUnit;
    }
}
