// The Unity part of the example: does what the game's C# does with the plugin Activity that Unity
// started (options, init, revenue listener, an interstitial, a banner, a wait for cache, the debug
// view), with listeners that print every callback.
package example;

import com.talvirio.sdk.AdSdkFacade;
import com.talvirio.sdk.core.ad.AdBase;
import com.talvirio.sdk.export.entity.AiadInterstitial;
import com.telnono.noxmobiunityplugin.BannerHandler;
import com.telnono.noxmobiunityplugin.NoxAdBannerListener;
import com.telnono.noxmobiunityplugin.NoxInterstitialListener;
import com.telnono.noxmobiunityplugin.NoxOnAdRevenueListener;
import com.telnono.noxmobiunityplugin.NoxOnWaitListener;
import com.telnono.noxmobiunityplugin.TelnonoSDKUnityPlugin;

import adserver.AdServerStandIn;

public class UnityExample {

    private static void print(String line) {
        System.out.println("[example unity] " + line);
    }

    /** An interstitial placement served through the AdMob stand-in. */
    private static final String INTERSTITIAL = "{\"code\":0,\"msg\":\"\",\"placementId\":\"example_inter\",\"adType\":5,"
            + "\"version\":\"2.0.0\",\"telnonoMediationConfig\":{\"highRequestPool\":{\"cacheNum\":1,\"adRequestSettings\":"
            + "[{\"adSource\":\"AdMob\",\"adUnitId\":\"ca-app-pub-1/2\",\"sourceId\":\"ca-app-pub-1/2\",\"networkAppId\":\"ca-app-pub-1~3\","
            + "\"type\":5,\"cachePoolFlag\":1,\"sortPosition\":0,\"concurrentNum\":1,\"timeout\":30}]}}}";

    /** Calls the plugin's methods as the game would; runMainLooper lets the main thread work. */
    public static void run(TelnonoSDKUnityPlugin plugin, AdServerStandIn server, Runnable runMainLooper) throws Exception {
        server.answer("/ssp/ws/sdk/placement", "example_inter", INTERSTITIAL);
        plugin.setDebug(true);
        plugin.setTestMode(true);
        plugin.setAdjustAdEvent("adjust-imp", "adjust-click");
        plugin.init(ExampleActivity.APP_ID, ExampleActivity.APP_KEY);
        for (int i = 0; i < 100 && !AdSdkFacade.getInstance().isSdkReady(); i++) {
            runMainLooper.run();
            Thread.sleep(50);
        }
        print("isSdkReady: " + AdSdkFacade.getInstance().isSdkReady());

        plugin.registerAdRevenueListener(new NoxOnAdRevenueListener() {
            @Override
            public void onPaid(AdBase ad) {
                print("onPaid " + ad.getPlacementId() + " " + ad.getRevenue() + " " + ad.getCurrency());
            }
        });
        plugin.waitAdCacheForSuccess("example_inter", new NoxOnWaitListener() {
            @Override
            public void waitBack(String placementId) {
                print("waitBack " + placementId);
            }
        });
        plugin.removeWaitAdCacheListener("example_inter");

        plugin.setInterstitialContext(new NoxInterstitialListener() {
            @Override
            public void onInterstitialLoadSuccess(AiadInterstitial aiadInterstitial) {
                print("onInterstitialLoadSuccess " + aiadInterstitial.getPlacementId());
            }

            @Override
            public void onInterstitialLoadFailed(int errorCode, String errorMsg) {
                print("onInterstitialLoadFailed " + errorCode + " " + errorMsg);
            }

            @Override
            public void onInterstitialImpression() {
                print("onInterstitialImpression");
            }

            @Override
            public void onInterstitialClick() {
                print("onInterstitialClick");
            }

            @Override
            public void onInterstitialClose() {
                print("onInterstitialClose");
            }

            @Override
            public void onInterstitialError(int errorCode, String errorMessage) {
                print("onInterstitialError " + errorCode + " " + errorMessage);
            }
        });
        plugin.getInterstitialHandler().loadInterstitial("example_inter");

        plugin.loadBannerAd(new NoxAdBannerListener() {
            @Override
            public String getBannerID() {
                return "example_banner";
            }

            @Override
            public int getPoX() {
                return 0;
            }

            @Override
            public int getPoY() {
                return 100;
            }

            @Override
            public int getFixedPos() {
                return BannerHandler.POS_BOTTOM;
            }

            @Override
            public int getOffsetX() {
                return 0;
            }

            @Override
            public int getOffsetY() {
                return 0;
            }

            @Override
            public void onAdImpression() {
                print("banner onAdImpression");
            }

            @Override
            public void onAdClick() {
                print("banner onAdClick");
            }

            @Override
            public void onAdError(int errorCode, String errorMsg) {
                print("banner onAdError " + errorCode + " " + errorMsg);
            }
        });
        for (int i = 0; i < 40; i++) {
            runMainLooper.run();
            Thread.sleep(50);
        }
        print("interstitial ready: " + plugin.getInterstitialHandler().isInterstitialReady("example_inter"));
        plugin.getInterstitialHandler().showInterstitial("example_inter");
        for (int i = 0; i < 20; i++) {
            runMainLooper.run();
            Thread.sleep(50);
        }
        print("banner available: " + plugin.isBannerAdAvailable("example_banner"));
        plugin.hideBannerAd("example_banner");
        plugin.showDebugView();
        runMainLooper.run();
        print("debug view opened");
    }
}
