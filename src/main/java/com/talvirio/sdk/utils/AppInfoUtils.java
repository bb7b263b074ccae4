/*
 * Builds the app-description entity from the given Context through AppUtils.
 */
package com.talvirio.sdk.utils;

import android.content.Context;

import com.talvirio.sdk.entity.SDKAppEntity;
import com.talvirio.sdk.util.AppUtils;

/**
 * The app part of the SDK's requests and reports: package, label and version name.
 */
public class AppInfoUtils {

    public static SDKAppEntity getAppInfo(Context context) {
        SDKAppEntity entity = new SDKAppEntity();
        // A null Context yields an empty entity with no fields set, rather than an error.
        if (context == null) {
            return entity;
        }
        entity.setPackageName(AppUtils.getPackageNameOf(context));
        entity.setAppName(AppUtils.getAppName(context));
        entity.setVer(AppUtils.getVersionName(context));
        return entity;
    }
}
