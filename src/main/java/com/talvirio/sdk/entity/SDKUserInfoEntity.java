/*
 * Gson bean nested as userInfo in the request and log bodies, holding one device id string.
 */
package com.talvirio.sdk.entity;

/**
 * The user as the reports name it: the SDK's device id.
 */
public class SDKUserInfoEntity {

    private String deviceId;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }
}
