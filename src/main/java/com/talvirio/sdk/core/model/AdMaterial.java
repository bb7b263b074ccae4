/*
 * Holds a creative's media and tracking data as plain fields with getters only. The class has no
 * setters, so nothing in it writes the fields; any field left unset stays null, and a list is null
 * rather than empty. Getters hand out the live ArrayList, and RewardedContext gives the same
 * AdMaterial to both the AdInfo2 and the RewardedVideoAd of a load, so a change made through one
 * getter is seen by every holder of that material.
 */
package com.talvirio.sdk.core.model;

import java.util.ArrayList;

/**
 * The creative of an own-network ad as the ad server sends it: media, click URL, and the URLs
 * reported at impression, click and each video event.
 */
public class AdMaterial {

    private String clickUrl;

    private String title;

    private String iconUrl;

    private String videoUrl;

    /**
     * Kept as the string received; nothing here parses it into a number or a time unit.
     */
    private String duration;

    private String webImageUrl;

    private String nativeImageUrl;

    /**
     * Impression and click tracker lists; like every list field, they are null unless set.
     */
    private ArrayList<String> impressionTrackers;

    private ArrayList<String> clickTrackers;

    private ArrayList<String> creativeViewUrls;

    /**
     * Start, quartile, midpoint and complete lists are separate fields; no ordering among them is
     * enforced here.
     */
    private ArrayList<String> startUrls;

    private ArrayList<String> firstQuartileUrls;

    private ArrayList<String> midpointUrls;

    private ArrayList<String> thirdQuartileUrls;

    private ArrayList<String> completeUrls;

    private ArrayList<String> closeUrls;

    private ArrayList<String> muteUrls;

    private ArrayList<String> unmuteUrls;

    private ArrayList<String> skipUrls;

    /**
     * Four end-card lists kept apart; any of them may be null while the others are set.
     */
    private ArrayList<String> endCardViewUrls;

    private ArrayList<String> altEndCardViewUrls;

    private ArrayList<String> webEndCardUrls;

    private ArrayList<String> nativeEndCardUrls;

    public String getClickUrl() {
        return clickUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public String getDuration() {
        return duration;
    }

    public String getWebImageUrl() {
        return webImageUrl;
    }

    public String getNativeImageUrl() {
        return nativeImageUrl;
    }

    /**
     * Returns the field itself, not a copy, so a caller that adds or removes entries changes this
     * material.
     */
    public ArrayList<String> getImpressionTrackers() {
        return impressionTrackers;
    }

    public ArrayList<String> getClickTrackers() {
        return clickTrackers;
    }

    public ArrayList<String> getCreativeViewUrls() {
        return creativeViewUrls;
    }

    public ArrayList<String> getStartUrls() {
        return startUrls;
    }

    public ArrayList<String> getFirstQuartileUrls() {
        return firstQuartileUrls;
    }

    public ArrayList<String> getMidpointUrls() {
        return midpointUrls;
    }

    public ArrayList<String> getThirdQuartileUrls() {
        return thirdQuartileUrls;
    }

    public ArrayList<String> getCompleteUrls() {
        return completeUrls;
    }

    public ArrayList<String> getCloseUrls() {
        return closeUrls;
    }

    public ArrayList<String> getMuteUrls() {
        return muteUrls;
    }

    public ArrayList<String> getUnmuteUrls() {
        return unmuteUrls;
    }

    public ArrayList<String> getSkipUrls() {
        return skipUrls;
    }

    public ArrayList<String> getEndCardViewUrls() {
        return endCardViewUrls;
    }

    public ArrayList<String> getAltEndCardViewUrls() {
        return altEndCardViewUrls;
    }

    public ArrayList<String> getWebEndCardUrls() {
        return webEndCardUrls;
    }

    public ArrayList<String> getNativeEndCardUrls() {
        return nativeEndCardUrls;
    }
}
