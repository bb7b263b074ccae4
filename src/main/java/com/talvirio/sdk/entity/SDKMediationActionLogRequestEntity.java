/*
 * Gson bean for one mediation report about a single network ad unit. It repeats the shared request
 * fields and adds which ad unit, source and ad type were tried, plus the bid and config session
 * ids of the placement.
 */
package com.talvirio.sdk.entity;

/**
 * Body of a mediation action log (3000 request / 3001 result) posted to the ad server.
 */
public class SDKMediationActionLogRequestEntity {

    private String token;

    /**
     * There is no platform field here, unlike SDKActionLogRequestEntity and SDKRequestEntity.
     */
    private String appkey;

    private String ver;

    private String placementId;

    private String adUnit;

    /**
     * Carries a number from AdSource.getAdSourceFlag, so an unknown or null source name goes out
     * as 0; being primitive, it is also 0 when never set.
     */
    private int adSource;

    /**
     * Boxed, unlike adSource: when left null, Gson's default drops it from the JSON instead of
     * sending 0.
     */
    private Integer adType;

    private String tag;

    private String app;

    /**
     * Together with configSessionId, these are the ids of the current bid and config session, the
     * same pair PlacementEntity keeps.
     */
    private String bidRequestId;

    private String configSessionId;

    private SDKDeviceEntity device;

    private SDKUserInfoEntity userInfo;

    private SDKAppEntity appInfo;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getAppkey() {
        return appkey;
    }

    public void setAppkey(String appkey) {
        this.appkey = appkey;
    }

    public String getVer() {
        return ver;
    }

    public void setVer(String ver) {
        this.ver = ver;
    }

    public String getPlacementId() {
        return placementId;
    }

    public void setPlacementId(String placementId) {
        this.placementId = placementId;
    }

    public String getAdUnit() {
        return adUnit;
    }

    public void setAdUnit(String adUnit) {
        this.adUnit = adUnit;
    }

    public int getAdSource() {
        return adSource;
    }

    public void setAdSource(int adSource) {
        this.adSource = adSource;
    }

    public Integer getAdType() {
        return adType;
    }

    public void setAdType(Integer adType) {
        this.adType = adType;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getApp() {
        return app;
    }

    public void setApp(String app) {
        this.app = app;
    }

    public String getBidRequestId() {
        return bidRequestId;
    }

    public void setBidRequestId(String bidRequestId) {
        this.bidRequestId = bidRequestId;
    }

    public String getConfigSessionId() {
        return configSessionId;
    }

    public void setConfigSessionId(String configSessionId) {
        this.configSessionId = configSessionId;
    }

    public SDKDeviceEntity getDevice() {
        return device;
    }

    public void setDevice(SDKDeviceEntity device) {
        this.device = device;
    }

    public SDKUserInfoEntity getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(SDKUserInfoEntity userInfo) {
        this.userInfo = userInfo;
    }

    public SDKAppEntity getAppInfo() {
        return appInfo;
    }

    public void setAppInfo(SDKAppEntity appInfo) {
        this.appInfo = appInfo;
    }
}
