/*
 * Snapshot whose three values are set once in the constructor and only read afterwards; the
 * constructor does not check adSize or placementId for null.
 */
package com.talvirio.sdk.crazycache.entity;

import com.talvirio.sdk.export.entity.AdSize;

/**
 * Parameters of the last pool cache request of a placement, replayed to refill the pools after a
 * take.
 */
public class AdRequestTempEntity {
    private AdSize adSize;
    private String placementId;
    /**
     * Template type to repeat in the refill request, as the nativeType of
     * NativeAdManager.loadNativeAds.
     */
    private int nativeType;

    public AdRequestTempEntity(AdSize adSize, String placementId, int nativeType) {
        this.adSize = adSize;
        this.placementId = placementId;
        this.nativeType = nativeType;
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public String getPlacementId() {
        return placementId;
    }

    public int getNativeType() {
        return nativeType;
    }
}
