/*
 * Checks the interstitial cache's two pools and the winner picked from them. Ads enter with a flag
 * (1 for the primary pool, 0 for the backup pool) and a sort position. Takes drain the primary
 * pool by ascending position and then the backup pool, and the counts follow each pool. A wait
 * listener is called once, when its placement first gets an ad, or at once if an ad is already
 * cached, and never after removal. Each test uses its own placement id because the managers are
 * process-wide singletons that keep state between tests.
 */
package com.talvirio.sdk.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.talvirio.sdk.bidding.BiddingManager;
import com.talvirio.sdk.core.ad.InterstitialAd2;
import com.talvirio.sdk.core.bidding.cache.CachedSourceEntry;
import com.talvirio.sdk.core.bidding.cache.SourceCacheManager;
import com.talvirio.sdk.core.bidding.record.AdRecord;
import com.talvirio.sdk.entity.PlacementEntity;
import com.talvirio.sdk.export.listener.OnWaitListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The own waterfall's cache: the two pools behind cache.AdCacheManager, the waits it wakes, and
 * the winner BiddingManager picks among the pools, the DSP bid and the mediation cache.
 */
@RunWith(RobolectricTestRunner.class)
public class AdCachePoolTest {

    /**
     * Ad type 5 is the type every placement in this file uses for its interstitials.
     */
    private static PlacementEntity placement(String id) {
        PlacementEntity placement = new PlacementEntity();
        placement.setPlacementId(id);
        placement.setAdType(5);
        return placement;
    }

    /**
     * The fixed network source name lets the winner test check the platform, and cpm becomes the
     * pooled ad's waterfall price.
     */
    private static InterstitialAd2 ad(String pid, String adId, float cpm) {
        InterstitialAd2 ad = new InterstitialAd2();
        ad.setPlacementId(pid);
        ad.setAdId(adId);
        ad.setNetworkSourceName("Telnono");
        ad.setCpm(cpm);
        return ad;
    }

    /**
     * Records every placement id passed to waitBack, so a test can count how often a wait was
     * answered.
     */
    private static class Waiter implements OnWaitListener {
        final List<String> calls = new ArrayList<>();

        @Override
        public void waitBack(String placementId) {
            calls.add(placementId);
        }
    }

    @Test
    public void poolsTakeInSortOrderCountPerPoolAndWakeAWaitOnce() {
        AdCacheManager cache = AdCacheManager.getInstance();
        PlacementEntity p = placement("pool_p1");
        Waiter waiter = new Waiter();
        // Registering before anything is cached gives no call, as the next assert shows.
        WaitListenerManager.getInstance().addWaitListener("pool_p1", waiter);
        assertEquals(0, waiter.calls.size());

        InterstitialAd2 second = ad("pool_p1", "a2", 1f);
        InterstitialAd2 first = ad("pool_p1", "a1", 1f);
        InterstitialAd2 backup = ad("pool_p1", "b1", 1f);
        // The fifth argument is the sort position, as the take order below shows: "second" has
        // position 5 and "first" has 1, so "first" must come out first though it is loaded later.
        cache.loadInterstitialCache(1, null, p, -1, 5, second);
        cache.loadInterstitialCache(1, null, p, -1, 1, first);
        // The backup ad has position 0, lower than both primaries, yet it is taken last, because
        // pool order comes before position.
        cache.loadInterstitialCache(0, null, p, -1, 0, backup);
        // a flag other than 1 (primary) or 0 (backup) caches nothing
        cache.loadInterstitialCache(7, null, p, -1, 0, ad("pool_p1", "x", 1f));

        // Three ads were cached but the waiter ran once, only for the first of them.
        assertEquals(1, waiter.calls.size());
        assertEquals(3, cache.countCachedAds("pool_p1"));
        assertEquals(2, cache.countPrimaryCache("pool_p1"));
        assertEquals(1, cache.countBackupCache("pool_p1"));

        // primary first, lowest sort position first, then the backup pool
        assertSame(first, cache.takeInterstitial("pool_p1"));
        assertSame(second, cache.takeInterstitial("pool_p1"));
        assertSame(backup, cache.takeInterstitial("pool_p1"));
        // An empty placement gives null rather than throwing, and draining it does not call the
        // waiter again.
        assertNull(cache.takeInterstitial("pool_p1"));
        assertEquals(0, cache.countCachedAds("pool_p1"));
        assertEquals(1, waiter.calls.size());
    }

    @Test
    public void aWaitOnACachedPlacementAnswersAtOnceAndARemovedWaitNever() {
        AdCacheManager cache = AdCacheManager.getInstance();
        PlacementEntity p = placement("pool_p2");
        Waiter removed = new Waiter();
        WaitListenerManager.getInstance().addWaitListener("pool_p2", removed);
        // The listener is removed before any ad arrives, so the caching call below must reach
        // nobody.
        WaitListenerManager.getInstance().removeWaitListener("pool_p2");

        cache.loadInterstitialCache(1, null, p, -1, 0, ad("pool_p2", "a", 1f));
        assertEquals(0, removed.calls.size());

        Waiter late = new Waiter();
        WaitListenerManager.getInstance().addWaitListener("pool_p2", late);
        // The late listener is answered inside addWaitListener itself, because an ad for this
        // placement is already cached.
        assertEquals(1, late.calls.size());
        assertEquals("pool_p2", late.calls.get(0));
    }

    @Test
    public void theWinnerIsTheHighestPriceAndTheDspWinsATie() {
        PlacementEntity p = placement("win_p1");
        // With nothing pooled and no DSP entry, getWinner still returns a record, with a null
        // platform.
        AdRecord none = BiddingManager.getInstance().getWinner("win_p1");
        assertNull(none.getWinPlatform());

        InterstitialAd2 pooled = ad("win_p1", "w1", 3f);
        AdCacheManager.getInstance().loadInterstitialCache(1, null, p, -1, 0, pooled);
        CachedSourceEntry dsp = new CachedSourceEntry();
        dsp.setPrice(2.5f);
        dsp.setSourceName("dsp-a");
        SourceCacheManager.getInstance().putEntry("win_p1", dsp);

        // Pooled cpm 3 beats the DSP's 2.5, so the waterfall ad wins, while the record still
        // carries the losing DSP's source and price; getAdInfo then returns this same record
        // object.
        AdRecord record = BiddingManager.getInstance().getWinner("win_p1");
        assertEquals("Telnono", record.getWinPlatform());
        assertSame(pooled, record.getPayload());
        assertEquals(3f, record.getWinPrice(), 0.0001f);
        assertEquals("dsp-a", record.getDspSource());
        assertEquals(2.5f, record.getDspPrice(), 0.0001f);
        assertEquals(3f, record.getWaterfallPrice(), 0.0001f);
        assertSame(record, BiddingManager.getInstance().getAdInfo("win_p1"));

        // The entry is changed in place after putEntry, and the payload assert shows the cache
        // holds this same object. At 3 against 3 the DSP wins the tie, and the win network becomes
        // its source name.
        dsp.setPrice(3f);
        record = BiddingManager.getInstance().getWinner("win_p1");
        assertEquals("TelnonoDsp", record.getWinPlatform());
        assertSame(dsp, record.getPayload());
        assertEquals("dsp-a", record.getWinNetwork());
        // Removes the DSP entry so later tests that read this singleton do not see it.
        SourceCacheManager.getInstance().removeEntry("win_p1");
    }
}
