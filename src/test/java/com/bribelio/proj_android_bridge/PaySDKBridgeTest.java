/*
 * Drives the Unity-facing PaySDKBridge against a local pay server and a prepared store catalogue,
 * checking the JSON strings and callbacks Unity receives. setUp resets the SDK's static state,
 * starts the server with two placements and a group, lists one store product and creates a Unity
 * activity. Each test calls initThroughBridge before anything else. One test checks the placement
 * and group JSON. The other checks material download, the time-limit monitor and a paid purchase
 * through to the order the server records.
 */
package com.bribelio.proj_android_bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.PlayStoreStandIn;
import com.ralrilor.app.paylibrary.PayTestSupport;
import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.CountDownLatch;

import payserver.PayServerStandIn;

/** Unity's calls through PaySDKBridge, answered as JSON. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PaySDKBridgeTest {
    /**
     * Started in setUp and shut down in tearDown, so the requests it records belong to the current
     * test only.
     */
    private PayServerStandIn server;

    /**
     * Passed to initIAP when the test ignores pay results; both callbacks do nothing.
     */
    static final PayResultListener NO_PAY = new PayResultListener() {
        @Override
        public void onPaySuccess(String json) {
        }

        @Override
        public void onPayFailed(String placementId, String developerExtra, int code, String msg) {
        }
    };

    @Before
    public void setUp() throws Exception {
        // Reset first because a second initSdk on the same SDK gets no callback at all (see
        // PaySdkInitTest.secondInitIsRefused), which would make initThroughBridge's await fail.
        PayTestSupport.resetSdk();
        server = new PayServerStandIn()
                .addPlacement("coins_100", 1, "com.example.coins100", "100 Coins", 4.99, "USD")
                .addPlacement("coins_500", 1, "com.example.coins500", "500 Coins", 19.99, "USD")
                .addGroup("shop", 2, "coins_100", "coins_500")
                .start();
        server.applySettings();
        // Only coins_100 gets a store product: 3_990_000 millionths is 3.99, which the JSON must
        // show instead of the configured 4.99 USD.
        PlayStoreStandIn.addProduct("com.example.coins100", "inapp", "100 Coins Pack", 3_990_000, "EUR");
        // Creates the UnityPlayerActivity and takes it through its start-up lifecycle before any
        // bridge call.
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** Inits the SDK and IAP the way Unity's C# does. */
    static void initThroughBridge(PaySDKBridge bridge) throws Exception {
        // Counted down only on success; a failed init leaves it at 1, so the assertTrue fails once
        // the timeout of 10 passes.
        CountDownLatch done = new CountDownLatch(1);
        bridge.initSDK("client-1", "app-1", new InitListener() {
            @Override
            public void onInitSuccess() {
                done.countDown();
            }

            @Override
            public void onInitFailed(int code, String msg) {
            }
        });
        assertTrue(PayTestSupport.await(done, 10));
        bridge.initIAP(NO_PAY);
        // Nothing counts this latch down, so the call only lets the timeout of 1 pass while
        // initIAP finishes; the result is ignored.
        PayTestSupport.await(new CountDownLatch(1), 1);
    }

    @Test
    public void placementJson() throws Exception {
        PaySDKBridge bridge = PaySDKBridge.getInstance();
        initThroughBridge(bridge);
        assertTrue(bridge.isInit());

        JSONObject json = new JSONObject(bridge.getPlacementInfo("coins_100"));
        assertEquals("coins_100", json.getString("placementId"));
        assertEquals("com.example.coins100", json.getString("productId"));
        assertEquals("100 Coins Pack", json.getString("productName"));
        assertEquals("EUR", json.getString("productCurrency"));
        // Taken from the store product: 3_990_000 becomes "3.99", and the EUR currency gives the
        // formatted "€3.99".
        assertEquals("3.99", json.getString("productPrice"));
        assertEquals("€3.99", json.getString("productFormattedPrice"));
        assertEquals(2, json.getInt("productType"));
        assertEquals(false, json.getBoolean("isCountDownEnable"));
        assertEquals(1, json.getInt("placementShowType"));
        // The origin fields keep the server's configured price, currency and name, not the store's
        // values.
        assertEquals(4.99, json.getDouble("originProductPrice"), 0);
        assertEquals("USD", json.getString("originProductCurrency"));
        assertEquals("100 Coins", json.getString("originProductName"));

        JSONArray group = new JSONArray(bridge.getPlacementInfos("shop"));
        assertEquals(2, group.length());
        // Group entries keep the order given to addGroup. coins_500 has no store product, so its
        // price stays the configured 19.99.
        assertEquals("coins_500", group.getJSONObject(1).getString("placementId"));
        assertEquals("19.99", group.getJSONObject(1).getString("productPrice"));

        // An unknown placement gives an empty JSON object, not null or an exception.
        assertEquals("{}", bridge.getPlacementInfo("unknown"));
    }

    @Test
    public void paidPurchaseLimitsAndMaterialsThroughBridge() throws Exception {
        PaySDKBridge bridge = PaySDKBridge.getInstance();
        CountDownLatch downloaded = new CountDownLatch(1);
        // Registered before init so that the download started during init is heard.
        bridge.addMaterialDownloadListener(new MaterialDownloadListener() {
            @Override
            public void onDownloadStart(int totalCount, int totalSize) {
            }

            @Override
            public void onProgress(int index, int curTotalComplete, int curTotalSize) {
            }

            @Override
            public void onDownloadFailed(int code, String msg) {
            }

            @Override
            public void onDownloadSuccess() {
                downloaded.countDown();
            }
        });
        // The material has to be on the server before init, because the download is triggered by
        // init.
        server.addMaterial("coins_100", 1, "icon.png", new byte[]{1, 2, 3});
        initThroughBridge(bridge);
        assertTrue(PayTestSupport.await(downloaded, 30));
        // The cached file's size must equal the 3 bytes the server serves.
        assertEquals(3, new java.io.File(bridge.getCachedMaterial("coins_100", 1).getLocalPath()).length());

        int[] limitError = new int[1];
        bridge.monitorProductLimitStatus("coins_100", new ProductLimitListener() {
            @Override
            public void onTimeLeft(long timeLeft) {
            }

            @Override
            public void onError(int code, String msg) {
                limitError[0] = code;
            }
        });
        // coins_100 has no time limit. The code is read right after the call with no wait, so the
        // error must be delivered during the call.
        assertEquals(com.ralrilor.app.paylibrary.SDKError.NO_TIME_LIMIT.getCode(), limitError[0]);

        // Set up before startPay: the value payNextPurchase returns is passed to the server's
        // markPaid.
        server.markPaid(PlayStoreStandIn.payNextPurchase());
        CountDownLatch paid = new CountDownLatch(1);
        String[] success = new String[1];
        // The arguments are the placement, user id, access token and developer extra; the
        // assertions below follow each one to the JSON or to the server request.
        bridge.startPay("coins_100", "user-1", "token-1", "extra-1", new PayResultListener() {
            @Override
            public void onPaySuccess(String json) {
                success[0] = json;
                paid.countDown();
            }

            @Override
            public void onPayFailed(String placementId, String developerExtra, int code, String msg) {
                // A failure also releases the latch so the test does not wait out the timeout;
                // success[0] then stays null and the parse below fails.
                paid.countDown();
            }
        });
        assertTrue(PayTestSupport.awaitAdvancing(paid, 30));
        JSONObject json = new JSONObject(success[0]);
        assertEquals("coins_100", json.getString("placementId"));
        assertEquals("com.example.coins100", json.getString("productId"));
        assertEquals("extra-1", json.getString("developerExtra"));
        assertTrue(json.getString("orderNum").startsWith("PAY"));
        // The user id reaches the order-save request as uid and the token as accessToken.
        assertEquals("user-1", server.received("api/order/save").get(0).params.get("uid"));
        assertEquals("token-1", server.received("api/order/save").get(0).params.get("accessToken"));
    }
}
