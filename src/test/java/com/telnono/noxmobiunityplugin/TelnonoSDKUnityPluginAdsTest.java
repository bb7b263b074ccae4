/*
 * Runs the plugin Activity end to end against a MockWebServer whose dispatcher answers config and
 * placement requests by path and by the placement id in the request body. Setup resets the SDK
 * singletons so every test starts uninitialized, builds the Activity through its full start-up,
 * calls init and idles the main looper. Tests then load, show and wait on interstitials, banners
 * and natives through the plugin's API. The Game helper records every callback as a string that
 * the wait conditions and assertions look for. Callbacks may arrive on SDK threads, so Game's
 * methods lock on the Game itself.
 */
package com.telnono.noxmobiunityplugin;

import static com.talvirio.sdk.TestSupport.clearStatic;
import static com.talvirio.sdk.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.talvirio.sdk.TestSupport.Condition;
import com.talvirio.sdk.AdSdkFacade;
import com.talvirio.sdk.R;
import com.talvirio.sdk.ads.banner.ui.NoxBannerView;
import com.talvirio.sdk.ads.configration.AdPlacementManager;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The plugin as the game drives it: the plugin Activity started as Unity starts it, init
 * against the ad server stand-in (a MockWebServer on 127.0.0.1), an interstitial loaded through
 * the handler, a banner, a native in the plugin's template, the game's wait for cache beside the
 * plugin's own loads and its removal, the revenue listener.
 */
@RunWith(RobolectricTestRunner.class)
public class TelnonoSDKUnityPluginAdsTest {
    private MockWebServer server;
    private TelnonoSDKUnityPlugin plugin;
    /**
     * One Game acts as interstitial, wait and revenue listener for the whole test.
     */
    private final Game game = new Game();

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        // A dispatcher rather than a queue, because the number and order of the SDK's requests
        // vary; each reply is chosen by path and by the placement id in the body.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                // The body is read once up front because reading consumes it, and all the
                // placement checks below need it.
                String body = request.getBody().readUtf8();
                if (path.startsWith("/ssp/ws/sdk/config")) {
                    return new MockResponse().setBody("{\"code\":0,\"msg\":\"\",\"responseData\":[\"Telnono\",\"AdMob\"]}");
                }
                // Each known placement answers with one ad request setting whose type matches the
                // placement's adType: 5 for unity_inter, 4 for banner_1, 2 for native_1.
                if (path.startsWith("/ssp/ws/sdk/placement") && body.contains("unity_inter")) {
                    return new MockResponse().setBody("{\"code\":0,\"msg\":\"\",\"placementId\":\"unity_inter\",\"adType\":5,\"version\":\"2.0.0\","
                            + "\"telnonoMediationConfig\":{\"highRequestPool\":{\"cacheNum\":1,\"adRequestSettings\":[{\"adSource\":\"AdMob\","
                            + "\"adUnitId\":\"ca-app-pub-1/2\",\"sourceId\":\"ca-app-pub-1/2\",\"networkAppId\":\"ca-app-pub-1~3\",\"type\":5"
                            + ",\"cachePoolFlag\":1,\"sortPosition\":0,\"concurrentNum\":1,\"timeout\":30}]}}}");
                }
                if (path.startsWith("/ssp/ws/sdk/placement") && body.contains("banner_1")) {
                    return new MockResponse().setBody("{\"code\":0,\"msg\":\"\",\"placementId\":\"banner_1\",\"adType\":4,\"version\":\"2.0.0\","
                            + "\"telnonoMediationConfig\":{\"highRequestPool\":{\"cacheNum\":1,\"adRequestSettings\":[{\"adSource\":\"AdMob\","
                            + "\"adUnitId\":\"ca-app-pub-1/4\",\"sourceId\":\"ca-app-pub-1/4\",\"networkAppId\":\"ca-app-pub-1~3\",\"type\":4"
                            + ",\"cachePoolFlag\":1,\"sortPosition\":0,\"concurrentNum\":1,\"timeout\":30}]}}}");
                }
                if (path.startsWith("/ssp/ws/sdk/placement") && body.contains("native_1")) {
                    return new MockResponse().setBody("{\"code\":0,\"msg\":\"\",\"placementId\":\"native_1\",\"adType\":2,\"version\":\"2.0.0\","
                            + "\"telnonoMediationConfig\":{\"highRequestPool\":{\"cacheNum\":1,\"adRequestSettings\":[{\"adSource\":\"AdMob\","
                            + "\"adUnitId\":\"ca-app-pub-1/5\",\"sourceId\":\"ca-app-pub-1/5\",\"networkAppId\":\"ca-app-pub-1~3\",\"type\":2"
                            + ",\"cachePoolFlag\":1,\"sortPosition\":0,\"concurrentNum\":1,\"timeout\":30,\"cpm\":1}]}}}");
                }
                // Any other placement, such as unknown_1, gets code 404, which the interstitial
                // test expects to surface as load failure -1.
                if (path.startsWith("/ssp/ws/sdk/placement")) {
                    return new MockResponse().setBody("{\"code\":404,\"msg\":\"no placement\"}");
                }
                // Every other endpoint gets a bare code 0 reply.
                return new MockResponse().setBody("{\"code\":0,\"msg\":\"\"}");
            }
        });
        server.start();
        // Set after start() so the port is known, and before init so the SDK's first requests
        // reach this server.
        ApiUrls.setHost("http://127.0.0.1:" + server.getPort());
        // singletons outlive a test: start from an SDK that was never initialized, with no placements
        // left by other tests (its placement ids are its own, so no other test's cached ad counts)
        clearStatic(NoxSdkImpl.class, "instance");
        clearStatic(AdSdkFacade.class, "delegate");
        clearStatic(SDKConfigManager.class, "instance");
        clearStatic(AdPlacementManager.class, "instance");
        // Robolectric refuses to bind a service for this action, so any attempt to bind to it
        // fails instead of being answered.
        Shadows.shadowOf(RuntimeEnvironment.getApplication())
                .declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");

        // setup() takes the Activity through create, start and resume, as a launched Activity
        // would go, before init is called on it.
        plugin = Robolectric.buildActivity(TelnonoSDKUnityPlugin.class).setup().get();
        plugin.init("tok-u", "key-u");
        // Runs the init work posted to the main thread, so the SDK reports ready at the start of
        // each test.
        ShadowLooper.idleMainLooper();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void initLoadAndWaitForCache() throws Exception {
        assertTrue(AdSdkFacade.getInstance().isSdkReady());

        // The wait is registered before the load starts, so the test also checks that an earlier
        // wait is answered once the ad is cached.
        plugin.waitAdCacheForSuccess("unity_inter", game);
        plugin.setInterstitialContext(game);
        plugin.getInterstitialHandler().loadInterstitial("unity_inter");
        // The load result arrives asynchronously, so the test waits on the Game's record rather
        // than checking at once.
        waitFor(new Condition() {
            @Override
            public boolean met() {
                return game.has("loaded unity_inter");
            }
        });
        assertTrue(plugin.getInterstitialHandler().isInterstitialReady("unity_inter"));
        // the game's wait, placed before the load, is answered too
        assertTrue(game.has("waitBack unity_inter"));

        // the debug view tells the version, the init state and the placement with its readiness
        plugin.showDebugView();
        String text = ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString();
        assertTrue(text, text.contains("Version: 4.2.9.0"));
        assertTrue(text, text.contains("Initialized: true"));
        assertTrue(text, text.contains("unity_inter  type 5  ready"));

        // a new wait answers at once
        Game other = new Game();
        // With the ad already cached, the new wait is answered after one main-looper idle, without
        // another load.
        plugin.waitAdCacheForSuccess("unity_inter", other);
        ShadowLooper.idleMainLooper();
        assertTrue(other.has("waitBack unity_inter"));

        // an unknown placement fails its load, and a removed wait stays silent
        Game removed = new Game();
        // The wait is removed before the load, so removed must record nothing even though the load
        // for unknown_1 fails. The failure still reaches game, which is the interstitial listener,
        // as code -1.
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

        // a second init (the game starts its scene again) keeps the Activity the interstitial shows in
        plugin.init("tok-u", "key-u");
        ShadowLooper.idleMainLooper();
        plugin.getInterstitialHandler().showInterstitial("unity_inter");
        // The condition also ends on an error, so a failed show stops the wait at once and the
        // assertion prints the recorded events.
        waitFor(new Condition() {
            @Override
            public boolean met() {
                return game.has("impression") || game.events.toString().contains("error");
            }
        });
        assertTrue(game.events.toString(), game.has("impression"));
    }

    @Test
    public void aLoadedBannerIsShownAtItsPlaceAndTellsTheGame() throws Exception {
        // Placement banner_1 at position 10, 20; the assertions below read these back as the
        // banner view's left and top margins.
        final TelnonoSDKUnityPluginTest.RecordingBanner banner = new TelnonoSDKUnityPluginTest.RecordingBanner("banner_1", 10, 20);

        plugin.loadBannerAd(banner);
        // Ends on either an impression or an error, so a failure shows up in the errors assertion
        // instead of a long wait.
        waitFor(new Condition() {
            @Override
            public boolean met() {
                return banner.impressions > 0 || !banner.errors.isEmpty();
            }
        });
        assertEquals("[]", banner.errors.toString());
        assertEquals(1, banner.impressions);
        NoxBannerView view = null;
        // Finds the banner view among the Activity content's children; if there were several, the
        // last one would be kept.
        ViewGroup content = plugin.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof NoxBannerView) {
                view = (NoxBannerView) content.getChildAt(i);
            }
        }
        assertEquals(10, ((FrameLayout.LayoutParams) view.getLayoutParams()).leftMargin);
        assertEquals(20, ((FrameLayout.LayoutParams) view.getLayoutParams()).topMargin);
        assertTrue(view.getChildCount() > 0);

        plugin.hideBannerAd("banner_1");
        ShadowLooper.idleMainLooper();
        // Hiding detaches the view from its parent once the main looper runs the posted removal.
        assertEquals(null, view.getParent());
    }

    @Test
    public void hidingABannerKeepsTheGamesWait() throws Exception {
        TelnonoSDKUnityPluginTest.RecordingBanner banner = new TelnonoSDKUnityPluginTest.RecordingBanner("banner_1", 0, 0);
        // Hidden right after the load call, before the load completes. The game's wait must still
        // be answered once the ad is cached, and no impression is recorded because the banner is
        // never shown.
        plugin.loadBannerAd(banner);
        plugin.waitAdCacheForSuccess("banner_1", game);
        plugin.hideBannerAd("banner_1");
        waitFor(new Condition() {
            @Override
            public boolean met() {
                return game.has("waitBack banner_1");
            }
        });
        assertEquals(0, banner.impressions);
    }

    @Test
    public void aLoadedNativeShowsInItsTemplateAndTellsTheGame() throws Exception {
        final TelnonoSDKUnityPluginTest.RecordingNative nativeGame = new TelnonoSDKUnityPluginTest.RecordingNative("native_1", 0, 0);
        // Load and wait run side by side; the condition needs both the native callback and the
        // game's wait.
        plugin.loadNative(nativeGame);
        plugin.waitAdCacheForSuccess("native_1", game);
        waitFor(new Condition() {
            @Override
            public boolean met() {
                return nativeGame.events.size() > 0 && game.has("waitBack native_1");
            }
        });
        // The native load is reported exactly once before the ad is shown.
        assertEquals("[0 success native_1]", nativeGame.events.toString());

        // Shows the ad kept on the helper; after idling, the plugin's template title must be
        // visible and non-empty.
        plugin.showNative(nativeGame, nativeGame.ad);
        ShadowLooper.idleMainLooper();
        TextView title = plugin.findViewById(R.id.nox_native_title);
        assertTrue(title.isShown() && title.getText().length() > 0);
        // A click on the template title counts as an ad click; after it the helper's list must
        // have grown by impression and then click.
        title.performClick();
        assertEquals("[0 success native_1, impression, click]", nativeGame.events.toString());
    }

    @Test
    public void revenueOfAPaidAdReachesTheGame() {
        // Registered before the report so the listener is in place when the revenue is delivered.
        plugin.registerAdRevenueListener(game);
        AdBase ad = new AdBase();
        ad.setPlacementId("unity_inter");
        ad.setRevenue(0.5);
        ad.setCurrency("USD");

        // Revenue is reported straight to the tracker without loading an ad; idling delivers any
        // callback posted to the main thread.
        com.talvirio.sdk.core.RevenueTracker.getInstance().reportRevenue(ad);
        ShadowLooper.idleMainLooper();

        // Exactly one call is expected, and the double 0.5 prints as "0.5" in the event string.
        assertEquals(1, game.count("paid unity_inter 0.5"));
    }

    /**
     * Records each callback as a string. Every method locks on the Game because SDK callbacks and
     * the polling test may run on different threads.
     */
    private static class Game implements NoxInterstitialListener, NoxOnWaitListener, NoxOnAdRevenueListener {
        final List<String> events = new ArrayList<>();

        /**
         * has and count lock on the same monitor as the writers, so a reader never sees the list
         * mid-change.
         */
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
