/*
 * Adds only a load timestamp to the shared ad model; its time unit is not fixed here.
 */
package com.talvirio.sdk.core.ad;

/**
 * A loaded audio ad.
 */
public class AudioAd extends AdBase {

    private long loadedTime;

    public long getLoadedTime() {
        return loadedTime;
    }

    public void setLoadedTime(long loadedTime) {
        this.loadedTime = loadedTime;
    }
}
