/*
 * Runs the DSP prebid path of BiddingManager against a MockWebServer that answers bid requests
 * with one HTML bid priced 2.5 after a 300 ms delay. Remote config values for dsp_1 supply the
 * source, app and ad unit. The SDK singletons are cleared before each test so init reads those
 * values afresh. The test thread polls the source cache while idling the main looper, since
 * results are handled through it. The second test checks that a wait on the placement is answered
 * once the bid is cached.
 */
package com.talvirio.sdk.bidding;

import static com.talvirio.sdk.TestSupport.clearStatic;
import static com.talvirio.sdk.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.talvirio.sdk.AdCacheFetcher;
import com.talvirio.sdk.AdSdkFacade;
import com.talvirio.sdk.cache2.RemoteConfigManager;
import com.talvirio.sdk.core.bidding.cache.SourceCacheManager;
import com.talvirio.sdk.core.bidding.record.AdRecord;
import com.talvirio.sdk.web.config.ApiUrls;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The DSP prebid of a placement whose remote config turns it on: one bid request at a time, the
 * HTML bid cached with its price, the DSP as the winner of the placement, and a wait for the
 * placement answered by the bid.
 */
@RunWith(RobolectricTestRunner.class)
public class DspPrebidTest {
    private MockWebServer server;
    /**
     * Counts bid requests made on server threads, hence atomic.
     */
    private final AtomicInteger bids = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (request.getPath().startsWith("/dsp/ws/bid")) {
                    bids.incrementAndGet();
                    // The 300 ms delay keeps the first bid request open while the second prebid
                    // call is made.
                    return new MockResponse().setBodyDelay(300, TimeUnit.MILLISECONDS).setBody("{\"code\":0,\"msg\":\"\",\"requestId\":\"req-1\","
                            + "\"adDatas\":[{\"dataType\":1,\"adData\":\"<html><body>ad</body></html>\",\"adId\":\"d1\",\"price\":\"2.5\",\"bidderName\":\"dsp-x\"}]}");
                }
                // Every other endpoint gets a plain success envelope.
                return new MockResponse().setBody("{\"code\":0,\"msg\":\"\"}");
            }
        });
        server.start();
        // Points every API call at the local server.
        ApiUrls.setHost("http://127.0.0.1:" + server.getPort());
        // Each pair names a class and its static field, cleared by reflection so one test's SDK
        // state cannot leak into the next.
        for (String[] f : new String[][]{{"com.talvirio.sdk.NoxSdkImpl", "instance"}, {"com.talvirio.sdk.AdSdkFacade", "delegate"},
                {"com.talvirio.sdk.config.SDKConfigManager", "instance"}}) {
            clearStatic(Class.forName(f[0]), f[1]);
        }
        Map<String, String> values = new HashMap<>();
        values.put("source_dsp_1", "Telnono");
        values.put("app_id_dsp_1", "app-1");
        values.put("adunit_id_dsp_1", "dsp_1");
        // Every key ends with the ad unit id dsp_1, which ties these four values to that
        // placement.
        values.put("nox_pb_dsp_1", "true");
        FirebaseRemoteConfig.getInstance().setValues(values);
    }

    @After
    public void tearDown() throws Exception {
        // Removes the values so later tests see no DSP config.
        FirebaseRemoteConfig.getInstance().setValues(null);
        server.shutdown();
    }

    @Test
    public void aSecondPrebidWhileOneRunsIsRefusedAndTheCachedBidWins() throws Exception {
        AdSdkFacade.getInstance().init(RuntimeEnvironment.getApplication(), "tok-dsp", "key-dsp");
        // Returns true only when config for dsp_1 is found in the values set above.
        assertTrue(RemoteConfigManager.getInstance().loadRcConfig("dsp_1"));

        // Two calls back to back: the second arrives while the first bid is still held by the
        // server delay. The bid count of 1 below shows the second was refused.
        BiddingManager.getInstance().requestPrebid("dsp_1", null);
        BiddingManager.getInstance().requestPrebid("dsp_1", null);
        // Polls for at most ten seconds, idling the main looper each round so posted results are
        // handled.
        long end = System.currentTimeMillis() + 10000;
        while (!SourceCacheManager.getInstance().hasEntry("dsp_1") && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(BiddingManager.getInstance().isBidReady("dsp_1"));
        assertEquals(1, bids.get());

        AdRecord record = BiddingManager.getInstance().getWinner("dsp_1");
        // The win platform is the remote config source value with Dsp appended.
        assertEquals("TelnonoDsp", record.getWinPlatform());
        assertEquals("dsp-x", record.getWinNetwork());
        // The price arrives as the string 2.5 and is read back as a float.
        assertEquals(2.5f, record.getWinPrice(), 0.0001f);
        assertEquals("req-1", record.getRequestId());
    }

    @Test
    public void aWaitForTheDspPlacementIsAnsweredByItsBid() throws Exception {
        AdSdkFacade.getInstance().init(RuntimeEnvironment.getApplication(), "tok-dsp", "key-dsp");
        final List<String> woken = new ArrayList<>();
        // Registered before any fetch, so only the arriving bid can answer it.
        AdSdkFacade.getInstance().waitForAd("dsp_1", woken::add);
        // Fetching dsp_1 as an interstitial is what starts the prebid here.
        AdCacheFetcher.createInstance().fetchInterstitialAd("dsp_1", null);
        waitFor(() -> !woken.isEmpty());
        assertTrue(AdSdkFacade.getInstance().isAdReady("dsp_1"));
        // once the bid is cached, a new wait is answered at once
        AdSdkFacade.getInstance().waitForAd("dsp_1", woken::add);
        // Each wait fired exactly once, in the order registered.
        assertEquals("[dsp_1, dsp_1]", woken.toString());
    }
}
