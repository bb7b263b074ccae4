/*
 * Checks the offline local interstitial path and its cap. Remote config maps lc_inter to a local
 * offline ad, a config request for lc_inter is cached directly, and the active network is set to
 * null. For five rounds, isAdReady is true and showInterstitial starts
 * OfflineInterstitialShowActivity with HTML containing "Local offline ad". Only the first round
 * builds the activity, to check impression and close events. On the sixth round, isAdReady is
 * false and no activity starts.
 */
package com.talvirio.sdk;

import static com.talvirio.sdk.TestSupport.clearStatic;
import static com.talvirio.sdk.TestSupport.interstitialRecorder;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.talvirio.sdk.ads.offline.OfflineAdWebView;
import com.talvirio.sdk.ads.offline.OfflineInterstitialShowActivity;
import com.talvirio.sdk.config.SDKConfigManager;
import com.talvirio.sdk.config.manager.AdConfigManager;
import com.talvirio.sdk.crazycache.entity.ConfigRequestTempEntity;
import com.talvirio.sdk.export.listener.OnInterstitialShowListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import adserver.AdServerStandIn;

/**
 * Job 7: with the network reported off, an interstitial placement that remote config gives a local
 * offline ad is ready and shows the app's local ad (the example's asset) in the offline screen at
 * most five times; the sixth show is stopped by the counter that isAdReady and showInterstitial share.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalOfflineCapTest {
    private AdServerStandIn server;

    @Before
    public void setUp() throws Exception {
        server = new AdServerStandIn().sources("Telnono");
        server.start();
        for (Class<?> type : new Class<?>[]{NoxSdkImpl.class, SDKConfigManager.class}) {
            clearStatic(type, "instance");
        }
        clearStatic(AdSdkFacade.class, "delegate");
        // The key embeds the placement id lc_inter. It is set before init.
        FirebaseRemoteConfig.getInstance().setValues(Collections.singletonMap("offline_local_pid_lc_inter", "example_local"));
        AdSdkFacade.getInstance().init(RuntimeEnvironment.getApplication(), "tok-l", "key-l");
    }

    @After
    public void tearDown() throws Exception {
        // Clearing the values keeps them from reaching later tests.
        FirebaseRemoteConfig.getInstance().setValues(null);
        server.shutdown();
    }

    @Test
    public void theSixthLocalOfflineShowIsStopped() {
        ConfigRequestTempEntity request = new ConfigRequestTempEntity();
        request.setPlacementId("lc_inter");
        request.setAdType(5);
        // Registers a config request for lc_inter with ad type 5 directly, with no server answer
        // configured for that placement.
        AdConfigManager.getInstance().cacheRequest("lc_inter", request);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline.
        shadowOf(cm).setActiveNetworkInfo(null);

        final List<String> events = new ArrayList<>();
        OnInterstitialShowListener listener = interstitialRecorder(events);
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        for (int i = 0; i < 5; i++) {
            assertTrue("before show " + (i + 1), AdSdkFacade.getInstance().isAdReady("lc_inter"));
            AdSdkFacade.getInstance().showInterstitial("lc_inter", listener);
            // getNextStartedActivity removes the intent it returns, so each round sees only its
            // own start, and the sixth round sees null.
            Intent intent = app.getNextStartedActivity();
            assertEquals(OfflineInterstitialShowActivity.class.getName(), intent.getComponent().getClassName());
            assertTrue(intent.getStringExtra("ad_html").contains("Local offline ad"));
            if (i == 0) {
                OfflineInterstitialShowActivity activity = Robolectric.buildActivity(OfflineInterstitialShowActivity.class, intent).setup().get();
                OfflineAdWebView webView = activity.findViewById(R.id.offline_ad_web_view);
                // Simulating page load produces the impression. The close click then needs a
                // looper idle before the close callback is delivered.
                shadowOf(webView).getWebViewClient().onPageFinished(webView, "about:blank");
                activity.findViewById(R.id.offline_close_button).performClick();
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        // Only the first round, whose activity was built, produced events. Rounds two to five
        // still counted toward the cap.
        assertEquals("[impression, close]", events.toString());

        assertFalse(AdSdkFacade.getInstance().isAdReady("lc_inter"));
        AdSdkFacade.getInstance().showInterstitial("lc_inter", listener);
        assertNull(app.getNextStartedActivity());
    }
}
