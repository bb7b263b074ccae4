/*
 * Banner ad object: adds only an AdSize, null until set, to the shared AdBase fields.
 */
package com.talvirio.sdk.export.entity;

import com.talvirio.sdk.core.ad.AdBase;

/**
 * Banner ad object
 */
public class AiadBanner extends AdBase {
    private AdSize adSize;

    public AdSize getAdSize() {
        return adSize;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }
}
