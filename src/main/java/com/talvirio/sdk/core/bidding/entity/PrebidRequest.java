/*
 * Immutable pair of placement id and ad size, set once in the constructor without null checks and
 * exposed only through getters.
 */
package com.talvirio.sdk.core.bidding.entity;

import com.talvirio.sdk.export.entity.AdSize;

/**
 * The last prebid request of a placement; refreshes reuse its size.
 */
public class PrebidRequest {
    private String placementId;
    private AdSize size;

    public PrebidRequest(String placementId, AdSize size) {
        this.placementId = placementId;
        this.size = size;
    }

    public String getPlacementId() {
        return placementId;
    }

    public AdSize getSize() {
        return size;
    }
}
