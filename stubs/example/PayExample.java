package example;

import android.app.Activity;

import com.android.billingclient.api.PlayStoreStandIn;
import com.bribelio.proj_android_bridge.InitListener;
import com.bribelio.proj_android_bridge.PaySDKBridge;
import com.bribelio.proj_android_bridge.PayResultListener;
import com.unity3d.player.UnityPlayer;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import payserver.PayServerStandIn;

/**
 * The pay part of the example, as Unity's C# side would do it through PaySDKBridge: starts the
 * pay server stand-in with two placements, inits the pay SDK and IAP, prints the placements'
 * JSON, then starts one purchase and prints its result (the Play Billing stand-in answers
 * unpaid, so it ends as cancelled). runMainLooper lets the host run the main thread's queued
 * work (under Robolectric: shadowOf(getMainLooper()).idle()).
 */
public class PayExample {

    public static void run(Activity activity, Runnable runMainLooper) throws Exception {
        PayServerStandIn server = new PayServerStandIn()
                .addPlacement("coins_100", 1, "com.example.coins100", "100 Coins", 4.99, "USD")
                .addPlacement("coins_500", 1, "com.example.coins500", "500 Coins", 19.99, "USD")
                .addGroup("shop", 2, "coins_100", "coins_500")
                .start();
        server.applySettings();
        PlayStoreStandIn.addProduct("com.example.coins100", "inapp", "100 Coins Pack", 3_990_000, "EUR");
        PlayStoreStandIn.addProduct("com.example.coins500", "inapp", "500 Coins Pack", 15_990_000, "EUR");
        if (UnityPlayer.currentActivity == null) {
            UnityPlayer.currentActivity = activity;
        }
        try {
            PaySDKBridge bridge = PaySDKBridge.getInstance();
            CountDownLatch init = new CountDownLatch(1);
            bridge.initSDK("example-client", "example-app", new InitListener() {
                @Override
                public void onInitSuccess() {
                    System.out.println("[pay] onInitSuccess");
                    init.countDown();
                }

                @Override
                public void onInitFailed(int code, String msg) {
                    System.out.println("[pay] onInitFailed " + code + " " + msg);
                    init.countDown();
                }
            });
            waitFor(init, runMainLooper);
            CountDownLatch paid = new CountDownLatch(1);
            PayResultListener printer = new PayResultListener() {
                @Override
                public void onPaySuccess(String json) {
                    System.out.println("[pay] onPaySuccess " + json);
                    paid.countDown();
                }

                @Override
                public void onPayFailed(String placementId, String developerExtra, int code, String msg) {
                    System.out.println("[pay] onPayFailed " + placementId + " " + code + " " + msg);
                    paid.countDown();
                }
            };
            bridge.initIAP(printer);
            runMainLooper.run();
            System.out.println("[pay] isInit " + bridge.isInit());
            System.out.println("[pay] placement coins_100: " + bridge.getPlacementInfo("coins_100"));
            System.out.println("[pay] placements of shop: " + bridge.getPlacementInfos("shop"));
            bridge.startPay("coins_100", "example-user", "example-user-token", "example-extra", printer);
            waitFor(paid, runMainLooper);
        } finally {
            server.shutdown();
        }
    }

    private static void waitFor(CountDownLatch latch, Runnable runMainLooper) throws InterruptedException {
        for (int i = 0; i < 1500 && !latch.await(20, TimeUnit.MILLISECONDS); i++) {
            runMainLooper.run();
        }
    }
}
