/*
 * Tests PaySdk's start-up sequence against a local pay server. setUp resets the SDK, starts the
 * server with three placements and a group, and lists store products for coins_100 and coins_10
 * only, so coins_500 tests the fallback to configured values. The tests show that initSdk alone
 * does not make isInitSuccess true: initIAP has to finish as well. They also show that a failed
 * init can be retried, that a second concurrent init gets no callback, and that sandbox mode
 * switches the host.
 */
package com.ralrilor.app.paylibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import com.android.billingclient.api.PlayStoreStandIn;
import com.ralrilor.app.paylibrary.listener.OnInitListener;
import com.ralrilor.app.paylibrary.listener.OnPayResultListener;
import com.ralrilor.app.paylibrary.paysdk.PayResultInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.LinkedList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import payserver.PayServerStandIn;

/** initSdk, initIAP and the placements' products and prices. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PaySdkInitTest {
    private PayServerStandIn server;
    /**
     * The Robolectric application, passed to every initSdk call.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Records the init result. */
    static class InitResult implements OnInitListener {
        final CountDownLatch done = new CountDownLatch(1);
        /**
         * Written by the SDK callback and read by the test thread after await.
         */
        volatile boolean success;
        /**
         * Set only on failure; it stays 0 after a success.
         */
        volatile int code;

        @Override
        public void onInitSuccess() {
            success = true;
            done.countDown();
        }

        @Override
        public void onInitFailed(int code, String msg) {
            this.code = code;
            done.countDown();
        }
    }

    static final OnPayResultListener NO_PAY = new OnPayResultListener() {
        @Override
        public void onPaySuccess(PayResultInfo payResultInfo) {
        }

        @Override
        public void onPayFailed(String placementId, String developerExtra, int code, String msg) {
        }
    };

    @Before
    public void setUp() throws Exception {
        PayTestSupport.resetSdk();
        server = new PayServerStandIn()
                .addPlacement("coins_100", 1, "com.example.coins100", "100 Coins", 4.99, "USD")
                .addPlacement("coins_500", 1, "com.example.coins500", "500 Coins", 19.99, "USD")
                .addPlacement("coins_10", 1, "com.example.coins10", "10 Coins", 0.5, "USD")
                .addGroup("shop", 2, "coins_100", "coins_500")
                .start();
        server.applySettings();
        PlayStoreStandIn.addProduct("com.example.coins100", "inapp", "100 Coins Pack", 3_990_000, "EUR");
        // 490_000 millionths is 0.49, which checks that a price under 1 keeps its leading zero.
        PlayStoreStandIn.addProduct("com.example.coins10", "inapp", "10 Coins Pack", 490_000, "CHF");
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private InitResult init() throws Exception {
        InitResult result = new InitResult();
        PaySdk.initSdk(app, "client-1", "app-1", result);
        // The timeout of 30 covers the server round trip; a timeout fails the test instead of
        // returning a half-filled result.
        assertTrue(PayTestSupport.await(result.done, 30));
        return result;
    }

    @Test
    public void initThenIapGivesStorePrices() throws Exception {
        assertTrue(init().success);
        // A successful initSdk alone does not make isInitSuccess true; it also needs initIAP to
        // finish.
        assertFalse(PaySdk.isInitSuccess());
        PaySdk.initIAP(NO_PAY);
        CountDownLatch never = new CountDownLatch(1);
        // Nothing counts this latch down, so the call is just a wait of 1 that gives initIAP time
        // to query the store.
        PayTestSupport.await(never, 1);
        assertTrue(PaySdk.isInitSuccess());

        PlacementInfo info = PaySdk.getPlacementInfo("coins_100");
        assertEquals("com.example.coins100", info.getProductId());
        assertEquals("100 Coins Pack", info.getProductName());
        assertEquals("3.99", info.getProductPrice());
        assertEquals("EUR", info.getProductCurrency());
        assertEquals("€3.99", info.getProductFormattedPrice());
        // Only the origin price and currency come from the server configuration; the other fields
        // come from the store.
        assertEquals(4.99, info.getOriginProductPrice(), 0);
        assertEquals("USD", info.getOriginProductCurrency());
        // a store price under 1 keeps its leading zero
        assertEquals("0.49", PaySdk.getPlacementInfo("coins_10").getProductPrice());
        // not in the store: the configured price and name, formatted price without store data
        PlacementInfo other = PaySdk.getPlacementInfo("coins_500");
        assertEquals("19.99", other.getProductPrice());
        assertEquals("500 Coins", other.getProductName());
        assertEquals("USDnull", other.getProductFormattedPrice());

        LinkedList<PlacementInfo> group = PaySdk.getPlacementInfos("shop");
        assertEquals(2, group.size());
        assertEquals("coins_500", group.get(1).getPlacementId());
        // The single lookup gives null for an unknown id, while the group lookup below gives an
        // empty list.
        assertEquals(null, PaySdk.getPlacementInfo("unknown"));
        assertEquals(0, PaySdk.getPlacementInfos("unknown").size());

        PayServerStandIn.Received config = server.received("api/sdk/config").get(0);
        assertEquals("app-1", config.params.get("appId"));
        // The config request carries the appId and a signature that the server accepts.
        assertTrue(config.signValid);
    }

    @Test
    public void failingServerGivesInitFailedAndInitCanBeRetried() throws Exception {
        // The HTTP status 500 reaches onInitFailed unchanged as its code.
        server.failConfig(500);
        InitResult failed = init();
        assertFalse(failed.success);
        assertEquals(500, failed.code);
        assertFalse(PaySdk.isInitSuccess());

        // 0 turns the failure off; the retry succeeds, so a failed init does not block a later
        // init.
        server.failConfig(0);
        assertTrue(init().success);
    }

    @Test
    public void secondInitIsRefused() throws Exception {
        InitResult first = new InitResult();
        InitResult second = new InitResult();
        PaySdk.initSdk(app, "client-1", "app-1", first);
        // Called while the first init is still pending.
        PaySdk.initSdk(app, "client-1", "app-1", second);
        assertTrue(PayTestSupport.await(first.done, 10));
        // Called again after the first init has finished.
        PaySdk.initSdk(app, "client-1", "app-1", second);
        // second's latch is still 1, so neither refused call got a success or failure callback.
        assertEquals(1, second.done.getCount());
        // Only the first init reached the server.
        assertEquals(1, server.received("api/sdk/config").size());
    }

    @Test
    public void initIapBeforeInitSdkDoesNotCrash() throws Exception {
        PaySdk.initIAP(NO_PAY);
        // initIAP before initSdk neither throws nor marks the SDK ready; a later initIAP still
        // completes the set-up.
        assertFalse(PaySdk.isInitSuccess());
        assertTrue(init().success);
        PaySdk.initIAP(NO_PAY);
        PayTestSupport.await(new CountDownLatch(1), 1);
        assertTrue(PaySdk.isInitSuccess());
        assertEquals("3.99", PaySdk.getPlacementInfo("coins_100").getProductPrice());
    }

    @Test
    public void sandboxHostComesFromItsSetting() throws Exception {
        System.setProperty("paysdk.sandbox.host", server.url());
        // The normal host points to port 1 on loopback, so a successful init shows that sandbox
        // mode used the sandbox host.
        System.setProperty("paysdk.host", "http://127.0.0.1:1/");
        PaySdk.setSandboxMode(true);
        assertTrue(init().success);
        assertEquals(server.url(), PaySdk.getHost());
    }
}
