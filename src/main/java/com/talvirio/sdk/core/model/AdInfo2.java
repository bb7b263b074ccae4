/*
 * Extends AdBase with the creative material; RewardedContext.createAdInfo fills it, and showVideo
 * passes it to the video controllers.
 */
package com.talvirio.sdk.core.model;

import com.talvirio.sdk.core.ad.AdBase;

/**
 * A loaded ad of the own network's rewarded video.
 */
public class AdInfo2 extends AdBase {

    private AdMaterial material;

    public AdMaterial getMaterial() {
        return material;
    }

    public void setMaterial(AdMaterial material) {
        this.material = material;
    }
}
