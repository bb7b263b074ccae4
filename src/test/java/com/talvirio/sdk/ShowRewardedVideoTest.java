/*
 * Drives rewarded shows end to end through AdSdkFacade.showRewardedVideo against a local
 * AdServerStandIn that serves placement, video and bid answers. setUp registers those answers,
 * puts per-placement DSP values into FirebaseRemoteConfig, nulls the SDK singletons so each test
 * starts fresh, and initialises the facade against a host activity. Each test first waits for its
 * placement with fetchAndWait, then calls show, which records every listener callback into events
 * and returns the screen intent the SDK started. The test builds that activity itself and steps
 * the main looper clock to move the ad through its lifecycle. tearDown clears the remote values
 * and resets VideoAdController so no played ad carries into the next test.
 */
package com.talvirio.sdk;

import static com.talvirio.sdk.TestSupport.clearStatic;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.talvirio.sdk.ads.configration.AdPlacementManager;
import com.talvirio.sdk.ads.dsp.DspRewardShowActivity;
import com.talvirio.sdk.ads.openads.FullScreenAdState;
import com.talvirio.sdk.ads.rewarded.ui.RewardedVideoActivity;
import com.talvirio.sdk.ads.videoplay.media.VideoAdController;
import com.talvirio.sdk.config.SDKConfigManager;
import com.talvirio.sdk.core.bidding.cache.SourceCacheManager;
import com.talvirio.sdk.core.cache.CacheManager;
import com.talvirio.sdk.core.file.FileCacheManager;
import com.talvirio.sdk.export.listener.OnRewardedVideoShowListener;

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

/**
 * Job 4 through AdSdkFacade.showRewardedVideo as an app calls it: the own network's video played to
 * its end, a tap on an AdMob rewarded ad, and a DSP winner's reward, after which the daily limit
 * of DSP rewards keeps a second placement's ready bid from showing. The ad server is its stand-in
 * on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowRewardedVideoTest {
    /**
     * Recreated in every setUp and shut down in tearDown; its url() gives the addresses that the
     * video and bid answers point back to.
     */
    private AdServerStandIn server;
    /**
     * JUnit makes a new instance per test, so the list starts empty each time; its order is
     * asserted, and the synchronized wrapper keeps appends from any thread consistent.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void setUp() throws Exception {
        // Declares Telnono and AdMob as the sources the server offers; the placement answers below
        // are keyed by path and placement id.
        server = new AdServerStandIn().sources("Telnono", "AdMob");
        // sr_admob is adType 3 with a single AdMob setting in its high request pool and no
        // rewardAmount.
        server.answer("/ssp/ws/sdk/placement", "sr_admob", "{\"placementId\":\"sr_admob\",\"adType\":3,\"version\":\"2.0.0\","
                + "\"telnonoMediationConfig\":{\"highRequestPool\":{\"cacheNum\":1,\"adRequestSettings\":[{\"adSource\":\"AdMob\","
                + "\"adUnitId\":\"unit/sr_admob\",\"sourceId\":\"unit/sr_admob\",\"networkAppId\":\"app~1\",\"type\":3,"
                + "\"cachePoolFlag\":1,\"sortPosition\":0,\"concurrentNum\":1,\"timeout\":30}]}}}");
        // sr_own sets rewardAmount 5, which is the "rewarded 5" the own-network test expects at
        // the end of its events.
        server.answer("/ssp/ws/sdk/placement", "sr_own", "{\"placementId\":\"sr_own\",\"adType\":3,\"rewardAmount\":5,\"version\":\"2.0.0\","
                + "\"telnonoMediationConfig\":{\"highRequestPool\":{\"cacheNum\":1,\"adRequestSettings\":[{\"adSource\":\"Telnono\","
                + "\"adUnitId\":\"unit/sr_own\",\"sourceId\":\"unit/sr_own\",\"networkAppId\":\"app~1\",\"type\":3,"
                + "\"cachePoolFlag\":1,\"sortPosition\":0,\"concurrentNum\":1,\"timeout\":30}]}}}");
        // The video and bid answers below embed server.url(...) addresses, so the server is
        // started before they are built.
        server.start();
        // The declared length 00:00:03 matches the 3000 ms that ShadowMediaPlayer reports below,
        // so idling four looper seconds plays the video to its end.
        server.answer("/ssp/ws/sdk/video", null, "{\"data\":{\"videoUrl\":\"" + server.url("/res/v.mp4") + "\",\"duration\":\"00:00:03\","
                + "\"title\":\"Game\",\"clickUrl\":\"" + server.url("/click") + "\"}}");
        // The escaped quotes let this HTML sit inside the JSON string of the bid answer; its
        // click_url meta points at the server's /click.
        String html = "<html><head><meta name=\\\"click_url\\\" content=\\\"" + server.url("/click") + "\\\"></head><body>ad</body></html>";
        // A single bid at price 2.5; the same answer serves both DSP placements, since neither is
        // keyed here.
        server.answer("/dsp/ws/bid", null, "{\"requestId\":\"r1\",\"adDatas\":[{\"dataType\":1,\"adId\":\"h1\",\"price\":\"2.5\","
                + "\"bidderName\":\"dsp-x\",\"adData\":\"" + html + "\"}]}");
        // two DSP placements, each allowed one DSP reward a day (the count is shared by the app)
        Map<String, String> values = new HashMap<>();
        // Each key is a name plus the placement id, e.g. dsp_reward_show_num_sr_dsp set to "1".
        for (String pid : new String[]{"sr_dsp", "sr_dsp2"}) {
            values.put("source_" + pid, "Telnono");
            values.put("app_id_" + pid, "app-1");
            values.put("adunit_id_" + pid, pid);
            values.put("nox_pb_" + pid, "true");
            values.put("dsp_reward_show_num_" + pid, "1");
        }
        // Set before the facade is initialised below; tearDown passes null to clear them again.
        FirebaseRemoteConfig.getInstance().setValues(values);
        // Nulling each static instance field makes the next getInstance() build a new singleton,
        // so nothing survives from another test in the same process.
        for (Class<?> type : new Class<?>[]{NoxSdkImpl.class, SDKConfigManager.class, AdPlacementManager.class}) {
            clearStatic(type, "instance");
        }
        // The facade's static delegate is cleared the same way, so init below runs on a new one.
        clearStatic(AdSdkFacade.class, "delegate");
        // FullScreenAdState is a process-wide singleton; its showing flag is reset so a show left
        // open elsewhere does not carry over.
        FullScreenAdState.getInstance().setFullScreenShowing(false);
        // Every media source reports a 3000 ms duration, the length the video answer declares.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Robolectric then makes bindService for that action fail at once instead of waiting on a
        // service that does not exist here.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        // A set-up Activity gives the file cache and init a real activity context.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // the template cache lives for the process: none is cached here, so the own video plays natively
        FileCacheManager.getInstance(host).deleteDir(FileCacheManager.getInstance(host).getRootDir() + CacheManager.TEMPLATE_DIR);
        // Init runs last, once the server, remote values, reset singletons and emptied template
        // directory are in place.
        AdSdkFacade.getInstance().init(host, "tok", "key");
    }

    @After
    public void tearDown() throws Exception {
        FirebaseRemoteConfig.getInstance().setValues(null);
        // The controller is a singleton that keeps the current ad; resetting it keeps one test's
        // ad out of the next.
        VideoAdController.getInstance().reset();
        server.shutdown();
    }

    /** Waits until the placement is ready; a DSP placement until its bid is cached too (its offline ad may come first). */
    private void fetchAndWait(String pid, boolean bid) throws Exception {
        // The fetch gets a null listener, so readiness is polled rather than reported through a
        // callback.
        AdCacheFetcher.createInstance().fetchRewardedAd(pid, null);
        // The deadline is on the wall clock, not the looper clock, so background network work gets
        // real time to finish.
        long end = System.currentTimeMillis() + 15000;
        // With bid false only isAdReady counts; with bid true the loop also waits for
        // SourceCacheManager.hasEntry, e.g. sr_dsp keeps looping while it is ready but has no
        // cached bid yet.
        while (!(AdSdkFacade.getInstance().isAdReady(pid) && (!bid || SourceCacheManager.getInstance().hasEntry(pid))) && System.currentTimeMillis() < end) {
            // Idling runs whatever was posted to the main looper, then the short sleep lets other
            // threads progress.
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // The condition is checked once more so a timeout fails with the placement id in the
        // message.
        assertTrue(pid + " not ready", AdSdkFacade.getInstance().isAdReady(pid) && (!bid || SourceCacheManager.getInstance().hasEntry(pid)));
    }

    /** Shows through the facade; returns the screen the SDK started, or null. */
    private Intent show(String pid) {
        // Every callback appends a fixed word; error and rewarded also append their arguments, so
        // the reward shows up as e.g. "rewarded 5".
        AdSdkFacade.getInstance().showRewardedVideo(pid, new OnRewardedVideoShowListener() {
            @Override
            public void onRewardedVideoStart() {
                events.add("start");
            }

            @Override
            public void onRewardedVideoPlaying() {
                events.add("playing");
            }

            @Override
            public void onRewardedVideoClick() {
                events.add("click");
            }

            @Override
            public void onRewardedVideoFinish() {
                events.add("finish");
            }

            @Override
            public void onRewardedVideoClose() {
                events.add("close");
            }

            @Override
            public void onRewardedVideoError(int errorCode, String errorMessage) {
                events.add("error " + errorCode + " " + errorMessage);
            }

            @Override
            public void onRewardedVideoRewarded(String reward) {
                events.add("rewarded " + reward);
            }
        });
        // Runs the work showRewardedVideo posted to the main looper, so any screen it starts has
        // been recorded before the queue is read.
        ShadowLooper.idleMainLooper();
        // skips the browser that an earlier click may open
        Intent started;
        // Intents without a component are drained and skipped; the loop stops at the first
        // explicit activity intent, or at null when none was started.
        do {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (started != null && started.getComponent() == null);
        return started;
    }

    @Test
    public void ownNetworkVideoPlayedToItsEndRewardsTheCallerOnClose() throws Exception {
        // false: an own-network placement has no bid to wait for.
        fetchAndWait("sr_own", false);
        Intent started = show("sr_own");
        // events in the message shows which callbacks came, e.g. an error, when no screen was
        // started.
        assertEquals(events.toString(), RewardedVideoActivity.class.getName(), started == null ? null : started.getComponent().getClassName());
        // Robolectric only records the started intent, so the screen is created from it here and
        // taken through setup.
        ActivityController<RewardedVideoActivity> controller = Robolectric.buildActivity(RewardedVideoActivity.class, started).setup();
        ShadowLooper.idleMainLooper();
        // Back before the video ends must not close the screen.
        controller.get().onBackPressed();
        assertFalse(events.contains("close"));
        // Four looper seconds run past the 3000 ms video, so playback completes and finish is
        // reported.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        controller.get().onBackPressed();
        assertTrue(controller.get().isFinishing());
        // playing is removed so only the order of the remaining callbacks is compared.
        events.remove("playing");
        // the screen reports close, then the reward the placement gives
        assertEquals(Arrays.asList("start", "finish", "close", "rewarded 5"), events);
        // Takes the screen through the rest of its lifecycle so it is released.
        controller.pause().stop().destroy();
    }

    @Test
    public void adMobRewardedRelaysTheTapOnItsAd() throws Exception {
        fetchAndWait("sr_admob", false);
        show("sr_admob");
        // box is the first child of the latest dialog's content view; the test taps its child 1
        // and then its child 0.
        ViewGroup box = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        box.getChildAt(1).performClick();
        box.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        // After both taps click has been relayed, and close is the last callback recorded.
        assertTrue(events.toString(), events.contains("click"));
        assertEquals("close", events.get(events.size() - 1));
    }

    @Test
    public void dspRewardPaysAfterItsCountdownAndTheDailyLimitThenStopsTheNextDspReward() throws Exception {
        // Both DSP placements are fetched with their bids cached before the first show, so the
        // second is ready when the daily limit is checked.
        fetchAndWait("sr_dsp", true);
        fetchAndWait("sr_dsp2", true);
        Intent started = show("sr_dsp");
        assertEquals(events.toString(), DspRewardShowActivity.class.getName(), started == null ? null : started.getComponent().getClassName());
        ActivityController<DspRewardShowActivity> controller = Robolectric.buildActivity(DspRewardShowActivity.class, started).setup();
        // The WebView is found by walking the screen's view tree.
        WebView webView = findWebView(controller.get().getWindow().getDecorView());
        // Progress 100 tells the screen its page has loaded; the start callback follows from it.
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        // Loading a URL through the page's client is taken as the ad's click.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, server.url("/click"));
        // the countdown is 15 s
        ShadowLooper.idleMainLooper(16, TimeUnit.SECONDS);
        // Once the countdown is over, back closes the screen.
        controller.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
        // BiddingManager hands on no playing and no finish; the reward is the placement's amount
        // (none set here)
        assertEquals(Arrays.asList("start", "click", "rewarded ", "close"), events);

        // one DSP reward a day: the other placement's bid is ready but does not show
        events.clear();
        assertTrue(AdSdkFacade.getInstance().isAdReady("sr_dsp2"));
        // null means no screen was started, and the empty events below mean no callback, not even
        // an error, reached the listener.
        assertNull(show("sr_dsp2"));
        assertTrue(events.isEmpty());
    }

    /**
     * Depth-first: returns the view itself when it is a WebView, otherwise the first match among
     * its children in index order, or null when there is none.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
