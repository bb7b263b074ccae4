// The ad part of the example: starts the ad server stand-in with a small data set of its own, lets
// the host Activity init the SDK, then does each job an app does (fetch and wait, interstitial,
// rewarded video, banner, app-open, offline interstitial, revenue) and prints what comes back.
package example;

import android.app.Activity;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.talvirio.sdk.AdCacheFetcher;
import com.talvirio.sdk.AdSdkFacade;
import com.talvirio.sdk.ads.banner.ui.NoxBannerView;
import com.talvirio.sdk.ads.openads.AppOpenHelper;
import com.talvirio.sdk.core.ad.AdBase;
import com.talvirio.sdk.export.listener.AppOpenAdCallback;
import com.talvirio.sdk.export.listener.OnAdCacheStartListener;
import com.talvirio.sdk.export.listener.OnAdRevenueListener;
import com.talvirio.sdk.export.listener.OnBannerShowListener;
import com.talvirio.sdk.export.listener.OnInterstitialShowListener;
import com.talvirio.sdk.export.listener.OnRewardedVideoShowListener;
import com.talvirio.sdk.export.listener.OnWaitListener;

import java.util.HashMap;
import java.util.Map;

import adserver.AdServerStandIn;

public class AdExample {

    /** What the example needs from the device it runs on (under Robolectric: ExampleRun). */
    public interface Host {
        /** Lets the main thread run its queued work. */
        void idle();

        /** Taps the ad on top, as a user would. */
        void clickAd();

        /** Closes the ad screen on top, as a user would. */
        void closeAd();

        /** Sends the app to the background and brings it back. */
        void backgroundAndBack();

        /** Reports the network on or off. */
        void setOnline(boolean online);
    }

    private static void print(String line) {
        System.out.println("[example] " + line);
    }

    /** A placement whose own waterfall loads one ad of adType on AdMob (its stand-in). */
    private static String placement(String pid, int adType) {
        return "{\"placementId\":\"" + pid + "\",\"adType\":" + adType + ",\"version\":\"2.0.0\",\"telnonoMediationConfig\":"
                + "{\"highRequestPool\":{\"cacheNum\":1,\"adRequestSettings\":[{\"adSource\":\"AdMob\",\"adUnitId\":\"example/" + adType
                + "\",\"sourceId\":\"example/" + adType + "\",\"networkAppId\":\"example~1\",\"type\":" + adType
                + ",\"cachePoolFlag\":1,\"sortPosition\":0,\"concurrentNum\":1,\"timeout\":30,\"cpm\":2.5}]}}}";
    }

    /** Starts the ad server stand-in; the host starts its Activity after this. */
    public static AdServerStandIn startServer() throws Exception {
        AdServerStandIn server = new AdServerStandIn().sources("Telnono", "AdMob", "TikTok");
        for (String[] p : new String[][]{{"example_inter", "5"}, {"example_reward", "3"}, {"example_banner", "4"}, {"example_open", "7"}}) {
            server.answer("/ssp/ws/sdk/placement", p[0], placement(p[0], Integer.parseInt(p[1])));
        }
        // the remote config the app's console would hold: app-open on for example_open, loaded on AdMob
        Map<String, String> remoteConfig = new HashMap<>();
        remoteConfig.put("app_open_enable_example_open", "true");
        remoteConfig.put("source_example_open", "AdMob");
        remoteConfig.put("app_id_example_open", "example~1");
        remoteConfig.put("adunit_id_example_open", "example/7");
        // example_offline's last fallback: the local offline ad in assets/telnono_offline/example_local_floor.html
        remoteConfig.put("offline_local_pid_example_offline", "example_local");
        FirebaseRemoteConfig.getInstance().setValues(remoteConfig);
        print("ad server stand-in at " + server.start());
        // an offline HTML interstitial, answered to the bid requests of example_offline
        String htmlAd = "{\"requestId\":\"example\",\"adDatas\":[{\"dataType\":1,\"adId\":\"offline1\","
                + "\"price\":\"1.5\",\"adData\":\"<html><body>offline ad</body></html>\",\"impTrackers\":[\"" + server.url("/imp/offline1") + "\"]}]}";
        server.answer("/dsp/ws/bid", "example_offline", htmlAd);
        return server;
    }

    private static void idle(Host host, int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            host.idle();
            Thread.sleep(50);
        }
    }

    private static OnAdCacheStartListener fetchPrinter(final String pid) {
        return new OnAdCacheStartListener() {
            @Override
            public void startSuccess() {
                print("fetch " + pid + ": startSuccess");
            }

            @Override
            public void startFailed(int errorCode, String errorMessage) {
                print("fetch " + pid + ": startFailed " + errorCode + " " + errorMessage);
            }
        };
    }

    private static OnInterstitialShowListener interstitialPrinter(final String pid) {
        return new OnInterstitialShowListener() {
            @Override
            public void onInterstitialImpression() {
                print(pid + " onInterstitialImpression");
            }

            @Override
            public void onInterstitialClick() {
                print(pid + " onInterstitialClick");
            }

            @Override
            public void onInterstitialClose() {
                print(pid + " onInterstitialClose");
            }

            @Override
            public void onInterstitialError(int errorCode, String errorMessage) {
                print(pid + " onInterstitialError " + errorCode + " " + errorMessage);
            }
        };
    }

    /** Polls isSdkReady(), then does each job and prints the SDK's answers. */
    public static void run(Activity activity, AdServerStandIn server, Host host) throws Exception {
        AdSdkFacade sdk = AdSdkFacade.getInstance();
        for (int i = 0; i < 100 && !sdk.isSdkReady(); i++) {
            host.idle();
            Thread.sleep(50);
        }
        print("isSdkReady: " + sdk.isSdkReady());
        print("getAdInfo: " + sdk.getAdInfo());
        print("debug=" + sdk.getConfig().isDebugMode() + " testMode=" + sdk.getConfig().isTestMode()
                + " muted=" + sdk.getConfig().isMuted());
        sdk.setAdRevenueListener(new OnAdRevenueListener() {
            @Override
            public void onPaid(AdBase ad) {
                print("onPaid " + ad.getPlacementId() + " " + ad.getNetworkSourceName() + " " + ad.getRevenue() + " " + ad.getCurrency());
            }
        });

        // load and readiness: fetch the placements, wait for the interstitial
        print("isAdReady(example_inter) before fetch: " + sdk.isAdReady("example_inter"));
        sdk.waitForAd("example_inter", new OnWaitListener() {
            @Override
            public void waitBack(String placementId) {
                print("waitBack " + placementId);
            }
        });
        AdCacheFetcher.createInstance().fetchInterstitialAd("example_inter", fetchPrinter("example_inter"));
        AdCacheFetcher.createInstance().fetchRewardedAd("example_reward", fetchPrinter("example_reward"));
        AdCacheFetcher.createInstance().setBannerSize(1).fetchBannerAd("example_banner", fetchPrinter("example_banner"));
        AdCacheFetcher.createInstance().fetchInterstitialAd("example_offline", fetchPrinter("example_offline"));
        // the app-open placement: handed to the app-open helper, which loads its first ad
        AppOpenHelper.getInstance().setPlacementId("example_open");
        idle(host, 40);
        for (String pid : new String[]{"example_inter", "example_reward", "example_banner", "example_offline", "example_open"}) {
            print("isAdReady(" + pid + ") after fetch: " + sdk.isAdReady(pid));
        }

        // interstitial
        sdk.showInterstitial("example_inter", interstitialPrinter("example_inter"));
        idle(host, 5);
        host.clickAd();
        host.closeAd();
        idle(host, 5);

        // rewarded video
        sdk.showRewardedVideo("example_reward", new OnRewardedVideoShowListener() {
            @Override
            public void onRewardedVideoStart() {
                print("example_reward onRewardedVideoStart");
            }

            @Override
            public void onRewardedVideoPlaying() {
                print("example_reward onRewardedVideoPlaying");
            }

            @Override
            public void onRewardedVideoClick() {
                print("example_reward onRewardedVideoClick");
            }

            @Override
            public void onRewardedVideoFinish() {
                print("example_reward onRewardedVideoFinish");
            }

            @Override
            public void onRewardedVideoClose() {
                print("example_reward onRewardedVideoClose");
            }

            @Override
            public void onRewardedVideoError(int errorCode, String errorMessage) {
                print("example_reward onRewardedVideoError " + errorCode + " " + errorMessage);
            }

            @Override
            public void onRewardedVideoRewarded(String reward) {
                print("example_reward onRewardedVideoRewarded " + reward);
            }
        });
        idle(host, 5);
        host.closeAd();
        idle(host, 5);

        // banner on the Activity
        NoxBannerView banner = new NoxBannerView(activity);
        activity.setContentView(banner);
        banner.refreshBanner("example_banner", new OnBannerShowListener() {
            @Override
            public void onBannerClick() {
                print("example_banner onBannerClick");
            }

            @Override
            public void onBannerError(int errorCode, String errorMessage) {
                print("example_banner onBannerError " + errorCode + " " + errorMessage);
            }

            @Override
            public void onBannerImpression() {
                print("example_banner onBannerImpression");
            }
        });
        idle(host, 10);
        print("banner views on the Activity: " + banner.getChildCount());

        // app-open: to the background and back
        AppOpenHelper.getInstance().setGlobalCallback(new AppOpenAdCallback() {
            @Override
            public void onAdWillShow() {
                print("example_open onAdWillShow");
            }

            @Override
            public void onAdImpression() {
                print("example_open onAdImpression");
            }

            @Override
            public void onAdClick() {
                print("example_open onAdClick");
            }

            @Override
            public void onAdClosed() {
                print("example_open onAdClosed");
            }

            @Override
            public void onAdShowError(int errorCode, String errorMessage) {
                print("example_open onAdShowError " + errorCode + " " + errorMessage);
            }
        });
        print("isAdReady(example_open): " + sdk.isAdReady("example_open"));
        host.backgroundAndBack();
        idle(host, 5);
        host.closeAd();
        idle(host, 5);

        // offline interstitial with the network reported off
        host.setOnline(false);
        print("isAdReady(example_offline) offline: " + sdk.isAdReady("example_offline"));
        sdk.showInterstitial("example_offline", interstitialPrinter("example_offline"));
        idle(host, 5);
        host.closeAd();
        idle(host, 5);
        print("example_offline again: the server's offline ad is used up, so the app's local offline ad shows");
        sdk.showInterstitial("example_offline", interstitialPrinter("example_offline"));
        idle(host, 5);
        host.closeAd();
        host.setOnline(true);
        idle(host, 10);

        for (AdServerStandIn.Received r : server.received()) {
            print("ad server received: " + r.method + " " + r.path);
        }
    }
}
