/*
 * Gson bean built for each impression or click report. It repeats the common fields of
 * SDKRequestEntity (token, key, platform, version, placement, device, user, app) without extending
 * that class, and adds the impid and the bid request id of the reported ad.
 */
package com.talvirio.sdk.entity;

/**
 * Body of an action log (impression 2001 / click 2002) posted to the ad server.
 */
public class SDKActionLogRequestEntity {

    private String token;

    private String appkey;

    private String platform;

    private String ver;

    private String placementId;

    private String impid;

    /**
     * Left null when not set; by default Gson omits null fields from the JSON, so the report then
     * carries no bid request id at all.
     */
    private String bidRequestId;

    /**
     * The device, user and app parts are separate beans that serialize as nested JSON objects.
     */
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

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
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

    public String getImpid() {
        return impid;
    }

    public void setImpid(String impid) {
        this.impid = impid;
    }

    public String getBidRequestId() {
        return bidRequestId;
    }

    public void setBidRequestId(String bidRequestId) {
        this.bidRequestId = bidRequestId;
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
