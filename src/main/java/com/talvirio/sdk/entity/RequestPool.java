/*
 * Gson bean for one request pool, filled from the server's waterfall config.
 */
package com.talvirio.sdk.entity;

import java.util.List;

/**
 * One request pool of a placement's waterfall: its ad units in request order and the number of
 * ads the pool may hold.
 */
public class RequestPool {
    /**
     * Reads as 0 when the server omits it, because Gson leaves primitive fields at their default.
     */
    private int cacheNum;
    /**
     * Null when absent; when present, the list order is the order in which the ad units are
     * requested.
     */
    private List<AdUnitEntity> adRequestSettings;

    public int getCacheNum() {
        return cacheNum;
    }

    public void setCacheNum(int cacheNum) {
        this.cacheNum = cacheNum;
    }

    public List<AdUnitEntity> getAdRequestSettings() {
        return adRequestSettings;
    }

    public void setAdRequestSettings(List<AdUnitEntity> adRequestSettings) {
        this.adRequestSettings = adRequestSettings;
    }
}
