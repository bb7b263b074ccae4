/*
 * Runs the remote-config pipeline end to end against a MockWebServer set as the API host, with
 * Firebase Remote Config values set by the test. setUp installs a dispatcher that answers the
 * placement request for rc_inter with an interstitial placement and every other request with a
 * bare success. It also clears the SDK's static singletons so each test starts from a fresh init,
 * and seeds keys made of a prefix plus the placement id. The tests poll the main looper until the
 * background fetch reports ready. They read the cache's private banner and showing maps by
 * reflection to check banner expiry and show state.
 */
package com.talvirio.sdk.cache2;

import static com.talvirio.sdk.TestSupport.clearStatic;
import static com.talvirio.sdk.TestSupport.interstitialRecorder;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.talvirio.sdk.AdCacheFetcher;
import com.talvirio.sdk.AdSdkFacade;
import com.talvirio.sdk.NoxSdkImpl;
import com.talvirio.sdk.config.manager.AdConfigManager;
import com.talvirio.sdk.core.ad.BannerAd;
import com.talvirio.sdk.entity.PlacementEntity;
import com.talvirio.sdk.export.listener.OnAdCacheStartListener;
import com.talvirio.sdk.export.listener.OnInterstitialShowListener;
import com.talvirio.sdk.export.listener.OnWaitListener;
import com.talvirio.sdk.web.config.ApiUrls;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Pipeline B: remote config names the placement's one network; the fetch loads it through
 * AdLoader2, AdCacheManager and MediationLoader on the network's "Mediation" adapter, and the
 * placement becomes ready. A placement whose remote source is "Telnono" maps to its own source id
 * and stays on the own waterfall.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteConfigPipelineTest {
    private MockWebServer server;

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The placement id travels in the request body, so the body is read as well as the
                // path to tell this placement's request apart.
                String body = request.getBody().readUtf8();
                if (request.getPath().startsWith("/ssp/ws/sdk/placement") && body.contains("rc_inter")) {
                    return new MockResponse().setBody("{\"code\":0,\"msg\":\"\",\"placementId\":\"rc_inter\",\"adType\":5}");
                }
                // Every other request gets code 0 with no placement data.
                return new MockResponse().setBody("{\"code\":0,\"msg\":\"\"}");
            }
        });
        server.start();
        ApiUrls.setHost("http://127.0.0.1:" + server.getPort());
        // Each pair names a class and its static field to clear; without this, an instance left by
        // an earlier test would survive and the init below would not start fresh.
        for (String[] f : new String[][]{{"com.talvirio.sdk.NoxSdkImpl", "instance"}, {"com.talvirio.sdk.AdSdkFacade", "delegate"},
                {"com.talvirio.sdk.config.SDKConfigManager", "instance"}}) {
            clearStatic(Class.forName(f[0]), f[1]);
        }
        // Keys are a prefix followed by the placement id. rc_inter names an outside network, while
        // rc_nox names the own network with a source id as its ad unit.
        Map<String, String> values = new HashMap<>();
        values.put("source_rc_inter", "AdMob");
        values.put("app_id_rc_inter", "ca-app-pub-7~1");
        values.put("adunit_id_rc_inter", "ca-app-pub-7/2");
        values.put("source_rc_nox", "Telnono");
        values.put("app_id_rc_nox", "app-1");
        values.put("adunit_id_rc_nox", "nox_source_9");
        FirebaseRemoteConfig.getInstance().setValues(values);
    }

    @After
    public void tearDown() throws Exception {
        // Clearing the values stops them from reaching the next test, which sets its own.
        FirebaseRemoteConfig.getInstance().setValues(null);
        server.shutdown();
    }

    /**
     * One recorder serves as both the cache-start and the wait listener. The methods are
     * synchronized so the polling test thread reads events in step with the callbacks that add
     * them.
     */
    private static class Recorder implements OnAdCacheStartListener, OnWaitListener {
        final List<String> events = new ArrayList<>();

        @Override
        public synchronized void startSuccess() {
            events.add("startSuccess");
        }

        @Override
        public synchronized void startFailed(int errorCode, String errorMessage) {
            events.add("startFailed " + errorCode + " " + errorMessage);
        }

        @Override
        public synchronized void waitBack(String placementId) {
            events.add("waitBack " + placementId);
        }

        synchronized boolean has(String event) {
            return events.contains(event);
        }
    }

    @Test
    public void aRemoteConfigPlacementLoadsOnItsNetworkAndBecomesReady() throws Exception {
        // Init runs on the SDK instance that setUp cleared, before the wait and fetch calls that
        // rely on it.
        AdSdkFacade.getInstance().init(RuntimeEnvironment.getApplication(), "tok-rc", "key-rc");
        Recorder waiter = new Recorder();
        Recorder fetch = new Recorder();
        // The wait is registered before the fetch, so its answer has to come from the load
        // finishing rather than from an ad already cached.
        AdSdkFacade.getInstance().waitForAd("rc_inter", waiter);

        AdCacheFetcher.createInstance().fetchInterstitialAd("rc_inter", fetch);
        // Ten-second deadline; each pass runs the tasks posted to the main looper, then sleeps 20
        // ms so the background HTTP work can move on.
        long end = System.currentTimeMillis() + 10000;
        while (!waiter.has("waitBack rc_inter") && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // The message includes both event lists, so a timeout shows how far the pipeline got.
        assertTrue(waiter.events.toString() + fetch.events, waiter.has("waitBack rc_inter"));
        assertTrue(fetch.has("startSuccess"));
        assertTrue(AdLoader2.getInstance().hasSource("rc_inter"));
        assertNotNull(AdCacheManager.getInstance().getAdByType("rc_inter"));
        assertTrue(AdSdkFacade.getInstance().isAdReady("rc_inter"));

        // a "Telnono" source maps the placement to its own source id, off this pipeline
        assertTrue(RemoteConfigManager.getInstance().loadRcConfig("rc_nox"));
        // The cached source id is the adunit_id value set for rc_nox. AdLoader2 holds no source
        // under that id, nor for rc_none, which has no config at all.
        assertEquals("nox_source_9", RemoteConfigManager.getInstance().getCachedSourceId("rc_nox"));
        assertFalse(AdLoader2.getInstance().hasSource("nox_source_9"));
        assertFalse(AdLoader2.getInstance().hasSource("rc_none"));
    }

    @SuppressWarnings("unchecked")
    @Test
    public void aBannerPastItsHourIsDroppedWhenExpiryIsOnAndAFreshOneIsAvailable() throws Exception {
        Map<String, String> values = new HashMap<>();
        // The ad_expire_enable_ key followed by the placement id turns expiry on for that
        // placement, and initRemoteConfig reads the new values.
        values.put("ad_expire_enable_rc_banner", "true");
        FirebaseRemoteConfig.getInstance().setValues(values);
        RemoteConfigManager.getInstance().initRemoteConfig(RuntimeEnvironment.getApplication());
        PlacementEntity placement = new PlacementEntity();
        placement.setPlacementId("rc_banner");
        placement.setAdType(4);
        // Banner placement (type 4) config is stored so that isAdAvailable below can find the
        // placement.
        AdConfigManager.getInstance().storeConfig("rc_banner", placement, false);

        // the banner slot as a finished load leaves it
        Field field = AdCacheManager.class.getDeclaredField("banners");
        field.setAccessible(true);
        Map<String, BannerAd> banners = (Map<String, BannerAd>) field.get(AdCacheManager.getInstance());
        BannerAd fresh = new BannerAd();
        fresh.setAdId("b1");
        // Ten minutes old, well within the hour, so the banner counts as available and stays in
        // the map.
        fresh.setCreateTime(System.currentTimeMillis() - 10 * 60 * 1000L);
        banners.put("rc_banner", fresh);
        assertTrue(AdCacheManager.getInstance().isAdAvailable("AdMob", "rc_banner"));
        assertNotNull(banners.get("rc_banner"));

        BannerAd old = new BannerAd();
        old.setAdId("b2");
        // Sixty-one minutes old, past the hour, so isAdAvailable returns false and also removes
        // the banner from the map as a side effect.
        old.setCreateTime(System.currentTimeMillis() - 61 * 60 * 1000L);
        banners.put("rc_banner", old);
        assertFalse(AdCacheManager.getInstance().isAdAvailable("AdMob", "rc_banner"));
        assertNull(banners.get("rc_banner"));
    }

    /**
     * Polls isAdReady with the same ten-second looper loop and fails with the placement id in its
     * message.
     */
    private static void awaitReady(String pid) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!AdSdkFacade.getInstance().isAdReady(pid) && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(pid + " not ready", AdSdkFacade.getInstance().isAdReady(pid));
    }

    @SuppressWarnings("unchecked")
    @Test
    public void theTimeoutOfAFailedShowDoesNotEndTheNextShow() throws Exception {
        AdSdkFacade.getInstance().init(RuntimeEnvironment.getApplication(), "tok-rc", "key-rc");
        final List<String> events = new ArrayList<>();
        OnInterstitialShowListener listener = interstitialRecorder(events);
        // The fetch accepts a null listener; readiness is checked by polling instead.
        AdCacheFetcher.createInstance().fetchInterstitialAd("rc_inter", null);
        awaitReady("rc_inter");

        // the SDK works in the Application, where the network's ad screen cannot open
        AdSdkFacade.getInstance().showInterstitial("rc_inter", listener);
        // The failed show reports error code -1 with its message, and the placement becomes ready
        // again afterwards.
        assertEquals("[error -1 show exception]", events.toString());
        awaitReady("rc_inter");

        // a minute later the app is in an Activity and shows again
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        NoxSdkImpl.getInstance(RuntimeEnvironment.getApplication()).resume(Robolectric.buildActivity(android.app.Activity.class).setup().get());
        AdSdkFacade.getInstance().showInterstitial("rc_inter", listener);
        // The same listener records both shows, so its events accumulate in order.
        assertEquals("[error -1 show exception, impression]", events.toString());

        // past the failed show's 125 s but within the live show's: it is still marked showing
        ShadowLooper.idleMainLooper(70, TimeUnit.SECONDS);
        Field field = AdCacheManager.class.getDeclaredField("showing");
        field.setAccessible(true);
        assertEquals(Boolean.TRUE, ((Map<String, Boolean>) field.get(AdCacheManager.getInstance())).get("rc_inter"));
    }
}
