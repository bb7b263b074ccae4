package com.talvirio.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.talvirio.sdk.config.SDKConfigManager;
import com.talvirio.sdk.config.manager.AdConfigManager;
import com.talvirio.sdk.crazycache.entity.ConfigRequestTempEntity;
import com.talvirio.sdk.export.listener.OnInterstitialShowListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import adserver.AdServerStandIn;

/**
 * Job 7: with the network reported off, an interstitial placement that remote config gives a local
 * offline ad is ready and goes to LocalOfflineAdManager at most five times; the sixth show is stopped
 * by the counter that isAdReady and showInterstitial share.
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
        FirebaseRemoteConfig.getInstance().setValues(Collections.singletonMap("offline_local_pid_lc_inter", "lc_local"));
        AdSdkFacade.getInstance().init(RuntimeEnvironment.getApplication(), "tok-l", "key-l");
    }

    @After
    public void tearDown() throws Exception {
        FirebaseRemoteConfig.getInstance().setValues(null);
        server.shutdown();
    }

    private static void clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    @Test
    public void theSixthLocalOfflineShowIsStopped() {
        ConfigRequestTempEntity request = new ConfigRequestTempEntity();
        request.setPlacementId("lc_inter");
        request.setAdType(5);
        AdConfigManager.getInstance().cacheRequest("lc_inter", request);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);

        final List<String> events = new ArrayList<>();
        OnInterstitialShowListener listener = new OnInterstitialShowListener() {
            @Override
            public void onInterstitialImpression() {
                events.add("impression");
            }

            @Override
            public void onInterstitialClick() {
                events.add("click");
            }

            @Override
            public void onInterstitialClose() {
                events.add("close");
            }

            @Override
            public void onInterstitialError(int errorCode, String errorMessage) {
                // the app ships no assets/telnono_offline/lc_local_floor.html: each show that reached
                // LocalOfflineAdManager answers with this
                events.add(errorMessage);
            }
        };
        for (int i = 0; i < 5; i++) {
            assertTrue("before show " + (i + 1), AdSdkFacade.getInstance().isAdReady("lc_inter"));
            AdSdkFacade.getInstance().showInterstitial("lc_inter", listener);
        }
        assertEquals(Collections.nCopies(5, "no local offline ad"), events);

        assertFalse(AdSdkFacade.getInstance().isAdReady("lc_inter"));
        AdSdkFacade.getInstance().showInterstitial("lc_inter", listener);
        assertEquals(5, events.size());
    }
}
