/*
 * Drives AdSdkFacade.showInterstitial the way an app would, one test per branch. For each, it
 * checks which screen or dialog appears and the exact callback sequence that interstitialRecorder
 * writes into events. setUp prepares everything before init: the ad server answers per placement,
 * the remote config values that turn si_html and si_vast into prebid placements and si_special
 * into a special offline placement, and a 2000 ms duration for any media. It then clears the
 * singletons and inits from a host Activity. Each test first loads through fetchAndWait, then
 * shows, then acts on the screen through Robolectric.
 */
package com.talvirio.sdk;

import static com.talvirio.sdk.TestSupport.clearStatic;
import static com.talvirio.sdk.TestSupport.interstitialRecorder;
import static com.talvirio.sdk.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.talvirio.sdk.ads.configration.AdPlacementManager;
import com.talvirio.sdk.ads.dsp.DspInterstitialShowActivity;
import com.talvirio.sdk.ads.interstitial.ui.InterstitialActivity;
import com.talvirio.sdk.ads.offline.SpecialOfflineAdManager;
import com.talvirio.sdk.ads.openads.FullScreenAdState;
import com.talvirio.sdk.ads.videoplay.media.VideoAdController;
import com.talvirio.sdk.ads.videoplay.media.VideoPlayView;
import com.talvirio.sdk.agreement.vast.ui.VastPlayerActivity;
import com.talvirio.sdk.config.SDKConfigManager;
import com.talvirio.sdk.core.bidding.cache.SourceCacheManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import adserver.AdServerStandIn;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/**
 * Job 3 through AdSdkFacade.showInterstitial as an app calls it, one test per branch: the own
 * network's screen, an adapter (AdMob stand-in), a special offline ad on its adapter, a DSP winner with HTML and with VAST markup, and a
 * placement with nothing ready. The ad server is its stand-in on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowInterstitialTest {
    private AdServerStandIn server;
    private Activity host;
    /**
     * Synchronized because one test polls the list while callbacks may still be adding to it.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    /** A placement whose own waterfall loads one interstitial on the source. */
    private static String placement(String pid, String source) {
        // Builds the placement answer with a single request setting for the given source. For
        // example, placement("si_own", "Telnono") yields adUnitId and sourceId "unit/si_own",
        // cacheNum 1, concurrentNum 1 and cpm 2.5.
        return "{\"placementId\":\"" + pid + "\",\"adType\":5,\"version\":\"2.0.0\",\"telnonoMediationConfig\":"
                + "{\"highRequestPool\":{\"cacheNum\":1,\"adRequestSettings\":[{\"adSource\":\"" + source + "\",\"adUnitId\":\"unit/" + pid
                + "\",\"sourceId\":\"unit/" + pid + "\",\"networkAppId\":\"app~1\",\"type\":5,"
                + "\"cachePoolFlag\":1,\"sortPosition\":0,\"concurrentNum\":1,\"timeout\":30,\"cpm\":2.5}]}}}";
    }

    @Before
    public void setUp() throws Exception {
        server = new AdServerStandIn().sources("Telnono", "AdMob");
        server.answer("/ssp/ws/sdk/placement", "si_own", placement("si_own", "Telnono"));
        server.answer("/ssp/ws/sdk/placement", "si_admob", placement("si_admob", "AdMob"));
        server.start();
        // Answers that embed server.url(...) are registered after start; those without URLs are
        // registered before it. The video lasts 3 seconds, which sets the countdown that the
        // own-network test waits out.
        server.answer("/ssp/ws/sdk/video", null, "{\"data\":{\"videoUrl\":\"" + server.url("/res/v.mp4") + "\",\"duration\":\"00:00:03\","
                + "\"title\":\"Game\",\"clickUrl\":\"" + server.url("/click") + "\",\"startUrls\":[\"" + server.url("/track/start") + "\"]}}");
        // The page carries its click URL in a meta tag. Its quotes are escaped so it can sit
        // inside the JSON string.
        String html = "<html><head><meta name=\"click_url\" content=\"" + server.url("/click") + "\"></head><body>ad</body></html>";
        server.answer("/dsp/ws/bid", "si_html", "{\"requestId\":\"r1\",\"adDatas\":[{\"dataType\":1,\"adId\":\"h1\",\"price\":\"2.5\","
                + "\"bidderName\":\"dsp-x\",\"adData\":\"" + html.replace("\"", "\\\"") + "\"}]}");
        // The triple backslashes leave a backslash-quote in the JSON text, so the decoded adData
        // contains plain quotes. The impression URL is the /vast/imp request that the VAST test
        // checks for.
        String vast = "<VAST version=\\\"3.0\\\"><Ad id=\\\"v1\\\"><InLine><AdSystem>T</AdSystem><AdTitle>T</AdTitle>"
                + "<Impression><![CDATA[" + server.url("/vast/imp") + "]]></Impression><Creatives><Creative><Linear><Duration>00:00:02</Duration>"
                + "<VideoClicks><ClickThrough><![CDATA[" + server.url("/click") + "]]></ClickThrough></VideoClicks><MediaFiles>"
                + "<MediaFile type=\\\"video/mp4\\\" width=\\\"640\\\" height=\\\"360\\\"><![CDATA[" + server.url("/res/v.mp4") + "]]></MediaFile>"
                + "</MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>";
        server.answer("/dsp/ws/bid", "si_vast", "{\"requestId\":\"r2\",\"adDatas\":[{\"dataType\":2,\"adId\":\"v1\",\"price\":\"3\","
                + "\"bidderName\":\"dsp-v\",\"adData\":\"" + vast + "\"}]}");
        // the DSP placements: remote config names them Telnono placements with the prebid on
        Map<String, String> values = new HashMap<>();
        // For si_html this sets source_si_html=Telnono, app_id_si_html=app-1,
        // adunit_id_si_html=si_html and nox_pb_si_html=true.
        for (String pid : new String[]{"si_html", "si_vast"}) {
            values.put("source_" + pid, "Telnono");
            values.put("app_id_" + pid, "app-1");
            values.put("adunit_id_" + pid, pid);
            values.put("nox_pb_" + pid, "true");
        }
        // a special offline placement: no waterfall, its ad loads on the AdMob stand-in
        values.put("special_offline_enable_si_special", "true");
        values.put("special_offline_params_si_special", "{\"adSource\":\"AdMob\",\"networkAppId\":\"app~1\",\"adUnitId\":\"unit/special\"}");
        FirebaseRemoteConfig.getInstance().setValues(values);
        // These singletons are cleared only after the remote config values are set, so the fresh
        // instances built by init see them.
        for (Class<?> type : new Class<?>[]{NoxSdkImpl.class, SDKConfigManager.class, AdPlacementManager.class}) {
            clearStatic(type, "instance");
        }
        clearStatic(AdSdkFacade.class, "delegate");
        FullScreenAdState.getInstance().setFullScreenShowing(false);
        // Every media source reports 2000 ms, so the VAST player's video can end during a 3-second
        // idle.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        host = Robolectric.buildActivity(Activity.class).setup().get();
        AdSdkFacade.getInstance().init(host, "tok", "key");
    }

    @After
    public void tearDown() throws Exception {
        // FirebaseRemoteConfig and VideoAdController are singletons that setUp does not rebuild,
        // so they are reset here.
        FirebaseRemoteConfig.getInstance().setValues(null);
        VideoAdController.getInstance().reset();
        FullScreenAdState.getInstance().setFullScreenShowing(false);
        server.shutdown();
    }

    /** Waits until the placement is ready; a DSP placement until its bid is cached too (its offline ad may come first). */
    private void fetchAndWait(String pid, boolean bid) throws Exception {
        // Polls for up to 15 seconds. With bid set, the placement is ready only once it is both
        // isAdReady and holds a SourceCacheManager entry. The assertion after the loop turns a
        // timeout into a failure that names the placement.
        AdCacheFetcher.createInstance().fetchInterstitialAd(pid, null);
        long end = System.currentTimeMillis() + 15000;
        while (!(AdSdkFacade.getInstance().isAdReady(pid) && (!bid || SourceCacheManager.getInstance().hasEntry(pid))) && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(pid + " not ready", AdSdkFacade.getInstance().isAdReady(pid) && (!bid || SourceCacheManager.getInstance().hasEntry(pid)));
    }

    /** Shows through the facade and returns the screen the SDK started. */
    private Intent show(String pid, Class<?> screen) {
        // Idling lets a start posted to the main looper happen. The next started activity is then
        // read from the application. The events list is the failure message, so a mismatch shows
        // which callbacks did fire. If nothing started, null is compared with the class name and
        // the test fails.
        AdSdkFacade.getInstance().showInterstitial(pid, interstitialRecorder(events));
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(events.toString(), screen.getName(), started == null ? null : started.getComponent().getClassName());
        return started;
    }

    @Test
    public void ownNetworkPlaysInItsScreenAndClosesAfterTheCountdown() throws Exception {
        fetchAndWait("si_own", false);
        ActivityController<InterstitialActivity> controller =
                Robolectric.buildActivity(InterstitialActivity.class, show("si_own", InterstitialActivity.class)).setup();
        ShadowLooper.idleMainLooper();
        // R.id.v is the click target inside the own screen.
        controller.get().findViewById(R.id.v).performClick();
        // While the countdown runs, back does not close the screen. After 4 seconds, longer than
        // the 3-second video, it does.
        controller.get().onBackPressed();
        assertFalse(controller.get().isFinishing());
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        controller.get().onBackPressed();
        assertTrue(controller.get().isFinishing());
        assertEquals(Arrays.asList("impression", "click", "close"), events);
        controller.pause().stop().destroy();
    }

    @Test
    public void ownNetworkClickWhoseOpenFailsAfterTheScreenClosedReportsTheError() throws Exception {
        // The click target answers 500 after a 1-second header delay. The screen is therefore
        // destroyed before the response comes back, and the test checks that the error is still
        // reported afterwards.
        MockWebServer slow = new MockWebServer();
        slow.enqueue(new MockResponse().setResponseCode(500).setHeadersDelay(1, TimeUnit.SECONDS));
        // This replaces the video answer from setUp so the click URL points at the slow server,
        // and si_click gets a placement of its own.
        server.answer("/ssp/ws/sdk/video", null, "{\"data\":{\"videoUrl\":\"" + server.url("/res/v.mp4") + "\",\"duration\":\"00:00:03\","
                + "\"title\":\"Game\",\"clickUrl\":\"" + slow.url("/click") + "\"}}");
        server.answer("/ssp/ws/sdk/placement", "si_click", placement("si_click", "Telnono"));
        fetchAndWait("si_click", false);
        ActivityController<InterstitialActivity> controller =
                Robolectric.buildActivity(InterstitialActivity.class, show("si_click", InterstitialActivity.class)).setup();
        ShadowLooper.idleMainLooper();
        controller.get().findViewById(R.id.v).performClick();
        // Waits until the click request has really reached the slow server before closing the
        // screen.
        assertNotNull(slow.takeRequest(10, TimeUnit.SECONDS));
        controller.pause().stop().destroy();
        waitFor(() -> events.size() == 3);
        // The expected list has no "close" entry. The error text carries the code and the status
        // line.
        assertEquals(Arrays.asList("impression", "click", "error 500 HTTP 500 Server Error"), events);
        slow.shutdown();
    }

    @Test
    public void adMobAdapterShowsItsAdAndReportsClickAndClose() throws Exception {
        fetchAndWait("si_admob", false);
        AdSdkFacade.getInstance().showInterstitial("si_admob", interstitialRecorder(events));
        // The ad is shown in a dialog, not an activity. Within its content box, child 1 is the
        // click target and child 0 closes it, which the expected event order confirms.
        Dialog screen = ShadowDialog.getLatestDialog();
        ViewGroup box = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        box.getChildAt(1).performClick();
        box.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("impression", "click", "close"), events);
        // Closing must clear the full-screen flag.
        assertFalse(FullScreenAdState.getInstance().isFullScreenShowing());
    }

    @Test
    public void specialOfflineAdShowsOnItsAdapterOnce() throws Exception {
        // Readiness here comes from the special offline ad alone, since this placement has no
        // waterfall answer.
        fetchAndWait("si_special", false);
        assertTrue(SpecialOfflineAdManager.getInstance().isMarkedAvailable("si_special"));
        AdSdkFacade.getInstance().showInterstitial("si_special", interstitialRecorder(events));
        ViewGroup box = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        box.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        // No click was made, so only impression and close are expected. The marker is cleared
        // after the show, so the ad is offered only once.
        assertEquals(Arrays.asList("impression", "close"), events);
        assertFalse(SpecialOfflineAdManager.getInstance().isMarkedAvailable("si_special"));
    }

    @Test
    public void dspHtmlWinnerShowsInItsWebScreen() throws Exception {
        fetchAndWait("si_html", true);
        Intent started = show("si_html", DspInterstitialShowActivity.class);
        // The web screen learns its placement from the intent extra.
        assertEquals("si_html", started.getStringExtra("placementId"));
        ActivityController<DspInterstitialShowActivity> controller = Robolectric.buildActivity(DspInterstitialShowActivity.class, started).setup();
        WebView webView = findView(controller.get().getWindow().getDecorView(), WebView.class);
        // Reporting 100% progress drives the loaded-page path. The click URL given to the client
        // is then recorded as the click.
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, server.url("/click"));
        // A back key-down finishes the web screen. close is expected only after destroy.
        controller.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
        assertEquals(Arrays.asList("impression", "click", "close"), events);
    }

    @Test
    public void dspVastWinnerPlaysInTheVastPlayer() throws Exception {
        fetchAndWait("si_vast", true);
        ActivityController<VastPlayerActivity> controller =
                Robolectric.buildActivity(VastPlayerActivity.class, show("si_vast", VastPlayerActivity.class)).setup();
        ShadowLooper.idleMainLooper();
        // Clicking the player records the click. The 3-second idle outlasts the 2000 ms media so
        // playback can end before the screen is destroyed.
        findView(controller.get().getWindow().getDecorView(), VideoPlayView.class).performClick();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        controller.pause().stop().destroy();
        assertEquals(Arrays.asList("impression", "click", "close"), events);
        assertFalse(server.received("/vast/imp").isEmpty());
    }

    @Test
    public void nothingReadyShowsNothingAndCallsNothing() {
        // si_none has no answer and was never fetched. The show starts nothing, opens no dialog
        // and reports not even an error.
        AdSdkFacade.getInstance().showInterstitial("si_none", interstitialRecorder(events));
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(events.isEmpty());
    }

    /**
     * A depth-first search that checks the view itself before its children, in child order. It
     * returns the first match, or null if the tree has none.
     */
    private static <T extends View> T findView(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = findView(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
