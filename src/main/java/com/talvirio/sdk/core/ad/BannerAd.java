/*
 * Extends the shared ad model with a banner's size, click target, tracker URL lists, two
 * timestamps and two flags, all plain fields with accessors. The tracker lists are stored and
 * returned by reference, so a change made through a getter is seen by every holder, including
 * clones.
 */
package com.talvirio.sdk.core.ad;

import com.talvirio.sdk.export.entity.AdSize;

import java.util.ArrayList;

/**
 * A loaded banner.
 */
public class BannerAd extends AdBase {

    private AdSize adSize;

    private String clickThrough;

    /**
     * Null until set; the getter returns the very list held here.
     */
    private ArrayList<String> imptrackers;

    private ArrayList<String> clickTrackings;

    private long createTime;

    private long loadedTime;

    private boolean autoRefreshSupport;

    /**
     * A flag the bean only stores; nothing in this class sets it on its own.
     */
    private boolean impressionDelivered;

    public long getLoadedTime() {
        return loadedTime;
    }

    public void setLoadedTime(long loadedTime) {
        this.loadedTime = loadedTime;
    }

    public boolean isAutoRefreshSupport() {
        return autoRefreshSupport;
    }

    public void setAutoRefreshSupport(boolean autoRefreshSupport) {
        this.autoRefreshSupport = autoRefreshSupport;
    }

    public boolean isImpressionDelivered() {
        return impressionDelivered;
    }

    public void setImpressionDelivered(boolean impressionDelivered) {
        this.impressionDelivered = impressionDelivered;
    }
    public AdSize getAdSize() {
        return adSize;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public String getClickThrough() {
        return clickThrough;
    }

    public void setClickThrough(String clickThrough) {
        this.clickThrough = clickThrough;
    }

    public ArrayList<String> getImptrackers() {
        return imptrackers;
    }

    public void setImptrackers(ArrayList<String> imptrackers) {
        this.imptrackers = imptrackers;
    }

    public ArrayList<String> getClickTrackings() {
        return clickTrackings;
    }

    public void setClickTrackings(ArrayList<String> clickTrackings) {
        this.clickTrackings = clickTrackings;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }
}
