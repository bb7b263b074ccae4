/*
 * Drives placement caching end to end through AdSdkFacade and AdCacheFetcher against a
 * MockWebServer playing the ad server. The server sends an SDK config naming two sources,
 * placement configs for inter_1 (type 5) and audio_1 (type 6), and a code-404 body for any other
 * placement. A Recorder turns every listener callback into text so tests can wait on exact
 * messages and count them. Each test clears the SDK singletons first, so init runs again with that
 * test's token. The tests then check readiness, wait notifications, a duplicate fetch, failure
 * messages and a fetch made before init.
 */
package com.talvirio.sdk.cache;

import static com.talvirio.sdk.TestSupport.clearStatic;
import static com.talvirio.sdk.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.talvirio.sdk.TestSupport.Condition;
import com.talvirio.sdk.AdCacheFetcher;
import com.talvirio.sdk.AdSdkFacade;
import com.talvirio.sdk.NoxSdkImpl;
import com.talvirio.sdk.config.SDKConfigManager;
import com.talvirio.sdk.core.listener.AudioAdListener2;
import com.talvirio.sdk.export.listener.OnAdCacheStartListener;
import com.talvirio.sdk.export.listener.OnWaitListener;
import com.talvirio.sdk.web.config.ApiUrls;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Jobs 2 and 8 through AdSdkFacade and AdCacheFetcher: the ad server (a MockWebServer on
 * 127.0.0.1) sends the placement config, the own waterfall loads through the AdMob adapter on its
 * stand-in, the placement becomes ready and a waiting listener hears waitBack; audio calls reach
 * MediationManager and report their error.
 */
@RunWith(RobolectricTestRunner.class)
public class AdCacheFetchTest {
    private MockWebServer server;
    /**
     * Bodies of placement requests in arrival order, written from server threads and read under
     * the same lock.
     */
    private final List<String> placementRequests = new ArrayList<>();

    /**
     * Minimal placement answer: one high request pool caching one ad from a single AdMob request
     * setting of the given type, with one concurrent request and a timeout of 30.
     */
    private static String placementJson(String pid, int adType) {
        return "{\"code\":0,\"msg\":\"\",\"placementId\":\"" + pid + "\",\"adType\":" + adType + ",\"version\":\"2.0.0\","
                + "\"telnonoMediationConfig\":{\"highRequestPool\":{\"cacheNum\":1,\"adRequestSettings\":[{\"adSource\":\"AdMob\","
                + "\"adUnitId\":\"ca-app-pub-1/2\",\"sourceId\":\"ca-app-pub-1/2\",\"networkAppId\":\"ca-app-pub-1~3\",\"type\":" + adType
                + ",\"cachePoolFlag\":1,\"sortPosition\":0,\"concurrentNum\":1,\"timeout\":30}]}}}";
    }

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                // Reading consumes the request body, so it is read once here and the copy serves
                // both the match and the record.
                String body = request.getBody().readUtf8();
                if (path.startsWith("/ssp/ws/sdk/config")) {
                    return new MockResponse().setBody("{\"code\":0,\"msg\":\"\",\"responseData\":[\"Telnono\",\"AdMob\"]}");
                }
                if (path.startsWith("/ssp/ws/sdk/placement")) {
                    synchronized (placementRequests) {
                        placementRequests.add(body);
                    }
                    // The placement is matched by its id appearing anywhere in the request body.
                    if (body.contains("inter_1")) {
                        return new MockResponse().setBody(placementJson("inter_1", 5));
                    }
                    if (body.contains("audio_1")) {
                        return new MockResponse().setBody(placementJson("audio_1", 6));
                    }
                    // An unknown placement is marked by a non-zero code in the body, not by an
                    // HTTP error status.
                    return new MockResponse().setBody("{\"code\":404,\"msg\":\"no placement\"}");
                }
                return new MockResponse().setBody("{\"code\":0,\"msg\":\"\"}");
            }
        });
        server.start();
        ApiUrls.setHost("http://127.0.0.1:" + server.getPort());
        // Clears the singletons so init in each test starts from scratch.
        clearStatic(NoxSdkImpl.class, "instance");
        clearStatic(AdSdkFacade.class, "delegate");
        clearStatic(SDKConfigManager.class, "instance");
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * One class implements all four listener interfaces so any callback can be recorded. Every
     * access is synchronized because callbacks may arrive off the test thread.
     */
    private static class Recorder implements OnAdCacheStartListener, OnWaitListener, AudioAdListener2 {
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

        @Override
        public synchronized void onAudioError(int errorCode, String errorMessage) {
            events.add("audioError " + errorCode + " " + errorMessage);
        }

        synchronized boolean has(String event) {
            return events.contains(event);
        }

        /**
         * Counts exact matches, which shows a wait fired only once.
         */
        synchronized int count(String event) {
            int n = 0;
            for (String e : events) {
                if (e.equals(event)) n++;
            }
            return n;
        }
    }

    @Test
    public void aFetchedInterstitialBecomesReadyAndWakesItsWaitButARemovedWaitStaysSilent() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AdSdkFacade.getInstance().init(app, "tok-c", "key-c");
        // Readiness is already true when init returns.
        assertTrue(AdSdkFacade.getInstance().isSdkReady());

        final Recorder fetch = new Recorder();
        final Recorder waiter = new Recorder();
        Recorder removed = new Recorder();
        // Waits on a placement that is not loaded yet; registering alone does not fire it.
        AdSdkFacade.getInstance().waitForAd("inter_1", waiter);
        assertFalse(AdSdkFacade.getInstance().isAdReady("inter_1"));
        // A placement the server never configured is not ready either.
        assertFalse(AdSdkFacade.getInstance().isAdReady("unknown_1"));

        AdCacheFetcher.createInstance().fetchInterstitialAd("inter_1", fetch);
        waitFor(new Condition() {
            @Override
            public boolean met() {
                return waiter.has("waitBack inter_1");
            }
        });
        assertTrue(fetch.has("startSuccess"));
        assertTrue(AdSdkFacade.getInstance().isAdReady("inter_1"));
        assertFalse(AdSdkFacade.getInstance().isAdReady("unknown_1"));
        synchronized (placementRequests) {
            // The first placement request carries the token given to init.
            assertTrue(placementRequests.get(0).contains("tok-c"));
        }

        // a second fetch of the same placement is ignored
        Recorder again = new Recorder();
        // The second listener gets nothing, not even a failure, when checked right after the call.
        AdCacheFetcher.createInstance().fetchInterstitialAd("inter_1", again);
        assertEquals(0, again.events.size());

        // the wait fired once; a wait that was removed never fires, a new one answers at once
        AdSdkFacade.getInstance().waitForAd("unknown_1", removed);
        // resumeAd drops the wait registered just above, and the forced notifyWaiting that follows
        // shows nothing is left to wake.
        AdSdkFacade.getInstance().resumeAd("unknown_1");
        WaitListenerManager.getInstance().notifyWaiting("unknown_1");
        assertEquals(0, removed.events.size());
        // The first wait still counts exactly one waitBack despite the calls since.
        assertEquals(1, waiter.count("waitBack inter_1"));
        Recorder late = new Recorder();
        AdSdkFacade.getInstance().waitForAd("inter_1", late);
        // Answered inside waitForAd itself, since inter_1 is already ready.
        assertTrue(late.has("waitBack inter_1"));
    }

    @Test
    public void aFetchOfAnUnknownPlacementFailsAndAudioReportsItsError() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AdSdkFacade.getInstance().init(app, "tok-d", "key-d");

        final Recorder unknown = new Recorder();
        // missing_1 gets the code-404 body, reported as code -1 with a fixed message.
        AdCacheFetcher.createInstance().fetchInterstitialAd("missing_1", unknown);
        waitFor(new Condition() {
            @Override
            public boolean met() {
                return unknown.has("startFailed -1 get config file error");
            }
        });
        assertFalse(AdSdkFacade.getInstance().isAdReady("missing_1"));

        // audio: an audio placement is needed for the audio calls; nothing in the tree loads audio
        final Recorder audio = new Recorder();
        final Recorder audioFetch = new Recorder();
        // Fetching audio_1 as a banner fails with the wrong-type message because the server
        // reports type 6. The audio calls below then treat audio_1 as a known placement, unlike
        // unknown_audio.
        AdCacheFetcher.createInstance().fetchBannerAd("audio_1", audioFetch);
        waitFor(new Condition() {
            @Override
            public boolean met() {
                return audioFetch.has("startFailed -1 ad type is wrong,check your placement id!");
            }
        });
        // setAdListener reports at once: the known placement has no ad source, and the unknown one
        // is not available.
        AdSdkFacade.getInstance().setAdListener("audio_1", audio);
        assertTrue(audio.events.toString(), audio.has("audioError -1 ad source is null"));
        AdSdkFacade.getInstance().setAdListener("unknown_audio", audio);
        assertTrue(audio.has("audioError -1 placement not available"));
        // These two calls are only required not to throw.
        AdSdkFacade.getInstance().preloadAd("audio_1");
        AdSdkFacade.getInstance().destroyAd("audio_1");
    }

    @Test
    public void aFetchBeforeInitIsRefused() throws Exception {
        // Empties the registry's static contexts map by reflection so the SDK acts as if it had
        // never been initialized.
        Field field = com.talvirio.sdk.context.registry.ContextRegistry.class.getDeclaredField("contexts");
        field.setAccessible(true);
        ((java.util.Map<?, ?>) field.get(null)).clear();

        Recorder fetch = new Recorder();
        AdCacheFetcher.createInstance().fetchRewardedAd("reward_1", fetch);
        // Refused during the call with code -1, and nothing else is reported.
        assertEquals("[startFailed -1 not init]", fetch.events.toString());
    }
}
