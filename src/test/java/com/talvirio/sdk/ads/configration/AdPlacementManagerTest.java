/*
 * A new AdPlacementManager is given one banner source and one rewarded source, and the same
 * objects must come back by id, with the banner reachable through both getCachedBanner and
 * getAdById.
 */
package com.talvirio.sdk.ads.configration;

import static org.junit.Assert.assertSame;

import com.talvirio.sdk.core.ad.BannerAd;
import com.talvirio.sdk.core.ad.RewardedVideoAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The sources the cache pipeline adds are found again by ad id (the action log reads banners
 * through getCachedBanner, draw ads through getAdById).
 */
@RunWith(RobolectricTestRunner.class)
public class AdPlacementManagerTest {

    @Test
    public void addedBannerAndRewardedSourcesAreFoundByAdId() {
        // A new manager rather than getInstance(), so the shared singleton is left untouched.
        AdPlacementManager manager = new AdPlacementManager();
        BannerAd banner = new BannerAd();
        RewardedVideoAd rewarded = new RewardedVideoAd();

        manager.addBannerSource("b1", banner);
        manager.addRewardedVideoAdSource("r1", rewarded);

        assertSame(banner, manager.getCachedBanner("b1"));
        assertSame(banner, manager.getAdById("b1"));
        // assertSame checks identity, so getAdById returns the stored object for either kind, not
        // a copy.
        assertSame(rewarded, manager.getAdById("r1"));
    }
}
