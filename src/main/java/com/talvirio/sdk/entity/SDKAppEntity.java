/*
 * Gson bean naming the host app by its package name, display name and version string; it is nested
 * as appInfo in the request and log bodies.
 */
package com.talvirio.sdk.entity;

/**
 * App description sent with requests and logs (Gson bean).
 */
public class SDKAppEntity {
    private String packageName;
    private String appName;
    private String ver;

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getVer() {
        return ver;
    }

    public void setVer(String ver) {
        this.ver = ver;
    }
}
