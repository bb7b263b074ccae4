package com.talvirio.sdk.ads.fullscreen;

import static com.talvirio.sdk.TestSupport.clearStatic;
import static com.talvirio.sdk.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.talvirio.sdk.AdSdkFacade;
import com.talvirio.sdk.NoxSdkImpl;
import com.talvirio.sdk.R;
import com.talvirio.sdk.ads.adapters.telnono.TelnonoAdapter;
import com.talvirio.sdk.ads.configration.AdPlacementManager;
import com.talvirio.sdk.ads.interstitial.ui.InterstitialActivity;
import com.talvirio.sdk.ads.mediation.VideoAdCallback;
import com.talvirio.sdk.ads.rewarded.ui.RewardedVideoActivity;
import com.talvirio.sdk.ads.videoplay.media.VideoAdController;
import com.talvirio.sdk.ads.videoplay.web.AdContainerActivity;
import com.talvirio.sdk.ads.videoplay.web.JsBridge;
import com.talvirio.sdk.ads.videoplay.web.VideoWebController;
import com.talvirio.sdk.core.ad.InterstitialAd2;
import com.talvirio.sdk.core.ad.RewardedVideoAd;
import com.talvirio.sdk.core.listener.InterstitialLoadListener;
import com.talvirio.sdk.core.listener.InterstitialShowListener;
import com.talvirio.sdk.core.listener.RewardedVideoLoadListener;
import com.talvirio.sdk.entity.PlacementEntity;
import com.talvirio.sdk.web.config.ApiUrls;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * Jobs 3 and 4 for the SDK's own network: TelnonoAdapter loads a video ad from the ad server
 * stand-in (a MockWebServer on 127.0.0.1), its video is cached, and the show plays it in
 * InterstitialActivity / RewardedVideoActivity with tracking, close and reward.
 */
@RunWith(RobolectricTestRunner.class)
public class TelnonoFullScreenTest {
    private MockWebServer server;
    /**
     * MockWebServer dispatches on its own threads, so paths are appended there and read by the
     * test thread, hence the synchronized list.
     */
    private final List<String> paths = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Filled by load listeners and show callbacks and read by waitFor on the test thread.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    /**
     * volatile because the test sets it while the dispatcher reads it on a server thread.
     */
    private volatile boolean withTemplate = false;

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // getPath includes any query string, so every match below is by prefix.
                String path = request.getPath();
                paths.add(path);
                if (path.startsWith("/ssp/ws/sdk/config")) {
                    // The config answer has code 0 and lists only Telnono among the sources.
                    return new MockResponse().setBody("{\"code\":0,\"msg\":\"\",\"responseData\":[\"Telnono\"]}");
                }
                if (path.startsWith("/ssp/ws/sdk/video")) {
                    String host = "http://127.0.0.1:" + server.getPort();
                    // The start, complete and close tracking URLs point at this same server, so a
                    // tracking hit appears in paths and can be awaited.
                    return new MockResponse().setBody("{\"code\":0,\"msg\":\"\",\"data\":{"
                            + "\"videoUrl\":\"" + host + "/res/v.mp4\",\"duration\":\"00:00:03\","
                            + "\"title\":\"Game\",\"clickUrl\":\"" + host + "/click\","
                            + "\"startUrls\":[\"" + host + "/track/start\"],"
                            + "\"completeUrls\":[\"" + host + "/track/complete\"],"
                            + "\"closeUrls\":[\"" + host + "/track/close\"]}"
                            + (withTemplate ? ",\"templateUrl\":\"" + host + "/res/template.html\"" : "") + "}");
                }
                if (path.startsWith("/res/")) {
                    // Every /res/ path, video or template, gets the same 2048-byte body; the
                    // duration comes from the media shadow, not the file.
                    return new MockResponse().setBody(new Buffer().write(new byte[2048]));
                }
                // Any other path, tracking and click included, gets a bare code 0 answer.
                return new MockResponse().setBody("{\"code\":0,\"msg\":\"\"}");
            }
        });
        server.start();
        // Set before init so the requests made during init reach this server.
        ApiUrls.setHost("http://127.0.0.1:" + server.getPort());
        // The singletons are nulled so init below builds them anew.
        clearStatic(NoxSdkImpl.class, "instance");
        clearStatic(AdSdkFacade.class, "delegate");
        clearStatic(AdPlacementManager.class, "instance");
        // 3000 ms matches the 00:00:03 in the video answer, so four looper seconds play it
        // through.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // no Play services here: the advertising id lookup is not bound
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        AdSdkFacade.getInstance().init(RuntimeEnvironment.getApplication(), "tok", "key");
        // Init must report ready straight away; every test starts from a ready SDK.
        assertTrue(AdSdkFacade.getInstance().isSdkReady());
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
        // Clears the video singleton that keeps the shown ad.
        VideoAdController.getInstance().reset();
    }

    /**
     * Registers a placement in AdPlacementManager directly with its type and reward; the reward
     * amount is what onVideoAdEvent reports, e.g. 5 for rv1.
     */
    private static void addPlacement(String placementId, int adType, int reward) {
        PlacementEntity placement = new PlacementEntity();
        placement.setPlacementId(placementId);
        placement.setAdType(adType);
        placement.setRewardAmount(reward);
        AdPlacementManager.getInstance().addPlacement(placementId, placement);
    }

    @Test
    public void rewardedVideoLoadsPlaysTracksAndRewardsOnClose() throws Exception {
        addPlacement("rv1", 3, 5);
        // One adapter per placement id.
        final TelnonoAdapter adapter = new TelnonoAdapter("rv1");
        final RewardedVideoAd[] loaded = new RewardedVideoAd[1];
        // local-rv is the id the loaded ad is kept under; isRewardedVideoAvailable is asked with
        // it below.
        adapter.loadRewardedVideo(RuntimeEnvironment.getApplication(), "rv1", "unit", "local-rv", null, new RewardedVideoLoadListener() {
            @Override
            public void onLoadFailed(int errorCode, String errorMessage) {
                events.add("loadFailed:" + errorCode);
            }

            @Override
            public void onLoadSuccess(RewardedVideoAd ad) {
                loaded[0] = ad;
            }
        });
        // Stops at success or at the first failure, so a failure shows in the assertion message
        // instead of as a timeout.
        waitFor(() -> loaded[0] != null || !events.isEmpty());
        assertNotNull("load failed: " + events, loaded[0]);
        assertTrue(adapter.isRewardedVideoAvailable("local-rv"));

        // Shown from the application context, which is why the started intent must carry
        // FLAG_ACTIVITY_NEW_TASK.
        adapter.showRewardedVideo(RuntimeEnvironment.getApplication(), loaded[0], recordingCallback());
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(RewardedVideoActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        ActivityController<RewardedVideoActivity> controller = Robolectric.buildActivity(RewardedVideoActivity.class, started).setup();
        // start arrives when the screen begins the video, before its start tracking reaches the
        // server.
        ShadowLooper.idleMainLooper();
        assertTrue(events.toString(), events.contains("start"));
        // Tracking goes over the network on another thread, so the path is awaited rather than
        // checked at once.
        waitFor(() -> paths.contains("/track/start"));

        // back is blocked while the video plays
        controller.get().onBackPressed();
        assertFalse(events.contains("close"));

        // Four seconds run past the 3 s video, which reports finish and sends the complete
        // tracking.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertTrue(events.toString(), events.contains("finish"));
        waitFor(() -> paths.contains("/track/complete"));

        // After the end, back closes the screen and pays the reward.
        controller.get().onBackPressed();
        assertTrue(events.toString(), events.contains("close"));
        // The entry reads amount then placement id, from addPlacement("rv1", 3, 5).
        assertTrue(events.toString(), events.contains("reward:5/rv1"));
    }

    @Test
    public void rewardedVideoPlaysInTheCachedWebTemplateWhenTheAnswerHasOne() throws Exception {
        // The video answer now includes templateUrl, which sends the show to the web container.
        withTemplate = true;
        addPlacement("rv2", 3, 7);
        TelnonoAdapter adapter = new TelnonoAdapter("rv2");
        final RewardedVideoAd[] loaded = new RewardedVideoAd[1];
        adapter.loadRewardedVideo(RuntimeEnvironment.getApplication(), "rv2", "unit", "local-web", null, new RewardedVideoLoadListener() {
            @Override
            public void onLoadFailed(int errorCode, String errorMessage) {
                events.add("loadFailed:" + errorCode);
            }

            @Override
            public void onLoadSuccess(RewardedVideoAd ad) {
                loaded[0] = ad;
            }
        });
        waitFor(() -> loaded[0] != null || !events.isEmpty());
        assertNotNull("load failed: " + events, loaded[0]);

        adapter.showRewardedVideo(RuntimeEnvironment.getApplication(), loaded[0], recordingCallback());
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // With a template the show starts AdContainerActivity instead of RewardedVideoActivity.
        assertEquals(AdContainerActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<AdContainerActivity> controller = Robolectric.buildActivity(AdContainerActivity.class, started).setup();
        // The WebView is owned by the VideoWebController singleton, not looked up in the screen.
        WebView webView = VideoWebController.getInstance().getWebView();
        // The template is loaded from the SDK's cache path under /Telnono/template/, not from the
        // server URL.
        assertTrue(shadowOf(webView).getLastLoadedUrl().endsWith("/Telnono/template/index.html"));

        // the template's script drives the ad through the "NoxAd" bridge
        JsBridge bridge = new JsBridge();
        // getConfig with a callback name leads to playing once the looper runs.
        bridge.getConfig("onConfig");
        ShadowLooper.idleMainLooper();
        assertTrue(events.toString(), events.contains("playing"));
        // The bridge's play start reports start.
        bridge.onVideoPlayStart();
        assertTrue(events.toString(), events.contains("start"));
        // Back is still blocked while the template's video plays.
        controller.get().onBackPressed();
        assertFalse(events.contains("close"));
        // onVideoPlayDone then adClose finish the screen and report finish, close and the reward 7
        // for rv2.
        bridge.onVideoPlayDone("{\"data\":\"0\"}");
        bridge.adClose("");
        assertTrue(controller.get().isFinishing());
        assertTrue(events.toString(), events.containsAll(Arrays.asList("finish", "close", "reward:7/rv2")));
    }

    @Test
    public void interstitialVideoClosesOnlyAfterItsCountdown() throws Exception {
        // Interstitial placement with adType 5 and no reward.
        addPlacement("in1", 5, 0);
        TelnonoAdapter adapter = new TelnonoAdapter("in1");
        final InterstitialAd2[] loaded = new InterstitialAd2[1];
        adapter.loadInterstitialAd(RuntimeEnvironment.getApplication(), "in1", "unit", "local-in", null, new InterstitialLoadListener() {
            @Override
            public void onInterstitialLoadFailed(int errorCode, String errorMessage) {
                events.add("loadFailed:" + errorCode);
            }

            @Override
            public void onInterstitialLoadSuccess(InterstitialAd2 ad) {
                loaded[0] = ad;
            }
        });
        waitFor(() -> loaded[0] != null || !events.isEmpty());
        assertNotNull("load failed: " + events, loaded[0]);
        // The loaded interstitial carries video data, so it plays in InterstitialActivity.
        assertNotNull(loaded[0].getVideoData());

        adapter.showInterstitialAd(RuntimeEnvironment.getApplication(), loaded[0], new InterstitialShowListener() {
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
                events.add("error:" + errorCode);
            }

            @Override
            public void onInterstitialImpression() {
                events.add("impression");
            }
        });
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(InterstitialActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<InterstitialActivity> controller = Robolectric.buildActivity(InterstitialActivity.class, started).setup();
        ShadowLooper.idleMainLooper();
        // The interstitial reports an impression rather than start.
        assertTrue(events.toString(), events.contains("impression"));
        waitFor(() -> paths.contains("/track/start"));

        // Back before the video ends must not close the interstitial either.
        controller.get().onBackPressed();
        assertFalse(events.contains("close"));
        // Four seconds pass the 3 s video; back then closes the screen.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        controller.get().onBackPressed();
        assertTrue(events.toString(), events.contains("close"));
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void rewardedScreenWithoutAnAdFinishesInsteadOfCrashing() {
        // With no current ad in the controller, the screen has nothing to play.
        VideoAdController.getInstance().reset();
        ActivityController<RewardedVideoActivity> controller = Robolectric.buildActivity(RewardedVideoActivity.class).setup();
        Activity activity = controller.get();
        // The screen finishes during setup instead of throwing.
        assertTrue(activity.isFinishing());
        // The view with id R.id.z stays GONE on that screen.
        View close = activity.findViewById(R.id.z);
        assertEquals(View.GONE, close.getVisibility());
    }

    /**
     * Maps every video callback to a word in events; the reward callback records
     * amount/placementId, e.g. "reward:5/rv1".
     */
    private VideoAdCallback recordingCallback() {
        return new VideoAdCallback() {
            @Override
            public void onVideoStart() {
                events.add("start");
            }

            @Override
            public void onVideoPlaying() {
                events.add("playing");
            }

            @Override
            public void onVideoClick() {
                events.add("click");
            }

            @Override
            public void onVideoFinish() {
                events.add("finish");
            }

            @Override
            public void onVideoClose() {
                events.add("close");
            }

            @Override
            public void onVideoError(int errorCode, String errorMessage) {
                events.add("error:" + errorCode);
            }

            @Override
            public void onVideoAdEvent(String amount, String placementId) {
                events.add("reward:" + amount + "/" + placementId);
            }
        };
    }
}
