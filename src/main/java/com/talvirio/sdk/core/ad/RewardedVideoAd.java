/*
 * Extends the shared ad model with one AdMaterial, held by reference and null until set.
 */
package com.talvirio.sdk.core.ad;

import com.talvirio.sdk.core.model.AdMaterial;

/**
 * A loaded rewarded video.
 */
public class RewardedVideoAd extends AdBase {

    private AdMaterial material;

    public AdMaterial getMaterial() {
        return material;
    }

    public void setMaterial(AdMaterial material) {
        this.material = material;
    }
}
