/*
 * Mutable holder for one VAST ad. The text fields and tracking lists hold what parsing found.
 * Several getters are aliases under the names callers use: getAdId for getId, getWrapperUrl for
 * the tag URI, getClickUrl for the click-through, and getMediaFile for the best media file. The
 * media file and companion lists are created once and filled in place through their getters. The
 * chosen best entries are stored separately through their own setters, since nothing in this class
 * picks them.
 */
package com.talvirio.sdk.agreement.vast;

import com.talvirio.sdk.manager.ImageSize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One parsed VAST ad, as VastParser fills it and VastPlayerController plays it. The media file and
 * companion lists are never null; the best of each is chosen by size while parsing.
 */
public class AdInfo2 {
    private String id;
    private String placementId;
    private ImageSize imageSize;
    /**
     * True when the ad points at another VAST document through vastAdTagUri instead of carrying
     * the creative itself.
     */
    private boolean wrapper;
    private String vastAdTagUri;
    private String adSystem;
    private String adTitle;
    private String description;
    /**
     * Kept as the raw string, with no conversion to seconds here.
     */
    private String duration;
    private String clickThrough;
    /**
     * Impressions, click trackings and tracking events stay null until they are set or added to,
     * so callers of their getters must handle null.
     */
    private ArrayList<String> impressions;
    private ArrayList<String> clickTrackings;
    /**
     * Each tracking event name maps to its list of URLs.
     */
    private HashMap<String, List<String>> trackingEvents;
    /**
     * Final and created with the object, so getMediaFiles and getCompanions never return null and
     * callers add to them directly.
     */
    private final ArrayList<VastEvent> mediaFiles = new ArrayList<>();
    private final ArrayList<VastCompanion> companions = new ArrayList<>();
    /**
     * Null until set, even when mediaFiles has entries.
     */
    private VastEvent bestMediaFile;
    private VastCompanion bestCompanion;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /** The vast id under which AgreementManager keeps the ad. */
    public String getAdId() {
        return id;
    }

    public String getPlacementId() {
        return placementId;
    }

    public void setPlacementId(String placementId) {
        this.placementId = placementId;
    }

    public ImageSize getImageSize() {
        return imageSize;
    }

    public void setImageSize(ImageSize imageSize) {
        this.imageSize = imageSize;
    }

    public boolean isWrapper() {
        return wrapper;
    }

    public void setWrapper(boolean wrapper) {
        this.wrapper = wrapper;
    }

    public void setVastAdTagUri(String vastAdTagUri) {
        this.vastAdTagUri = vastAdTagUri;
    }

    /** The VASTAdTagURI of a wrapper, which AgreementLoadTask follows. */
    public String getWrapperUrl() {
        return vastAdTagUri;
    }

    public String getAdSystem() {
        return adSystem;
    }

    public void setAdSystem(String adSystem) {
        this.adSystem = adSystem;
    }

    public String getAdTitle() {
        return adTitle;
    }

    public void setAdTitle(String adTitle) {
        this.adTitle = adTitle;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public void setClickThrough(String clickThrough) {
        this.clickThrough = clickThrough;
    }

    /** The ClickThrough URL of the linear creative. */
    public String getClickUrl() {
        return clickThrough;
    }

    public ArrayList<String> getImpressions() {
        return impressions;
    }

    public void setImpressions(List<String> impressions) {
        // Copies the given list, so later changes to the caller's list do not reach this ad. Null
        // clears the field.
        this.impressions = impressions == null ? null : new ArrayList<>(impressions);
    }

    public void addImpression(String impression) {
        // The first add creates the list, so adding also works after the field was set to null.
        if (impressions == null) {
            impressions = new ArrayList<>();
        }
        impressions.add(impression);
    }

    public ArrayList<String> getClickTrackings() {
        return clickTrackings;
    }

    public void setClickTrackings(List<String> clickTrackings) {
        this.clickTrackings = clickTrackings == null ? null : new ArrayList<>(clickTrackings);
    }

    public void addClickTracking(String clickTracking) {
        if (clickTrackings == null) {
            clickTrackings = new ArrayList<>();
        }
        clickTrackings.add(clickTracking);
    }

    public HashMap<String, List<String>> getTrackingEvents() {
        return trackingEvents;
    }

    public void setTrackingEvents(Map<String, List<String>> trackingEvents) {
        // A shallow copy: the map is new, but the URL lists inside it are the caller's own.
        this.trackingEvents = trackingEvents == null ? null : new HashMap<>(trackingEvents);
    }

    public ArrayList<VastEvent> getMediaFiles() {
        // Returned without copying, so changes made through it change this ad.
        return mediaFiles;
    }

    public VastEvent getBestMediaFile() {
        return bestMediaFile;
    }

    public void setBestMediaFile(VastEvent bestMediaFile) {
        this.bestMediaFile = bestMediaFile;
    }

    /** The media file the player plays: the best one by size. */
    public VastEvent getMediaFile() {
        // Reads the same field as getBestMediaFile, so it returns null until a best file is set,
        // whatever mediaFiles holds.
        return bestMediaFile;
    }

    public VastCompanion getBestCompanion() {
        return bestCompanion;
    }

    public void setBestCompanion(VastCompanion bestCompanion) {
        this.bestCompanion = bestCompanion;
    }

    public ArrayList<VastCompanion> getCompanions() {
        return companions;
    }
}
