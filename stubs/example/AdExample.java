// The ad part of the example: starts the ad server stand-in with a small data set of its own, lets
// the host Activity init the SDK, polls isSdkReady() and prints what comes back.
package example;

import android.app.Activity;

import com.talvirio.sdk.AdSdkFacade;

import adserver.AdServerStandIn;

public class AdExample {

    /** Starts the ad server stand-in; the host starts its Activity after this. */
    public static AdServerStandIn startServer() throws Exception {
        AdServerStandIn server = new AdServerStandIn().sources("Telnono", "AdMob", "TikTok");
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
        for (int i = 0; i < 20; i++) {
            runMainLooper.run();
            Thread.sleep(50);
        }
        for (AdServerStandIn.Received r : server.received()) {
            System.out.println("[example] ad server received: " + r.method + " " + r.path);
        }
    }
}
