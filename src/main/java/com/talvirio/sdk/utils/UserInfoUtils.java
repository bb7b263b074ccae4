/*
 * Builds the user entity for requests from the device id set at init, falling back to DeviceUtils
 * when none has been set.
 */
package com.talvirio.sdk.utils;

import android.content.Context;
import android.text.TextUtils;

import com.talvirio.sdk.entity.SDKUserInfoEntity;

/**
 * The user part of the SDK's requests and reports: its device id.
 */
public class UserInfoUtils {

    /**
     * volatile so an id set on one thread is seen by requests built on another.
     */
    private static volatile String deviceId;

    public static void setDeviceId(String id) {
        deviceId = id;
    }

    /**
     * Uses the id set at init; before that, the stored one (made and kept if there is none).
     */
    public static SDKUserInfoEntity getUserInfo(Context context) {
        SDKUserInfoEntity entity = new SDKUserInfoEntity();
        String id = deviceId;
        // With no id set and a null context, the entity carries a null id.
        if (TextUtils.isEmpty(id) && context != null) {
            id = DeviceUtils.getDeviceId(context);
        }
        entity.setDeviceId(id);
        return entity;
    }
}
