/*
 * Data bean with a no-argument constructor and a getter and setter for every field; it holds
 * values only and performs no checks or conversions. Numbers default to 0, flags to false and
 * strings to null, so a unit missing a value reads as the zero default rather than failing. The
 * fields group into the unit and its network ids, ordering and price, banner refresh flags, loop
 * timing, pool and concurrency settings, and pre-bid settings.
 */
package com.talvirio.sdk.entity;

/**
 * One ad unit of a placement as the ad server sends it: the network (adSource), its ids and the
 * waterfall settings.
 */
public class AdUnitEntity {

    /**
     * Stored in seconds as received; 0 when unset, and nothing here converts it.
     */
    private int timeout;

    /**
     * The unit id, sourceId and networkAppId are independent strings; none is derived from
     * another.
     */
    private String adUnitId;

    /**
     * Network name as a string; any value is accepted.
     */
    private String adSource;

    private String sourceId;

    private String networkAppId;

    /**
     * Float price value; an absent value reads as 0, the same as a real zero.
     */
    private float cpm;

    /**
     * type and adUnitType are two separate ints with no link enforced between them.
     */
    private int type;

    private int adUnitType;

    /**
     * Ordering key of the unit; equal values on several units are not prevented here.
     */
    private int sortPosition;

    /**
     * Two independent refresh flags, one plain and one prefixed "third"; both false by default.
     */
    private boolean bannerAutoRefreshSupport;

    private boolean thirdBannerAutoRefreshSupport;

    /**
     * totalLoopTime and loopTime are stored as given; nothing enforces that one bounds the other
     * or that either is positive.
     */
    private int totalLoopTime;

    private int loopTime;

    /**
     * An int flag rather than a boolean, so any number is accepted.
     */
    private int cachePoolFlag;

    /**
     * 0 when unset; no minimum is applied here.
     */
    private int concurrentNum;

    /**
     * preBid and bidKeywords are set separately; bidKeywords may be null whatever preBid holds.
     */
    private boolean preBid;

    private String bidKeywords;

    /**
     * A second bid flag with its own unit id string; the flag and id are not checked against each
     * other.
     */
    private boolean criteoBid;

    private String criteoAdUnitId;

    public AdUnitEntity() {
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdSource() {
        return adSource;
    }

    public void setAdSource(String adSource) {
        this.adSource = adSource;
    }

    public String getSourceId() {
        return sourceId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public String getNetworkAppId() {
        return networkAppId;
    }

    public void setNetworkAppId(String networkAppId) {
        this.networkAppId = networkAppId;
    }

    public float getCpm() {
        return cpm;
    }

    public void setCpm(float cpm) {
        this.cpm = cpm;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getAdUnitType() {
        return adUnitType;
    }

    public void setAdUnitType(int adUnitType) {
        this.adUnitType = adUnitType;
    }

    public int getSortPosition() {
        return sortPosition;
    }

    public void setSortPosition(int sortPosition) {
        this.sortPosition = sortPosition;
    }

    public boolean isBannerAutoRefreshSupport() {
        return bannerAutoRefreshSupport;
    }

    public void setBannerAutoRefreshSupport(boolean bannerAutoRefreshSupport) {
        this.bannerAutoRefreshSupport = bannerAutoRefreshSupport;
    }

    public boolean isThirdBannerAutoRefreshSupport() {
        return thirdBannerAutoRefreshSupport;
    }

    public void setThirdBannerAutoRefreshSupport(boolean thirdBannerAutoRefreshSupport) {
        this.thirdBannerAutoRefreshSupport = thirdBannerAutoRefreshSupport;
    }

    public int getTotalLoopTime() {
        return totalLoopTime;
    }

    public void setTotalLoopTime(int totalLoopTime) {
        this.totalLoopTime = totalLoopTime;
    }

    public int getLoopTime() {
        return loopTime;
    }

    public void setLoopTime(int loopTime) {
        this.loopTime = loopTime;
    }

    public int getCachePoolFlag() {
        return cachePoolFlag;
    }

    public void setCachePoolFlag(int cachePoolFlag) {
        this.cachePoolFlag = cachePoolFlag;
    }

    public int getConcurrentNum() {
        return concurrentNum;
    }

    public void setConcurrentNum(int concurrentNum) {
        this.concurrentNum = concurrentNum;
    }

    /**
     * Load timeout of the unit in seconds.
     */
    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public boolean isPreBid() {
        return preBid;
    }

    public void setPreBid(boolean preBid) {
        this.preBid = preBid;
    }

    public String getBidKeywords() {
        return bidKeywords;
    }

    public void setBidKeywords(String bidKeywords) {
        this.bidKeywords = bidKeywords;
    }

    public boolean isCriteoBid() {
        return criteoBid;
    }

    public void setCriteoBid(boolean criteoBid) {
        this.criteoBid = criteoBid;
    }

    public String getCriteoAdUnitId() {
        return criteoAdUnitId;
    }

    public void setCriteoAdUnitId(String criteoAdUnitId) {
        this.criteoAdUnitId = criteoAdUnitId;
    }
}
