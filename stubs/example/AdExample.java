// The ad part of the example: starts the ad server stand-in with a small data set of its own, lets
// the host Activity init the SDK, polls isSdkReady() and prints what comes back.
package example;

import android.app.Activity;

import com.talvirio.sdk.AdCacheFetcher;
import com.talvirio.sdk.AdSdkFacade;
import com.talvirio.sdk.export.listener.OnAdCacheStartListener;
import com.talvirio.sdk.export.listener.OnWaitListener;

import adserver.AdServerStandIn;

public class AdExample {

    /** Starts the ad server stand-in; the host starts its Activity after this. */
    public static AdServerStandIn startServer() throws Exception {
        AdServerStandIn server = new AdServerStandIn().sources("Telnono", "AdMob", "TikTok");
        // one interstitial placement whose own waterfall loads on AdMob (its stand-in)
        server.answer("/ssp/ws/sdk/placement", "example_inter", "{\"placementId\":\"example_inter\",\"adType\":5,"
                + "\"version\":\"2.0.0\",\"telnonoMediationConfig\":{\"highRequestPool\":{\"cacheNum\":1,\"adRequestSettings\":"
                + "[{\"adSource\":\"AdMob\",\"adUnitId\":\"example/1\",\"sourceId\":\"example/1\",\"networkAppId\":\"example~1\","
                + "\"type\":5,\"cachePoolFlag\":1,\"sortPosition\":0,\"concurrentNum\":1,\"timeout\":30}]}}}");
        System.out.println("[example] ad server stand-in at " + server.start());
        return server;
    }

    /**
     * Polls isSdkReady() while runMainLooper lets the main thread work (under Robolectric:
     * shadowOf(getMainLooper()).idle()), then prints the SDK's answers.
     */
    public static void run(Activity activity, AdServerStandIn server, Runnable runMainLooper) throws Exception {
        AdSdkFacade sdk = AdSdkFacade.getInstance();
        for (int i = 0; i < 100 && !sdk.isSdkReady(); i++) {
            runMainLooper.run();
            Thread.sleep(50);
        }
        System.out.println("[example] isSdkReady: " + sdk.isSdkReady());
        System.out.println("[example] getAdInfo: " + sdk.getAdInfo());
        System.out.println("[example] debug=" + sdk.getConfig().isDebugMode() + " testMode=" + sdk.getConfig().isTestMode()
                + " muted=" + sdk.getConfig().isMuted());
        // load and readiness: fetch a placement, wait for its ad
        System.out.println("[example] isAdReady(example_inter) before fetch: " + sdk.isAdReady("example_inter"));
        sdk.waitForAd("example_inter", new OnWaitListener() {
            @Override
            public void waitBack(String placementId) {
                System.out.println("[example] waitBack " + placementId);
            }
        });
        AdCacheFetcher.createInstance().fetchInterstitialAd("example_inter", new OnAdCacheStartListener() {
            @Override
            public void startSuccess() {
                System.out.println("[example] fetch example_inter: startSuccess");
            }

            @Override
            public void startFailed(int errorCode, String errorMessage) {
                System.out.println("[example] fetch example_inter: startFailed " + errorCode + " " + errorMessage);
            }
        });
        for (int i = 0; i < 20; i++) {
            runMainLooper.run();
            Thread.sleep(50);
        }
        System.out.println("[example] isAdReady(example_inter) after fetch: " + sdk.isAdReady("example_inter"));
        for (AdServerStandIn.Received r : server.received()) {
            System.out.println("[example] ad server received: " + r.method + " " + r.path);
        }
    }
}
