/*
 * Picks a bidding candidate by asking each pool for its highest-CPM ad of the placement in any
 * format and returning the pricier of the two; a null id gives null, and the ads stay in their
 * pools.
 */
package com.talvirio.sdk.bidding;

import com.talvirio.sdk.cache.BackupAdPool;
import com.talvirio.sdk.cache.PrimaryAdPool;
import com.talvirio.sdk.core.ad.AdBase;

/**
 * The own waterfall's bid in a winner judgement: the ad with the highest CPM that the two pools
 * hold for the placement, read without taking it.
 */
public class NetworkBidManager {
    private static NetworkBidManager instance;

    public static synchronized NetworkBidManager getInstance() {
        if (instance == null) {
            instance = new NetworkBidManager();
        }
        return instance;
    }

    /**
     * The pools answer at once, so the time budget of the judgement (-1 for none) does not change
     * the result.
     */
    public AdBase getBestAd(String placementId, int timeOutCost) {
        if (placementId == null) {
            return null;
        }
        AdBase primary = PrimaryAdPool.getInstance().peekBestAd(placementId);
        AdBase backup = BackupAdPool.getInstance().peekBestAd(placementId);
        if (primary == null) {
            return backup;
        }
        if (backup == null) {
            return primary;
        }
        // On equal CPM the primary ad wins, since the backup needs a strictly higher value;
        // example: 2.0 against 2.0 returns primary.
        return backup.getCpm() > primary.getCpm() ? backup : primary;
    }
}
