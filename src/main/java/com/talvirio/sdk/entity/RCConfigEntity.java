/*
 * Immutable holder of one placement's remote config, with every value kept as the raw string it
 * was given. The getters interpret values only when called: flag getters compare against "true",
 * count getters parse through toInt, and the Criteo getters parse the pb_criteo JSON again on each
 * call through criteoParam. The layer ids, boundaries and percents are returned unparsed, and the
 * caller reads them.
 */
package com.talvirio.sdk.entity;

import org.json.JSONObject;

/**
 * One placement's remote config values as RemoteConfigManager read them (all as the remote
 * strings). Flags are on only for the exact string "true"; counts read as 0 when not a number.
 * pb_criteo holds a JSON object with "appId" and "adUnitId".
 */
public class RCConfigEntity {
    private final String placementId;
    private final String adSource;
    private final String appId;
    private final String sourceId;
    private final String nativeBannerAdUnitId;
    private final String nativeBannerSource;
    private final String nativeBannerAppId;
    private final String mopubPreBid;
    private final String criteoPreBid;
    private final String noxPreBid;
    private final String offlineEnable;
    private final String appOpenEnable;
    private final String appOpenTimes;
    private final String appOpenInterval;
    private final String rtaEnable;
    private final String userLayerEnable;
    private final String commonLayerAdUnitId;
    private final String topLayerAdUnitId;
    private final String highLayerAdUnitId;
    private final String middleLayerAdUnitId;
    private final String lowLayerAdUnitId;
    private final String topBoundary;
    private final String highBoundary;
    private final String middleBoundary;
    private final String layerGoUpPercent;
    private final String layerGoDownPercentFirst;
    private final String layerGoDownPercentSecond;

    /**
     * Arguments are stored as given, with no checks, and any of them may be null; the parsing
     * getters then treat a null like an invalid value (false, 0 or null), while the plain getters
     * return it.
     */
    public RCConfigEntity(String placementId, String adSource, String appId, String sourceId, String nativeBannerAdUnitId,
                          String nativeBannerSource, String nativeBannerAppId, String mopubPreBid, String criteoPreBid,
                          String noxPreBid, String offlineEnable, String appOpenEnable, String appOpenTimes, String appOpenInterval,
                          String rtaEnable, String userLayerEnable, String commonLayerAdUnitId, String topLayerAdUnitId,
                          String highLayerAdUnitId, String middleLayerAdUnitId, String lowLayerAdUnitId, String topBoundary,
                          String highBoundary, String middleBoundary, String layerGoUpPercent, String layerGoDownPercentFirst,
                          String layerGoDownPercentSecond) {
        this.placementId = placementId;
        this.adSource = adSource;
        this.appId = appId;
        this.sourceId = sourceId;
        this.nativeBannerAdUnitId = nativeBannerAdUnitId;
        this.nativeBannerSource = nativeBannerSource;
        this.nativeBannerAppId = nativeBannerAppId;
        this.mopubPreBid = mopubPreBid;
        this.criteoPreBid = criteoPreBid;
        this.noxPreBid = noxPreBid;
        this.offlineEnable = offlineEnable;
        this.appOpenEnable = appOpenEnable;
        this.appOpenTimes = appOpenTimes;
        this.appOpenInterval = appOpenInterval;
        this.rtaEnable = rtaEnable;
        this.userLayerEnable = userLayerEnable;
        this.commonLayerAdUnitId = commonLayerAdUnitId;
        this.topLayerAdUnitId = topLayerAdUnitId;
        this.highLayerAdUnitId = highLayerAdUnitId;
        this.middleLayerAdUnitId = middleLayerAdUnitId;
        this.lowLayerAdUnitId = lowLayerAdUnitId;
        this.topBoundary = topBoundary;
        this.highBoundary = highBoundary;
        this.middleBoundary = middleBoundary;
        this.layerGoUpPercent = layerGoUpPercent;
        this.layerGoDownPercentFirst = layerGoDownPercentFirst;
        this.layerGoDownPercentSecond = layerGoDownPercentSecond;
    }

    /**
     * Trims before parsing, so " 5 " gives 5. A null, "", "abc", "2.5" or a number beyond int
     * range throws, and the catch turns that into 0, so a caller cannot tell a real 0 from a bad
     * value.
     */
    private static int toInt(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Parses criteoPreBid on every call, with no caching. Anything that makes parsing throw, such
     * as text that is not a JSON object, gives null. A valid object without the key gives
     * optString's empty string, and a non-string value comes back in its string form. For example,
     * {"appId":"a1"} gives "a1" for appId and "" for adUnitId.
     */
    private String criteoParam(String key) {
        try {
            return new JSONObject(criteoPreBid).optString(key);
        } catch (Exception e) {
            return null;
        }
    }

    public String getAdSource() {
        return adSource;
    }

    public String getAppId() {
        return appId;
    }

    /**
     * The adunit_id value: the network's ad unit, or the own source id for a Telnono placement.
     */
    public String getSourceId() {
        return sourceId;
    }

    public String getNativeBannerAdUnitId() {
        return nativeBannerAdUnitId;
    }

    public String getNativeBannerSource() {
        return nativeBannerSource;
    }

    public String getNativeBannerAppId() {
        return nativeBannerAppId;
    }

    public String getMopubPreBid() {
        return mopubPreBid;
    }

    /**
     * Returns the raw JSON text, unlike the two getters below, which each pick one key out of it.
     */
    public String getCriteoPreBidParams() {
        return criteoPreBid;
    }

    public String getCriteoPreBidAppId() {
        return criteoParam("appId");
    }

    public String getCriteoPreBidAdUnitId() {
        return criteoParam("adUnitId");
    }

    /**
     * The match is exact and case-sensitive, so "TRUE", " true" or null all read as false.
     */
    public boolean isNoxPreBidEnable() {
        return "true".equals(noxPreBid);
    }

    public boolean isOfflineEnable() {
        return "true".equals(offlineEnable);
    }

    /**
     * Reads as 0 when absent or not a whole number; see toInt.
     */
    public int getAppOpenTimes() {
        return toInt(appOpenTimes);
    }

    public int getAppOpenInterval() {
        return toInt(appOpenInterval);
    }

    /**
     * Returned as the raw string, not turned into a flag like the ones above.
     */
    public String getUserLayerEnable() {
        return userLayerEnable;
    }

    public String getCommonLayerAdUnitId() {
        return commonLayerAdUnitId;
    }

    public String getTopLayerAdUnitId() {
        return topLayerAdUnitId;
    }

    public String getHighLayerAdUnitId() {
        return highLayerAdUnitId;
    }

    public String getMiddleLayerAdUnitId() {
        return middleLayerAdUnitId;
    }

    public String getLowLayerAdUnitId() {
        return lowLayerAdUnitId;
    }

    /**
     * The boundaries and the percents below are raw strings that the caller must parse.
     */
    public String getTopBoundary() {
        return topBoundary;
    }

    public String getHighBoundary() {
        return highBoundary;
    }

    public String getMiddleBoundary() {
        return middleBoundary;
    }

    public String getLayerGoUpPercent() {
        return layerGoUpPercent;
    }

    public String getLayerGoDownPercentFirst() {
        return layerGoDownPercentFirst;
    }

    public String getLayerGoDownPercentSecond() {
        return layerGoDownPercentSecond;
    }
}
