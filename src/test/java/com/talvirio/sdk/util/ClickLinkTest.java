/*
 * Drives AppUtils' link opening against a local MockWebServer and Robolectric's record of started
 * activities. Each test queues redirect and final responses, then opens a link with a Result
 * callback through openLink, openAsync or openTrackedLink. It polls until the callback fires, then
 * checks which requests the server saw and which Intent was started. The tests expect HTTP
 * redirects to be followed hop by hop until a non-HTTP scheme or a final page, and that last
 * address to be opened. Failures come back through openFailed as the HTTP status or a timeout
 * code, and the loading dialog must be gone once an app link opens.
 */
package com.talvirio.sdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.talvirio.sdk.ads.configration.AdPlacementManager;
import com.talvirio.sdk.core.ad.AdBase;
import com.talvirio.sdk.core.ad.BannerAd;
import com.talvirio.sdk.core.listener.DeepLinkCallback;
import com.talvirio.sdk.entity.PlacementEntity;
import com.talvirio.sdk.utils.ProgressUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/**
 * Job 10: a click link is resolved through its redirects and opened where it finally leads.
 */
@RunWith(RobolectricTestRunner.class)
public class ClickLinkTest {

    private MockWebServer server;
    private Application app;

    /**
     * Records which DeepLinkCallback method ran. The fields are volatile because the callback may
     * run on a thread other than the one polling in await. done is written last in both methods,
     * so once await sees it the other fields are visible too.
     */
    static class Result implements DeepLinkCallback {
        volatile boolean done;
        volatile boolean success;
        volatile int code;
        volatile String message;

        @Override
        public void openSuccess() {
            success = true;
            done = true;
        }

        @Override
        public void openFailed(int errorCode, String errorMessage) {
            code = errorCode;
            message = errorMessage;
            done = true;
        }
    }

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        server.start();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Polls for up to ten seconds, idling the main looper each round so callbacks posted to the
     * main thread are delivered. Otherwise a main-thread callback would not run and the wait would
     * end with "no callback".
     */
    private static void await(Result result) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!result.done && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("no callback", result.done);
    }

    @Test
    public void redirectsToStoreOpenTheStore() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(302).setHeader("Location", "/hop"));
        // A non-HTTP Location ends the chain: the server sees only /click?id=1 and /hop, and the
        // market link is opened with the package com.android.vending.
        server.enqueue(new MockResponse().setResponseCode(302).setHeader("Location", "market://details?id=com.example.game"));
        Result result = new Result();

        // The third argument is the limit that slowLinkTimesOut lowers to 1 to force a timeout; 10
        // leaves room for both hops here.
        AppUtils.openLink(app, result, 10, server.url("/click?id=1").toString());
        await(result);

        assertTrue(result.success);
        assertEquals("/click?id=1", server.takeRequest(1, TimeUnit.SECONDS).getPath());
        assertEquals("/hop", server.takeRequest(1, TimeUnit.SECONDS).getPath());
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals("com.android.vending", opened.getPackage());
        assertEquals("market://details?id=com.example.game", opened.getDataString());
        // started from the application context, so it must ask for a new task
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void landingPageOpensInBrowserAtItsFinalAddress() throws Exception {
        // A 301 is followed like a 302. The 200 page ends the chain, and its absolute address on
        // the mock server is opened with ACTION_VIEW rather than the original /click.
        server.enqueue(new MockResponse().setResponseCode(301).setHeader("Location", "/landing"));
        server.enqueue(new MockResponse().setBody("<html>landing</html>"));
        Result result = new Result();

        AppUtils.openLink(app, result, 10, server.url("/click").toString());
        await(result);

        assertTrue(result.success);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(server.url("/landing").toString(), opened.getDataString());
    }

    @Test
    public void errorAnswerReportsItsStatus() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(302).setHeader("Location", "/gone"));
        // The last hop's error status is reported as the failure code itself, here 404, and no
        // activity is started.
        server.enqueue(new MockResponse().setResponseCode(404));
        Result result = new Result();

        AppUtils.openLink(app, result, 10, server.url("/click").toString());
        await(result);

        assertEquals(404, result.code);
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void slowLinkTimesOut() throws Exception {
        // The 4 s header delay exceeds the limit of 1 passed below, so the callback gets code -3
        // with message timeout well within await's ten seconds.
        server.enqueue(new MockResponse().setHeadersDelay(4, TimeUnit.SECONDS).setBody("late"));
        Result result = new Result();

        AppUtils.openLink(app, result, 1, server.url("/slow").toString());
        await(result);

        assertEquals(-3, result.code);
        assertEquals("timeout", result.message);
    }

    @Test
    public void bannerClickOpensTheBannersOwnLink() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(302).setHeader("Location", "market://details?id=com.example.banner"));
        // openAsync gets only the clicked AdBase's ids, so it must find this placement and the
        // BannerAd cached under banner-ad-7, then open the banner's clickThrough.
        PlacementEntity placement = new PlacementEntity();
        placement.setPlacementId("banner-p1");
        placement.setAdType(4);
        AdPlacementManager.getInstance().addPlacement("banner-p1", placement);
        BannerAd banner = new BannerAd();
        banner.setPlacementId("banner-p1");
        banner.setClickThrough(server.url("/banner-click").toString());
        AdPlacementManager.getInstance().addBannerSource("banner-ad-7", banner);
        AdBase clicked = new AdBase();
        clicked.setPlacementId("banner-p1");
        clicked.setAdId("banner-ad-7");
        Result result = new Result();

        AppUtils.openAsync(app, clicked, result);
        await(result);

        assertTrue(result.success);
        assertEquals("/banner-click", server.takeRequest(1, TimeUnit.SECONDS).getPath());
        assertEquals("market://details?id=com.example.banner", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void appLinkOpenedByAnInstalledAppHidesTheLoadingIndicator() throws Exception {
        ComponentName game = new ComponentName("com.example.game", "com.example.game.Main");
        // Registers an installed activity whose filter accepts ACTION_VIEW on the mygame scheme
        // with the DEFAULT and BROWSABLE categories, so the package manager can resolve the custom
        // link to it.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(game);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("mygame");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(game, filter);
        PlacementEntity placement = new PlacementEntity();
        placement.setPlacementId("banner-p2");
        placement.setAdType(4);
        AdPlacementManager.getInstance().addPlacement("banner-p2", placement);
        BannerAd banner = new BannerAd();
        banner.setPlacementId("banner-p2");
        banner.setClickThrough("mygame://open?level=3");
        AdPlacementManager.getInstance().addBannerSource("banner-ad-8", banner);
        AdBase clicked = new AdBase();
        clicked.setPlacementId("banner-p2");
        clicked.setAdId("banner-ad-8");
        // A real Activity rather than the Application, so a loading dialog can be shown and the
        // started intent is recorded on the activity's shadow.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Result result = new Result();

        AppUtils.openAsync(activity, clicked, result);
        await(result);
        // An extra idle so that a dismissal posted after the callback has run before the dialog is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(result.success);
        assertEquals("mygame://open?level=3", shadowOf(activity).getNextStartedActivity().getDataString());
        Dialog loading = ShadowDialog.getLatestDialog();
        assertNotNull(loading);
        assertFalse(loading.isShowing());

        // the tracked form of the same link, opened while loading is shown
        ProgressUtils.showLoading(activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        Result tracked = new Result();
        AppUtils.openTrackedLink(activity, "req-1", "banner-p2", false, tracked, 10, "mygame://open?level=4");
        await(tracked);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(tracked.success);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
