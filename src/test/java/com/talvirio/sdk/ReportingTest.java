/*
 * Checks that ad events reach their reporting paths: the impression and click of an adapter-shown
 * native ad, and a paid interstitial impression. Each test starts from a freshly initialized SDK.
 * That SDK runs against an AdServerStandIn that records every request. Asynchronous work is driven
 * by idling the Robolectric main looper in polling loops. The helper paths() turns the recorded
 * requests into "METHOD path" strings, so the assertions can compare whole lists and catch both
 * duplicates and order.
 */
package com.talvirio.sdk;

import static com.talvirio.sdk.TestSupport.clearStatic;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvirio.sdk.ads.configration.AdPlacementManager;
import com.talvirio.sdk.ads.configration.AdapterManager;
import com.talvirio.sdk.ads.mediation.AbstractAdapter;
import com.talvirio.sdk.ads.mediation.AdListLoadCallback;
import com.talvirio.sdk.ads.nativead.custom.CustomNoxNativeView;
import com.talvirio.sdk.ads.openads.FullScreenAdState;
import com.talvirio.sdk.config.SDKConfigManager;
import com.talvirio.sdk.core.RevenueTracker;
import com.talvirio.sdk.core.ad.AdBase;
import com.talvirio.sdk.core.ad.InterstitialAd2;
import com.talvirio.sdk.core.entity.NativeAd2;
import com.talvirio.sdk.core.listener.InterstitialLoadListener;
import com.talvirio.sdk.core.listener.InterstitialShowListener;
import com.talvirio.sdk.entity.AdUnitEntity;
import com.talvirio.sdk.entity.PlacementEntity;
import com.talvirio.sdk.export.entity.AdSize;
import com.talvirio.sdk.export.listener.OnAdRevenueListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import adserver.AdServerStandIn;

/**
 * Job 9: the impression and the click of a Telnono native ad shown in the host's view reach the ad
 * server stand-in with the ad's impression (2001) and click (2002) trackers, and a paid AdMob
 * impression reaches the listener that setAdRevenueListener set.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportingTest {
    private AdServerStandIn server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // The server is started before init, so the configuration fetch that init triggers has
        // something to reach.
        server = new AdServerStandIn().sources("Telnono", "AdMob");
        server.start();
        // The static singletons survive between tests, so they are cleared before init builds new
        // ones. AdapterManager is reset as well so its adapters are created for this SDK instance.
        clearStatic(NoxSdkImpl.class, "instance");
        clearStatic(AdSdkFacade.class, "delegate");
        clearStatic(SDKConfigManager.class, "instance");
        AdapterManager.instance = null;
        // A shown interstitial may leave the full-screen flag set, which is why it is cleared
        // before each test.
        FullScreenAdState.getInstance().setFullScreenShowing(false);
        // as the host app does: init from its Activity, whose screen the AdMob interstitial uses
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdSdkFacade.getInstance().init(activity, "tok-r", "key-r");
    }

    @After
    public void tearDown() throws Exception {
        // setUp never resets RevenueTracker, so the listener set by the revenue test would
        // otherwise stay in place for later tests.
        RevenueTracker.getInstance().setRevenueListener(null);
        FullScreenAdState.getInstance().setFullScreenShowing(false);
        server.shutdown();
    }

    /**
     * Registers the placement in the shared AdPlacementManager under its id and returns it for the
     * adapter calls.
     */
    private static PlacementEntity placement(String id, int adType) {
        PlacementEntity placement = new PlacementEntity();
        placement.setPlacementId(id);
        placement.setAdType(adType);
        AdPlacementManager.getInstance().addPlacement(id, placement);
        return placement;
    }

    /**
     * Polls for up to 5 seconds until at least one request under the prefix has arrived, idling
     * the main looper every 20 ms so that posted callbacks run. Once the first match arrives it
     * returns immediately, so it does not wait for later requests; the caller's own loop must do
     * that. On timeout it returns whatever was received, possibly an empty list, and the assertion
     * then shows what was missing.
     */
    private List<String> paths(String prefix) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (server.received(prefix).isEmpty() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        List<String> list = new ArrayList<>();
        for (AdServerStandIn.Received r : server.received(prefix)) {
            list.add(r.method + " " + r.path);
        }
        return list;
    }

    @Test
    public void theImpressionAndTheClickOfAShownNativeAdFireTheirOwnTrackers() throws Exception {
        // AdPlacementManager is not cleared in this class, so a fresh adId per run keeps the
        // addNativeSource entry below from colliding with an earlier one.
        String adId = "rp-" + System.nanoTime();
        // Both tracker URLs point back at the same server under /track/, so a single prefix query
        // sees the impression and the click in the order they arrived.
        server.answer("/ssp/ws/sdk/native", null, "{\"data\":[{\"adId\":\"" + adId + "\",\"title\":\"Own native\","
                + "\"linkUrl\":\"" + server.url("/land") + "\",\"imptrackers\":[\"" + server.url("/track/imp") + "\"],"
                + "\"clickTrackers\":[\"" + server.url("/track/click") + "\"]}]}");
        PlacementEntity placement = placement("rp_native", 2);
        AdUnitEntity unit = new AdUnitEntity();
        unit.setAdSource("Telnono");
        unit.setSourceId("rp_native");
        AbstractAdapter adapter = AdapterManager.getInstance().getAdapter("Telnono");
        final List<NativeAd2> loaded = new ArrayList<>();
        // onLoadFailed records nothing, so a failed load shows up only as an empty list at the
        // size assertion.
        adapter.loadAdapterNativeAd(unit, new AdSize(), placement, -1, new AdListLoadCallback() {
            @Override
            public void onLoadFailed(int errorCode, String errorMessage) {
            }

            @Override
            public void onAdsLoaded(List<NativeAd2> nativeAds) {
                loaded.addAll(nativeAds);
            }
        });
        // Loading runs off the test thread. The loop waits up to 10 seconds for onAdsLoaded,
        // idling the main looper so a delivery posted there can run.
        long end = System.currentTimeMillis() + 10000;
        while (loaded.isEmpty() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertEquals(1, loaded.size());
        // as the own waterfall keeps a loaded native (AdRequestExecutor)
        AdPlacementManager.getInstance().addNativeSource(adId, loaded.get(0));

        // The title and icon carry the ids the native view binds by. The title is later the click
        // target.
        LinearLayout child = new LinearLayout(activity);
        TextView title = new TextView(activity);
        title.setId(R.id.nox_native_title);
        child.addView(title);
        FrameLayout icon = new FrameLayout(activity);
        icon.setId(R.id.nox_native_icon);
        child.addView(icon);
        CustomNoxNativeView view = new CustomNoxNativeView(activity);
        view.setNativeChildView(child);
        // The view is attached to the activity's window before the show call.
        activity.setContentView(view);
        adapter.showAdapterNativeAd(view, loaded.get(0), null);
        ShadowLooper.idleMainLooper();

        // Comparing the whole list means a second impression hit would also fail the test.
        assertEquals("[GET /track/imp]", paths("/track/").toString());
        assertEquals("[POST /ssp/ws/sdk/actionlog?actionType=2001]", paths("/ssp/ws/sdk/actionlog").toString());

        // The click is reported asynchronously. paths() for the action log would return at once
        // because the 2001 entry is already there, so this loop waits until a second /track/
        // request and a 2002 entry are both present, for at most 5 seconds.
        title.performClick();
        long until = System.currentTimeMillis() + 5000;
        while ((server.received("/track/").size() < 2 || !paths("/ssp/ws/sdk/actionlog").toString().contains("actionType=2002"))
                && System.currentTimeMillis() < until) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // The order is asserted as well: the impression tracker fires before the click tracker.
        assertEquals("[GET /track/imp, GET /track/click]", paths("/track/").toString());
        assertTrue(paths("/ssp/ws/sdk/actionlog").toString().contains("POST /ssp/ws/sdk/actionlog?actionType=2002"));
    }

    @Test
    public void aPaidImpressionReachesTheRevenueListenerSetThroughTheFacade() throws Exception {
        final List<AdBase> paid = new ArrayList<>();
        // The listener is set through the facade before anything loads, so the test can also show
        // that loading alone reports no revenue.
        AdSdkFacade.getInstance().setAdRevenueListener(new OnAdRevenueListener() {
            @Override
            public void onPaid(AdBase ad) {
                paid.add(ad);
            }
        });
        AdUnitEntity unit = new AdUnitEntity();
        unit.setAdSource("AdMob");
        unit.setSourceId("rp/unit");
        unit.setCpm(2.5f);
        AbstractAdapter adapter = AdapterManager.getInstance().getAdapter("AdMob");
        final List<InterstitialAd2> loaded = new ArrayList<>();
        adapter.loadAdapterInterstitialAd(unit, null, placement("rp_inter", 5), new InterstitialLoadListener() {
            @Override
            public void onInterstitialLoadFailed(int errorCode, String errorMessage) {
            }

            @Override
            public void onInterstitialLoadSuccess(InterstitialAd2 interstitialAd) {
                loaded.add(interstitialAd);
            }
        });
        // One idle is enough here because the AdMob adapter's load success must already be
        // delivered on the main looper once it runs.
        ShadowLooper.idleMainLooper();
        assertEquals(1, loaded.size());
        assertTrue(paid.isEmpty());

        final List<String> errors = new ArrayList<>();
        // Any show error is recorded so it can serve as the failure message if no paid event
        // arrives.
        adapter.showAdapterInterstitialAd(loaded.get(0), new InterstitialShowListener() {
            @Override
            public void onInterstitialClick() {
            }

            @Override
            public void onInterstitialClose() {
            }

            @Override
            public void onInterstitialError(int errorCode, String errorMessage) {
                errors.add(errorMessage);
            }

            @Override
            public void onInterstitialImpression() {
            }
        });
        // No idling happens between the show and this check, so the paid callback must come within
        // showAdapterInterstitialAd itself.
        assertEquals(errors.toString(), 1, paid.size());
        assertEquals("rp_inter", paid.get(0).getPlacementId());
        // The expected 0.0025 equals the unit's CPM of 2.5 divided by 1000.
        assertEquals(0.0025, paid.get(0).getRevenue(), 1e-9);
        assertEquals("USD", paid.get(0).getCurrency());
    }
}
