/*
 * Bean of the app's identity with a getter and setter for each field, except platform, which can
 * be set but has no getter in this class. NativeAdManager reads the app key and token from it to
 * start every native request.
 */
package com.talvirio.sdk.entity;

/**
 * The app the SDK was started for (token and key from AdSdkFacade.init); sent to the ad
 * server.
 */
public class KSAppEntity {
    /**
     * Write-only here; no getter exists in this class.
     */
    private String platform;
    /**
     * Together with appkey, copied into every NativeAdManager request entity.
     */
    private String token;
    private String appkey;
    private String appName;
    private String packageName;
    /**
     * Stored as given; nothing in this class reads or formats it.
     */
    private String mac;

    public void setPlatform(String platform) {
        this.platform = platform;
    }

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

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }
}
