/*
 * Drives PaySdk.startPay through several steps: order save on PayServerStandIn, billing through
 * PlayStoreStandIn, server verification at checkUpGoogle, and consumption. It checks the failure
 * codes and the rows kept by LoseOrderMgr. Each test resets the SDK, registers coins_100 on the
 * server at 4.99 USD and on the store at 3_990_000 EUR. The saved order shows which of those two
 * prices is used. Some tests call PayTestSupport.restartProcess so that the next init recovers an
 * order kept from an earlier run while the database and the store purchases remain.
 */
package com.ralrilor.app.paylibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.android.billingclient.api.PlayStoreStandIn;
import com.ralrilor.app.googlepay.sql.dao.LoseOrder;
import com.ralrilor.app.googlepay.sql.manager.LoseOrderMgr;
import com.ralrilor.app.paylibrary.listener.OnPayResultListener;
import com.ralrilor.app.paylibrary.paysdk.PayResultInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import payserver.PayServerStandIn;

/** startPay through order, billing, verification and consume; lost orders. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PaySdkPayTest {
    private PayServerStandIn server;
    private Activity activity;

    /** Records one pay result. */
    static class PayResult implements OnPayResultListener {
        /**
         * The latch opens on either callback, so each PayResult records one outcome.
         */
        final CountDownLatch done = new CountDownLatch(1);
        volatile PayResultInfo success;
        volatile String placementId;
        volatile String developerExtra;
        volatile int code;
        volatile String msg;

        @Override
        public void onPaySuccess(PayResultInfo payResultInfo) {
            success = payResultInfo;
            done.countDown();
        }

        @Override
        public void onPayFailed(String placementId, String developerExtra, int code, String msg) {
            this.placementId = placementId;
            this.developerExtra = developerExtra;
            this.code = code;
            this.msg = msg;
            done.countDown();
        }
    }

    @Before
    public void setUp() throws Exception {
        PayTestSupport.resetSdk();
        server = new PayServerStandIn()
                .addPlacement("coins_100", 1, "com.example.coins100", "100 Coins", 4.99, "USD")
                .start();
        server.applySettings();
        // The store's price and currency differ from the server's. cancelledPurchaseFails asserts
        // that the saved order carries the store's values.
        PlayStoreStandIn.addProduct("com.example.coins100", "inapp", "100 Coins Pack", 3_990_000, "EUR");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** initSdk and initIAP; returns the listener initIAP registered. */
    private PayResult init() throws Exception {
        PaySdkInitTest.InitResult result = new PaySdkInitTest.InitResult();
        PaySdk.initSdk(RuntimeEnvironment.getApplication(), "client-1", "app-1", result);
        assertTrue(PayTestSupport.await(result.done, 30));
        assertTrue("init failed " + result.code, result.success);
        PayResult iapListener = new PayResult();
        PaySdk.initIAP(iapListener);
        // This fresh latch is never counted down, so the call idles the main looper for about a
        // second to let initIAP finish.
        PayTestSupport.await(new CountDownLatch(1), 1);
        assertTrue(PaySdk.isInitSuccess());
        return iapListener;
    }

    private PayResult pay() throws Exception {
        PayResult result = new PayResult();
        PaySdk.startPay(activity, "coins_100", "user-1", "token-1", "extra-1", result);
        // awaitAdvancing moves the looper clock, so delayed steps such as verification retries
        // run.
        assertTrue(PayTestSupport.awaitAdvancing(result.done, 30));
        return result;
    }

    @Test
    public void cancelledPurchaseFails() throws Exception {
        init();
        // No purchase is queued on PlayStoreStandIn, so billing does not complete. The failure
        // reports -15 and echoes the placement and the developer extra.
        PayResult result = pay();
        assertNull(result.success);
        assertEquals(-15, result.code);
        assertEquals("coins_100", result.placementId);
        assertEquals("extra-1", result.developerExtra);
        assertEquals(SDKError.PAY_ERROR.getMessage(), result.msg);
        // Nothing was paid, so no lost-order row is kept.
        assertTrue(LoseOrderMgr.queryAllData().isEmpty());

        PayServerStandIn.Received save = server.received("api/order/save").get(0);
        // The order was saved with a valid signature and the store's amount and currency, and
        // verification was never attempted.
        assertTrue(save.signValid);
        assertEquals("3990000", save.params.get("amount"));
        assertEquals("EUR", save.params.get("currencyType"));
        assertEquals("token-1", save.params.get("accessToken"));
        assertEquals("0", save.params.get("vipType"));
        assertTrue(server.received("api/order/checkUpGoogle").isEmpty());
    }

    @Test
    public void paidAndVerifiedPurchaseSucceeds() throws Exception {
        init();
        String googleOrderId = PlayStoreStandIn.payNextPurchase();
        // markPaid makes the server confirm this store order id, so the first verification
        // succeeds.
        server.markPaid(googleOrderId);
        PayResult result = pay();
        assertEquals("coins_100", result.success.getPlacementId());
        assertEquals("com.example.coins100", result.success.getProductId());
        assertEquals("extra-1", result.success.getDeveloperExtra());
        String orderNum = result.success.getOrderNum();
        assertTrue(orderNum.startsWith("PAY"));
        assertTrue(LoseOrderMgr.queryAllData().isEmpty());
        // Success means the purchase was consumed and no lost-order row remains.
        assertTrue(PlayStoreStandIn.ownedPurchases("inapp").isEmpty());

        PayServerStandIn.Received check = server.received("api/order/checkUpGoogle").get(0);
        assertEquals(googleOrderId, check.params.get("transactionId"));
        assertEquals(orderNum, check.params.get("orderNum"));
        // The verification request ties the store transaction id to the server's orderNum.
        assertEquals("2", check.params.get("purchaseType"));
    }

    @Test
    public void secondStartPayWhilePayingIsRefused() throws Exception {
        init();
        PayResult first = new PayResult();
        PayResult second = new PayResult();
        // This overload takes no developer extra. The second call is refused while the first is
        // still in progress.
        PaySdk.startPay(activity, "coins_100", "user-1", "token-1", first);
        PaySdk.startPay(activity, "coins_100", "user-1", "token-1", second);
        assertEquals(-1, second.code);
        // The refusal is delivered before startPay returns: -1, with the latch already open.
        assertEquals(0, second.done.getCount());
        assertTrue(PayTestSupport.awaitAdvancing(first.done, 30));
        assertEquals(-15, first.code);
        // Only the first call saved an order.
        assertEquals(1, server.received("api/order/save").size());
    }

    @Test
    public void startPayRefusals() throws Exception {
        PayResult notReady = new PayResult();
        PaySdk.startPay(activity, "coins_100", "user-1", "token-1", notReady);
        // Before init, startPay refuses with -1.
        assertEquals(-1, notReady.code);

        init();
        PayResult unknown = new PayResult();
        PaySdk.startPay(activity, "unknown", "user-1", "token-1", unknown);
        // A placement absent from the server config is refused with -1 and "no product config".
        assertEquals(-1, unknown.code);
        assertEquals("no product config", unknown.msg);

        // A kept row for coins_100 and user-1 with status 1 blocks a new purchase with -2 before
        // any order is saved.
        LoseOrderMgr.insertOrder(new LoseOrder("coins_100", "user-1", "token-1", "", 0, "", "PAY-old", "{}", 1));
        PayResult pending = new PayResult();
        PaySdk.startPay(activity, "coins_100", "user-1", "token-1", pending);
        assertEquals(-2, pending.code);
        assertTrue(server.received("api/order/save").isEmpty());
    }

    @Test
    public void refusedOrderReportsTokenInvalid() throws Exception {
        init();
        // A save refused with server code 10402 surfaces as TOKEN_INVALID's code.
        server.failSave(10402);
        PayResult result = pay();
        assertEquals(SDKError.TOKEN_INVALID.getCode(), result.code);
    }

    @Test
    public void pendingAtServerReportsPending() throws Exception {
        init();
        PlayStoreStandIn.payNextPurchase();
        // A verification answer of 10005 surfaces as -13 with PAY_ERROR_PENDING's message, with
        // the developer extra still echoed.
        server.failVerify(10005);
        PayResult result = pay();
        assertEquals(-13, result.code);
        assertEquals("extra-1", result.developerExtra);
        assertEquals(SDKError.PAY_ERROR_PENDING.getMessage(), result.msg);
    }

    @Test
    public void pendingPurchaseStaysPending() throws Exception {
        init();
        // A purchase left pending in the store is kept as a row with status 1 and the store's
        // order id as its transaction id.
        String googleOrderId = PlayStoreStandIn.payNextPurchasePending();
        PayResult result = pay();
        assertEquals(-13, result.code);
        assertEquals("coins_100", result.placementId);
        assertEquals("extra-1", result.developerExtra);
        List<LoseOrder> rows = LoseOrderMgr.queryAllData();
        assertEquals(1, rows.size());
        assertEquals(1, rows.get(0).getOrderStatus());
        assertEquals(googleOrderId, rows.get(0).getTransactionId());

        // no new purchase on the placement while its order is pending
        PayResult again = new PayResult();
        PaySdk.startPay(activity, "coins_100", "user-1", "token-1", again);
        assertEquals(-2, again.code);

        // next start: the server has no payment yet, the order stays pending
        PayTestSupport.restartProcess();
        PayResult next = init();
        // Polls for up to 300 rounds of about 100 ms, running due main-looper work each round,
        // until the first verification request arrives.
        for (int i = 0; i < 300 && server.received("api/order/checkUpGoogle").isEmpty(); i++) {
            PayTestSupport.advance(Duration.ZERO);
            Thread.sleep(100);
        }
        // The short wait is only a pump. The recovery must not produce a success.
        PayTestSupport.await(next.done, 1);
        assertEquals(1, server.received("api/order/checkUpGoogle").size());
        assertNull(next.success);
        assertEquals(1, LoseOrderMgr.queryAllData().get(0).getOrderStatus());
        // The pending order keeps status 1 and stays owned, because it was not consumed.
        assertEquals(1, PlayStoreStandIn.ownedPurchases("inapp").size());
    }

    @Test
    public void unverifiedPurchaseIsKeptAndRecoveredAtNextSetup() throws Exception {
        init();
        String googleOrderId = PlayStoreStandIn.payNextPurchase();
        // the server does not (yet) confirm the payment: verification is retried, then fails
        PayResult result = pay();
        assertNull(result.success);
        assertEquals(-7, result.code);
        // The first pay sent four checkUpGoogle requests before failing with -7.
        assertEquals(4, server.received("api/order/checkUpGoogle").size());
        List<LoseOrder> rows = LoseOrderMgr.queryAllData();
        assertEquals(1, rows.size());
        // A paid but unconfirmed purchase is kept with status 0 and stays owned in the store.
        assertEquals(0, rows.get(0).getOrderStatus());
        assertEquals(googleOrderId, rows.get(0).getTransactionId());
        assertEquals(1, PlayStoreStandIn.ownedPurchases("inapp").size());

        // next start of the app: still unconfirmed, so it is neither consumed nor credited
        PayTestSupport.restartProcess();
        PayResult notYet = init();
        // Recovery at the next init sends a fifth check. The loop waits for it on the same
        // 300-round budget.
        for (int i = 0; i < 300 && server.received("api/order/checkUpGoogle").size() < 5; i++) {
            PayTestSupport.advance(Duration.ZERO);
            Thread.sleep(100);
        }
        assertEquals(5, server.received("api/order/checkUpGoogle").size());
        PayTestSupport.await(notYet.done, 1);
        assertNull(notYet.success);
        assertEquals(1, LoseOrderMgr.queryAllData().size());
        assertEquals(1, PlayStoreStandIn.ownedPurchases("inapp").size());

        // and the next: the server has confirmed it meanwhile
        server.markPaid(googleOrderId);
        PayTestSupport.restartProcess();
        PayResult recovered = init();
        assertTrue(PayTestSupport.await(recovered.done, 30));
        // The recovered success carries the server order number stored in the kept row, and
        // recovery then deletes the row and consumes the purchase.
        assertEquals(rows.get(0).getServiceOrderNum(), recovered.success.getOrderNum());
        assertEquals("coins_100", recovered.success.getPlacementId());
        assertTrue(LoseOrderMgr.queryAllData().isEmpty());
        assertTrue(PlayStoreStandIn.ownedPurchases("inapp").isEmpty());
        assertFalse(server.received("api/order/checkUpGoogle").isEmpty());
    }
}
