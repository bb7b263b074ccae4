package com.telnono.noxmobiunityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talvirio.sdk.AdSdkFacade;
import com.talvirio.sdk.NoxSdkImpl;
import com.talvirio.sdk.config.SDKConfigManager;
import com.talvirio.sdk.core.ad.AdBase;
import com.talvirio.sdk.export.entity.AiadInterstitial;
import com.talvirio.sdk.web.config.ApiUrls;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Jobs 11, 14, 15 and 16 as the game drives them: the plugin Activity started as Unity starts it,
 * init against the ad server stand-in (a MockWebServer on 127.0.0.1), an interstitial loaded
 * through the handler, the wait for cache and its removal, the revenue listener.
 */
@RunWith(RobolectricTestRunner.class)
public class TelnonoSDKUnityPluginAdsTest {
    private MockWebServer server;
    private TelnonoSDKUnityPlugin plugin;
    private final Game game = new Game();

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                String body = request.getBody().readUtf8();
                if (path.startsWith("/ssp/ws/sdk/config")) {
                    return new MockResponse().setBody("{\"code\":0,\"msg\":\"\",\"responseData\":[\"Telnono\",\"AdMob\"]}");
                }
                if (path.startsWith("/ssp/ws/sdk/placement") && body.contains("inter_1")) {
                    return new MockResponse().setBody("{\"code\":0,\"msg\":\"\",\"placementId\":\"inter_1\",\"adType\":5,\"version\":\"2.0.0\","
                            + "\"telnonoMediationConfig\":{\"highRequestPool\":{\"cacheNum\":1,\"adRequestSettings\":[{\"adSource\":\"AdMob\","
                            + "\"adUnitId\":\"ca-app-pub-1/2\",\"sourceId\":\"ca-app-pub-1/2\",\"networkAppId\":\"ca-app-pub-1~3\",\"type\":5"
                            + ",\"cachePoolFlag\":1,\"sortPosition\":0,\"concurrentNum\":1,\"timeout\":30}]}}}");
                }
                if (path.startsWith("/ssp/ws/sdk/placement")) {
                    return new MockResponse().setBody("{\"code\":404,\"msg\":\"no placement\"}");
                }
                return new MockResponse().setBody("{\"code\":0,\"msg\":\"\"}");
            }
        });
        server.start();
        ApiUrls.setHost("http://127.0.0.1:" + server.getPort());
        // singletons outlive a test: start from an SDK that was never initialized
        clearStatic(NoxSdkImpl.class, "instance");
        clearStatic(AdSdkFacade.class, "delegate");
        clearStatic(SDKConfigManager.class, "instance");
        Shadows.shadowOf(RuntimeEnvironment.getApplication())
                .declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");

        plugin = Robolectric.buildActivity(TelnonoSDKUnityPlugin.class).setup().get();
        plugin.init("tok-u", "key-u");
        ShadowLooper.idleMainLooper();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private static void clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    private interface Condition {
        boolean met();
    }

    private static void waitFor(Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.met() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.met());
    }

    @Test
    public void initLoadAndWaitForCache() throws Exception {
        assertTrue(AdSdkFacade.getInstance().isSdkReady());

        plugin.waitAdCacheForSuccess("inter_1", game);
        plugin.setInterstitialContext(game);
        plugin.getInterstitialHandler().loadInterstitial("inter_1");
        waitFor(new Condition() {
            @Override
            public boolean met() {
                return game.has("loaded inter_1");
            }
        });
        assertTrue(plugin.getInterstitialHandler().isInterstitialReady("inter_1"));

        // the game's wait was replaced by the handler's; a new wait answers at once
        Game other = new Game();
        plugin.waitAdCacheForSuccess("inter_1", other);
        ShadowLooper.idleMainLooper();
        assertTrue(other.has("waitBack inter_1"));

        // an unknown placement fails its load, and a removed wait stays silent
        Game removed = new Game();
        plugin.waitAdCacheForSuccess("unknown_1", removed);
        plugin.removeWaitAdCacheListener("unknown_1");
        plugin.getInterstitialHandler().loadInterstitial("unknown_1");
        waitFor(new Condition() {
            @Override
            public boolean met() {
                return game.has("loadFailed -1 get config file error");
            }
        });
        assertTrue(removed.events.isEmpty());
        assertFalse(game.has("loaded unknown_1"));
    }

    @Test
    public void revenueOfAPaidAdReachesTheGame() {
        plugin.registerAdRevenueListener(game);
        AdBase ad = new AdBase();
        ad.setPlacementId("inter_1");
        ad.setRevenue(0.5);
        ad.setCurrency("USD");

        com.talvirio.sdk.core.RevenueTracker.getInstance().reportRevenue(ad);
        ShadowLooper.idleMainLooper();

        assertEquals(1, game.count("paid inter_1 0.5"));
    }

    private static class Game implements NoxInterstitialListener, NoxOnWaitListener, NoxOnAdRevenueListener {
        final List<String> events = new ArrayList<>();

        synchronized boolean has(String event) {
            return events.contains(event);
        }

        synchronized int count(String event) {
            int n = 0;
            for (String e : events) {
                if (e.equals(event)) n++;
            }
            return n;
        }

        @Override
        public synchronized void waitBack(String placementId) {
            events.add("waitBack " + placementId);
        }

        @Override
        public synchronized void onPaid(AdBase ad) {
            events.add("paid " + ad.getPlacementId() + " " + ad.getRevenue());
        }

        @Override
        public synchronized void onInterstitialLoadSuccess(AiadInterstitial aiadInterstitial) {
            events.add("loaded " + aiadInterstitial.getPlacementId());
        }

        @Override
        public synchronized void onInterstitialLoadFailed(int errorCode, String errorMsg) {
            events.add("loadFailed " + errorCode + " " + errorMsg);
        }

        @Override
        public synchronized void onInterstitialImpression() {
            events.add("impression");
        }

        @Override
        public synchronized void onInterstitialClick() {
            events.add("click");
        }

        @Override
        public synchronized void onInterstitialClose() {
            events.add("close");
        }

        @Override
        public synchronized void onInterstitialError(int errorCode, String errorMessage) {
            events.add("error " + errorCode + " " + errorMessage);
        }
    }
}
