/*
 * A mutable holder pairing a placement id with its priority and AdSize. Fields stay 0 or null
 * until set, and no value is checked.
 */
package com.talvirio.sdk.ads.offline;

import com.talvirio.sdk.export.entity.AdSize;

public class OfflineAdInfo {
    private int priority;
    private String placementId;
    private AdSize adSize;

    public AdSize getAdSize() {
        return adSize;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setPlacementId(String placementId) {
        this.placementId = placementId;
    }

    public int getPriority() {
        return priority;
    }

    public String getPlacementId() {
        return placementId;
    }
}
