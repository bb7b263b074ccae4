/*
 * Mutable holder filled through setters; no field is required, so any of them may be unset when
 * read.
 */
package com.talvirio.sdk.crazycache.entity;

import com.talvirio.sdk.export.entity.AdSize;
import com.talvirio.sdk.export.listener.OnAdCacheStartListener;

/**
 * The request a cache-mode fetch was started with, kept per placement so reloads and offline
 * requests can repeat it.
 */
public class ConfigRequestTempEntity {
    private String placementId;
    private AdSize adSize;
    /**
     * Starts at -1, unlike the other ints, so an unset template type reads as -1, the value
     * loadNativeAds treats as the host's own view.
     */
    private int nativeType = -1;
    /**
     * 0 until set; nothing here checks it against known ad types.
     */
    private int adType;
    /**
     * Listener of the original request, kept so that a repeat reaches it again; may be null.
     */
    private OnAdCacheStartListener startListener;

    public String getPlacementId() {
        return placementId;
    }

    public void setPlacementId(String placementId) {
        this.placementId = placementId;
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public int getNativeType() {
        return nativeType;
    }

    public void setNativeType(int nativeType) {
        this.nativeType = nativeType;
    }

    public int getAdType() {
        return adType;
    }

    public void setAdType(int adType) {
        this.adType = adType;
    }

    public OnAdCacheStartListener getStartListener() {
        return startListener;
    }

    public void setStartListener(OnAdCacheStartListener startListener) {
        this.startListener = startListener;
    }
}
