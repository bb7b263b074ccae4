/*
 * Tests AppOpenHelper, which watches activity lifecycles and starts AppOpenAdsBridgeActivity when
 * the app returns to the foreground with an ad ready for its placement. The first test uses
 * OfflineBidContext to make an offline interstitial ready, then checks that the bridge starts only
 * once. The others use startApp for the host flow. AdServerStandIn answers the placement request,
 * and Firebase Remote Config values switch the placement on and name its network and ids. Static
 * singletons are cleared by reflection, and the SDK is initialised through AdSdkFacade until
 * AdLoader2 holds an ad. backgroundAndBack then cycles the host Activity and returns what it
 * started.
 */
package com.talvirio.sdk.ads.openads;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.talvirio.sdk.AdSdkFacade;
import com.talvirio.sdk.NoxSdkImpl;
import com.talvirio.sdk.ads.configration.AdPlacementManager;
import com.talvirio.sdk.cache2.AdLoader2;
import com.talvirio.sdk.config.SDKConfigManager;
import com.talvirio.sdk.utils.SdkStarter;
import com.talvirio.sdk.ads.offline.OfflineAdManager;
import com.talvirio.sdk.cache2.RemoteConfigManager;
import com.talvirio.sdk.context.registry.ContextRegistry;
import com.talvirio.sdk.core.MainContext;
import com.talvirio.sdk.core.bid.BidContext;
import com.talvirio.sdk.core.listener.BidCallback;
import com.talvirio.sdk.entity.KSAppEntity;
import com.talvirio.sdk.entity.SDKBidResponseEntity;
import com.talvirio.sdk.export.entity.AdSize;
import com.talvirio.sdk.export.listener.AppOpenAdCallback;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import adserver.AdServerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppOpenHelperTest {

    /**
     * Each bid is answered synchronously with a single HTML ad and no price or trackers, enough to
     * make a placement ready.
     */
    private static class OfflineBidContext extends BidContext {
        OfflineBidContext(Context context) {
            super(null, context);
        }

        @Override
        public void requestBid(boolean offline, String placementId, AdSize adSize, String requestId, BidCallback callback) {
            String json = "{\"requestId\":\"" + requestId + "\",\"adDatas\":[{\"dataType\":1,\"adId\":\"ad1\",\"adData\":\"<html></html>\"}]}";
            callback.onBidSuccess(new Gson().fromJson(json, SDKBidResponseEntity.class));
        }
    }

    @Test
    public void comingToTheForegroundWithAnAdReadyStartsTheBridgeScreenOnce() {
        Application app = RuntimeEnvironment.getApplication();
        // The enable switch is read from the key "app_open_enable_" followed by the placement id.
        FirebaseRemoteConfig.getInstance().setValues(Collections.singletonMap("app_open_enable_open1", "true"));
        RemoteConfigManager.getInstance().initRemoteConfig(app);
        new MainContext(app, new KSAppEntity());
        ContextRegistry.register("aiad_bid_context", new OfflineBidContext(app));
        // With the synchronous bid context, the offline ad for "open1" is ready before the helper
        // learns its placement.
        OfflineAdManager.getInstance().getOfflineAd(OfflineAdManager.AdFormat.INTERSTITIAL, null, "open1");

        final List<String> events = new ArrayList<>();
        AppOpenHelper helper = AppOpenHelper.getInstance();
        helper.setPlacementId("open1");
        helper.setGlobalCallback(new AppOpenAdCallback() {
            @Override
            public void onAdWillShow() {
                events.add("willShow");
            }

            @Override
            public void onAdImpression() {
                events.add("impression");
            }

            @Override
            public void onAdClick() {
                events.add("click");
            }

            @Override
            public void onAdClosed() {
                events.add("closed");
            }

            @Override
            public void onAdShowError(int errorCode, String errorMessage) {
                events.add("error");
            }
        });
        // Registering on the application lets the helper see the activity starts below.
        helper.registerLifecycle(app);

        // The first foreground start launches the bridge; the second start, with no background in
        // between, launches nothing.
        Robolectric.buildActivity(Activity.class).setup();
        Intent bridge = shadowOf(app).getNextStartedActivity();
        Robolectric.buildActivity(Activity.class).setup();

        assertEquals(AppOpenAdsBridgeActivity.class.getName(), bridge.getComponent().getClassName());
        // Only willShow is reported, since the bridge activity itself is never built here.
        assertEquals("[willShow]", events.toString());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    private AdServerStandIn server;

    @After
    public void tearDown() throws Exception {
        // Null clears the config values so the next test starts without them.
        FirebaseRemoteConfig.getInstance().setValues(null);
        if (server != null) {
            server.shutdown();
        }
    }

    /**
     * Reflection with setAccessible reaches private static fields; a null receiver is used because
     * the fields are static.
     */
    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private static AppOpenAdCallback recorder(final List<String> events) {
        return new AppOpenAdCallback() {
            @Override
            public void onAdWillShow() {
                events.add("willShow");
            }

            @Override
            public void onAdImpression() {
                events.add("impression");
            }

            @Override
            public void onAdClick() {
                events.add("click");
            }

            @Override
            public void onAdClosed() {
                events.add("closed");
            }

            @Override
            public void onAdShowError(int errorCode, String errorMessage) {
                events.add("error " + errorCode + " " + errorMessage);
            }
        };
    }

    /**
     * The app as a host runs it: remote config names the app-open placement's network (AdMob's
     * stand-in), the host Activity inits the SDK and hands the helper its placement, whose first
     * ad then loads.
     */
    private ActivityController<Activity> startApp(String pid, boolean enabled, List<String> events) throws Exception {
        // The server is given the "Telnono" and "AdMob" sources and answers the placement path for
        // this id with adType 7.
        server = new AdServerStandIn().sources("Telnono", "AdMob");
        server.answer("/ssp/ws/sdk/placement", pid, "{\"placementId\":\"" + pid + "\",\"adType\":7}");
        server.start();
        Map<String, String> values = new HashMap<>();
        values.put("app_open_enable_" + pid, String.valueOf(enabled));
        // An interval of 3600 is what later holds back a second show within the same test.
        values.put("app_open_interval_" + pid, "3600");
        values.put("source_" + pid, "AdMob");
        values.put("app_id_" + pid, "ca-app-pub-7~1");
        values.put("adunit_id_" + pid, "ca-app-pub-7/" + pid);
        FirebaseRemoteConfig.getInstance().setValues(values);
        // Clearing these singletons and SdkStarter's started flag makes init run again and read
        // this test's config values.
        for (Class<?> type : new Class<?>[]{NoxSdkImpl.class, SDKConfigManager.class, AdPlacementManager.class, AppOpenHelper.class}) {
            setStatic(type, "instance", null);
        }
        setStatic(AdSdkFacade.class, "delegate", null);
        setStatic(SdkStarter.class, "started", false);
        FullScreenAdState.getInstance().setFullScreenShowing(false);

        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        AdSdkFacade.getInstance().init(controller.get(), "tok", "key");
        // Init completes asynchronously, so the loop idles the main looper every 20 ms for up to
        // 15 seconds until the SDK reports ready.
        long end = System.currentTimeMillis() + 15000;
        while (!AdSdkFacade.getInstance().isSdkReady() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // The callback is registered for this placement before the placement is set, so the first
        // ad's events are recorded.
        AppOpenHelper.getInstance().setAppOpenAdCallback(pid, recorder(events));
        AppOpenHelper.getInstance().setPlacementId(pid);
        waitForCachedAd(pid);
        return controller;
    }

    private static void waitForCachedAd(String pid) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        // The same bounded polling waits for AdLoader2 to cache an ad, and the assertion names the
        // placement if none arrives.
        while (!AdLoader2.getInstance().hasCachedAd(pid) && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(pid + " has no app-open ad", AdLoader2.getInstance().hasCachedAd(pid));
    }

    /** The host Activity goes to the background and comes back; returns the screen the SDK started. */
    private static Intent backgroundAndBack(ActivityController<Activity> controller) {
        // Each lifecycle step is followed by idling, so the helper's posted work runs before the
        // started activity is read.
        controller.pause().stop();
        ShadowLooper.idleMainLooper();
        controller.restart().start().resume();
        ShadowLooper.idleMainLooper();
        // This is null when nothing was started, which the tests use to show that no ad was
        // offered.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Searches depth first and returns the first Button found, or null when the tree has none.
     */
    private static Button findButton(View view) {
        if (view instanceof Button) {
            return (Button) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Button found = findButton(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void backInTheForegroundACachedAdShowsOnceAndReportsItsCallbacks() throws Exception {
        List<String> events = new ArrayList<>();
        ActivityController<Activity> controller = startApp("ao_show", true, events);

        Intent bridge = backgroundAndBack(controller);
        assertEquals(AppOpenAdsBridgeActivity.class.getName(), bridge.getComponent().getClassName());
        // Building the bridge from its intent is what shows the ad dialog.
        Robolectric.buildActivity(AppOpenAdsBridgeActivity.class, bridge).setup();
        ShadowLooper.idleMainLooper();
        Dialog ad = ShadowDialog.getLatestDialog();
        assertTrue(events.toString(), ad != null && ad.isShowing());
        // The first Button in the dialog's view tree closes the ad.
        findButton(ad.getWindow().getDecorView()).performClick();
        ShadowLooper.idleMainLooper();
        // Closing reports impression and closed after willShow, with no click.
        assertEquals("[willShow, impression, closed]", events.toString());

        // the show loaded the next ad, but the hour's interval keeps it back
        waitForCachedAd("ao_show");
        assertNull(backgroundAndBack(controller));
        // No new callbacks arrive, so a second cycle within the interval shows nothing.
        assertEquals("[willShow, impression, closed]", events.toString());
    }

    @Test
    public void withTheSwitchOffNothingShows() throws Exception {
        List<String> events = new ArrayList<>();
        ActivityController<Activity> controller = startApp("ao_off", false, events);

        // startApp has already confirmed an ad is cached, so turning the switch off alone keeps
        // the bridge from starting and no callback from firing.
        assertNull(backgroundAndBack(controller));
        assertEquals("[]", events.toString());
    }
}
