/*
 * Common body for ad server requests and the base of SDKBidRequestEntity. Its fields are private
 * and have no getters, so they reach the server only through serialization after initRequestEntity
 * has filled them.
 */
package com.talvirio.sdk.entity;

import android.content.Context;

import com.talvirio.sdk.utils.AppInfoUtils;
import com.talvirio.sdk.utils.DeviceUtils;
import com.talvirio.sdk.utils.UserInfoUtils;

/**
 * Body of a request to the ad server (config, placements): the app's token and key, the placement
 * asked for, and the device, user and app descriptions.
 */
public class SDKRequestEntity {
    private String token;
    private String appkey;
    private String platform;
    private String ver;
    private String placementId;
    private SDKDeviceEntity device;
    private SDKUserInfoEntity userInfo;
    private SDKAppEntity appInfo;

    public SDKRequestEntity() {
    }

    /**
     * Fills the request for one call; placementId is empty for app-wide requests.
     */
    public void initRequestEntity(Context context, String appkey, String placementId, String token) {
        this.token = token;
        this.appkey = appkey;
        this.placementId = placementId;
        // Platform and SDK version are fixed strings. Each call rebuilds device, user and app from
        // the context, so reusing one object refreshes all of them.
        this.platform = "android";
        this.ver = "4.2.9.0";
        this.device = DeviceUtils.getDeviceEntity(context);
        this.userInfo = UserInfoUtils.getUserInfo(context);
        this.appInfo = AppInfoUtils.getAppInfo(context);
    }
}
