/*
 * Plain data holder extending AdBase with the text, images, link and trackers of one native ad,
 * plus its load time and shown flag; it has no behavior beyond getters and setters. Tracker lists
 * are stored and returned by reference, so a change made to a list through either side is seen by
 * the other.
 */
package com.talvirio.sdk.core.entity;

import java.util.ArrayList;

import com.talvirio.sdk.core.ad.AdBase;

/**
 * A loaded native ad; templateType -1 is a custom layout.
 */
public class NativeAd2 extends AdBase {

    /**
     * -1 until an index is assigned; no other default is given here.
     */
    private int index = -1;

    private String linkUrl;

    /**
     * Stays null when never set; the getters return whatever list was last passed in.
     */
    private ArrayList<String> imptrackers;

    private ArrayList<String> clickTrackers;

    private int templateType;

    /**
     * Set by whoever loads the ad; this class fixes no unit or clock for it.
     */
    private long loadedTime;

    /**
     * Starts false, and only setShowed changes it; nothing here resets it.
     */
    private boolean showed;

    private String title;

    private String desc;

    private String iconUrl;

    /**
     * The rating is kept as text, so no number format or range is checked.
     */
    private String rating;

    private String imageUrl;

    public int getTemplateType() {
        return templateType;
    }

    public void setTemplateType(int templateType) {
        this.templateType = templateType;
    }

    public long getLoadedTime() {
        return loadedTime;
    }

    public void setLoadedTime(long loadedTime) {
        this.loadedTime = loadedTime;
    }

    public boolean isShowed() {
        return showed;
    }

    public void setShowed(boolean showed) {
        this.showed = showed;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getRating() {
        return rating;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public void setLinkUrl(String linkUrl) {
        this.linkUrl = linkUrl;
    }

    public ArrayList<String> getImptrackers() {
        return imptrackers;
    }

    public void setImptrackers(ArrayList<String> imptrackers) {
        this.imptrackers = imptrackers;
    }

    public ArrayList<String> getClickTrackers() {
        return clickTrackers;
    }

    public void setClickTrackers(ArrayList<String> clickTrackers) {
        this.clickTrackers = clickTrackers;
    }
}
