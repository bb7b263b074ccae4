/*
 * Gson bean nested in PlacementEntity; either pool is null when the server omits it, so a
 * placement may end up with one pool or none.
 */
package com.talvirio.sdk.entity;

/**
 * The own waterfall of a placement as the ad server sends it: the primary pool (high) and the
 * backup pool (low).
 */
public class TelnonoMediationConfig {
    private RequestPool highRequestPool;
    private RequestPool lowRequestPool;

    public RequestPool getHighRequestPool() {
        return highRequestPool;
    }

    public void setHighRequestPool(RequestPool highRequestPool) {
        this.highRequestPool = highRequestPool;
    }

    public RequestPool getLowRequestPool() {
        return lowRequestPool;
    }

    public void setLowRequestPool(RequestPool lowRequestPool) {
        this.lowRequestPool = lowRequestPool;
    }
}
