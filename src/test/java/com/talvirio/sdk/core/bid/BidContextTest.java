/*
 * Checks the registered bid context against a local ad server that answers POSTs to /dsp/ws/bid
 * for placement p-bid with one ad priced "2.5", and refuses other placements. setUp clears the SDK
 * singletons and inits again, so ContextRegistry holds the context this init registers. The
 * callback stores the bid or the failure in fields that the test polls.
 */
package com.talvirio.sdk.core.bid;

import static com.talvirio.sdk.TestSupport.clearStatic;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import adserver.AdServerStandIn;

import com.talvirio.sdk.AdSdkFacade;
import com.talvirio.sdk.NoxSdkImpl;
import com.talvirio.sdk.config.SDKConfigManager;
import com.talvirio.sdk.context.registry.ContextRegistry;
import com.talvirio.sdk.core.listener.BidCallback;
import com.talvirio.sdk.entity.SDKBidResponseEntity;
import com.talvirio.sdk.export.entity.AdSize;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/**
 * The bid sub-context asks the ad server's DSP and hands back its answer or its refusal.
 */
@RunWith(RobolectricTestRunner.class)
public class BidContextTest {
    private AdServerStandIn server;
    private SDKBidResponseEntity bid;
    private String failure;

    @Before
    public void setUp() throws Exception {
        server = new AdServerStandIn().answer("/dsp/ws/bid", "p-bid",
                "{\"requestId\":\"r1\",\"adDatas\":[{\"dataType\":1,\"adData\":\"<html></html>\",\"price\":\"2.5\"}]}");
        server.start();
        Application app = RuntimeEnvironment.getApplication();
        // Makes a bind to this service action fail under Robolectric, so init does not depend on
        // that service.
        Shadows.shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        // a fresh SDK: its init registers the real bid context in place of any an earlier test put there
        for (Class<?> type : new Class<?>[]{NoxSdkImpl.class, SDKConfigManager.class}) {
            clearStatic(type, "instance");
        }
        clearStatic(AdSdkFacade.class, "delegate");
        AdSdkFacade.getInstance().init(app, "tok-bid", "key-bid");
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void bidIsAnsweredForItsPlacementAndRefusedForAnother() throws Exception {
        // The context is looked up by the key the init registered it under.
        BidContext bidContext = (BidContext) ContextRegistry.get("aiad_bid_context");
        // Size 3 is sent as a width of 300, as the body check below shows.
        AdSize size = AdSize.getAdSize(3);

        // The first argument false appears as "offline":false in the posted body.
        bidContext.requestBid(false, "p-bid", size, "r1", callback());
        waitForAnswer();
        assertNull(failure);
        assertEquals("r1", bid.getRequestId());
        assertEquals("2.5", bid.getAdDatas().get(0).getPrice());
        // The server keeps every body it received on that path, and the first one belongs to the
        // call above.
        String body = server.received("/dsp/ws/bid").get(0).body;
        assertTrue(body.contains("\"width\":300") && body.contains("\"offline\":false"));

        // bid is reset so waitForAnswer waits for the second answer; failure is already null after
        // the success.
        bid = null;
        bidContext.requestBid(true, "p-other", size, "r2", callback());
        waitForAnswer();
        assertNull(bid);
        assertNotNull(failure);
        // The failure string is the error code followed by the message, so an unknown placement
        // gives one starting with 404.
        assertTrue(failure.startsWith("404"));
    }

    /**
     * Each call builds a callback that writes the test's fields; a success also clears failure, so
     * only one of the two is set.
     */
    private BidCallback callback() {
        return new BidCallback() {
            @Override
            public void onBidSuccess(SDKBidResponseEntity response) {
                bid = response;
                failure = null;
            }

            @Override
            public void onBidFailed(SDKBidResponseEntity response, int errorCode, String errorMessage) {
                failure = errorCode + errorMessage;
            }
        };
    }

    /**
     * Returns quietly at the deadline, so a timeout shows up as null fields in the asserts that
     * follow.
     */
    private void waitForAnswer() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (bid == null && failure == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }
}
