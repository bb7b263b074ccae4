/*
 * Checks how AnalyticsTracker routes ad events to Firebase Analytics and Adjust by reading what
 * each backend logged under its own tag through ShadowLog. Two boolean manifest meta-data flags
 * decide whether either backend receives anything. The test writes those flags straight into the
 * shadow package info before initFirebase runs. The Adjust tokens come from the AdConfig set on
 * AdSdkFacade: the app key serves as the impression token and the app id as the click token.
 */
package com.talvirio.sdk.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;

import com.talvirio.sdk.AdSdkFacade;
import com.talvirio.sdk.ads.configration.AdConfig;
import com.talvirio.sdk.core.ad.AdBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTrackerTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // ShadowLog keeps entries across tests, so clearing here keeps the counts per test.
        ShadowLog.clear();
    }

    /**
     * Writes both enable flags into the application's meta-data; both tests call it before
     * initFirebase.
     */
    private void enableInManifest(boolean firebase, boolean adjust) {
        Bundle metaData = new Bundle();
        metaData.putBoolean("com.talvirio.sdk.ads.FIREBASE_LOG_ENABLE", firebase);
        metaData.putBoolean("com.talvirio.sdk.ads.ADJUST_LOG_ENABLE", adjust);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
    }

    /**
     * Messages logged under one tag, oldest first.
     */
    private static List<String> logs(String tag) {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            lines.add(item.msg);
        }
        return lines;
    }

    @Test
    public void eventsReachFirebaseAndAdjustWithTheConfiguredTokens() {
        enableInManifest(true, true);
        AdSdkFacade.getInstance().setAdConfig(new AdConfig.AdConfigBuilder().setAppKey("impToken").setAppId("clickToken").build());
        AnalyticsTracker tracker = AnalyticsTracker.getInstance();
        tracker.initFirebase(app);

        AdBase ad = new AdBase();
        ad.setPlacementId("inter-1");
        ad.setRevenue(0.25);
        ad.setCurrency("EUR");
        tracker.logAdjustImpression(ad);
        // Takes no argument: the click token comes from the config alone.
        tracker.logAdjustClick();
        // A bidding show goes to Firebase only, which is why Adjust logs exactly two lines.
        tracker.logBiddingShow("inter-1", "TelnonoDsp");

        assertEquals(2, logs("Adjust").size());
        // The impression carries the ad's revenue and currency, while the click carries only its
        // token.
        assertEquals("trackEvent token=impToken revenue=0.25 currency=EUR", logs("Adjust").get(0));
        assertEquals("trackEvent token=clickToken", logs("Adjust").get(1));
        List<String> firebase = logs("FirebaseAnalytics");
        assertEquals(1, firebase.size());
        assertTrue(firebase.get(0), firebase.get(0).startsWith("event nox_sdk_bidding_show {"));
        assertTrue(firebase.get(0), firebase.get(0).contains("ad_sdk_placement_id=inter-1"));
    }

    @Test
    public void nothingIsSentWhenTheManifestDoesNotEnableIt() {
        enableInManifest(false, false);
        AnalyticsTracker tracker = AnalyticsTracker.getInstance();
        tracker.initFirebase(app);

        // Even an event with an explicit token is dropped while the flag is off.
        tracker.logAdjustEvent("token");
        tracker.logBiddingShow("inter-1", "TelnonoDsp");

        assertTrue(logs("Adjust").isEmpty());
        assertTrue(logs("FirebaseAnalytics").isEmpty());
    }
}
