/*
 * Builds an AdInfo2 by hand with tracking URLs that point at a local MockWebServer and opens it
 * through AgreementManager.openAd. The activity that launches is then driven by Robolectric's
 * activity controller and the main looper. ShadowMediaPlayer is told every source lasts 2000 ms,
 * so idling the looper for three seconds plays the video to its end. The server's recorded request
 * paths show which tracking pixels were sent. A second test checks that an intent whose id matches
 * no registered ad makes the activity finish.
 */
package com.talvirio.sdk.agreement.vast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.talvirio.sdk.agreement.vast.ui.VastPlayerActivity;
import com.talvirio.sdk.manager.AdCallback;
import com.talvirio.sdk.manager.AgreementManager;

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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Job 3, VAST interstitial: AgreementManager.openAd starts VastPlayerActivity from the
 * application context; the screen plays the media file and relays impression, completion and
 * close to the callback registered under the ad's vast id, sending the tracking pixels.
 */
@RunWith(RobolectricTestRunner.class)
public class VastPlayerActivityTest {
    private MockWebServer server;
    /**
     * Event names in the order the callback reported them; checked both by contents and by the
     * last element.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        // Every request gets an empty success body, so each pixel hit completes and is recorded.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setBody("");
            }
        });
        server.start();
        // Every media source reports a 2000 ms duration and no preparation delay, so playback ends
        // within the three seconds idled below.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Absolute URL on the server's random port, so each tracker hit is recorded under its path.
     */
    private String url(String path) {
        return "http://127.0.0.1:" + server.getPort() + path;
    }

    /**
     * Holds only what the player needs: an id, a best media file, one impression and start,
     * complete and close trackers. No parsing is involved.
     */
    private AdInfo2 vastAd() {
        AdInfo2 ad = new AdInfo2();
        ad.setId("vast-1");
        VastEvent media = new VastEvent();
        media.setUrl(url("/media.mp4"));
        ad.setBestMediaFile(media);
        ad.addImpression(url("/imp"));
        Map<String, List<String>> tracking = new HashMap<>();
        tracking.put("start", Collections.singletonList(url("/start")));
        tracking.put("complete", Collections.singletonList(url("/complete")));
        tracking.put("close", Collections.singletonList(url("/close")));
        ad.setTrackingEvents(tracking);
        return ad;
    }

    @Test
    public void openAdPlaysTheVideoAndReportsImpressionCompleteAndClose() throws Exception {
        AgreementManager.getInstance().openAd(RuntimeEnvironment.getApplication(), vastAd(), new AdCallback() {
            @Override
            public void onAdStart() {
                events.add("start");
            }

            @Override
            public void onAdFailed(int errorCode, String errorMsg) {
                events.add("failed:" + errorCode);
            }

            @Override
            public void onAdComplete() {
                events.add("complete");
            }

            @Override
            public void onAdClick(String clickType) {
                events.add("click");
            }

            @Override
            public void onClose() {
                events.add("close");
            }

            @Override
            public void onImpression() {
                events.add("impression");
            }
        });
        // The shadow application captures the intent openAd started, and that intent is then
        // handed to buildActivity.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(VastPlayerActivity.class.getName(), started.getComponent().getClassName());
        // The activity finds the ad again by the id in the createId extra, so this must match the
        // id set in vastAd.
        assertEquals("vast-1", started.getStringExtra("createId"));
        // Android requires NEW_TASK when an activity is started from the application context
        // rather than from an activity.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // setup runs create, start, resume and visible, which begins playback.
        ActivityController<VastPlayerActivity> controller = Robolectric.buildActivity(VastPlayerActivity.class, started).setup();
        // Runs the posted main-thread work so the impression callback fires.
        ShadowLooper.idleMainLooper();
        assertTrue(events.toString(), events.contains("impression"));
        // Moves the clock past the 2000 ms duration so completion fires.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(events.toString(), events.contains("complete"));

        // Tearing the activity down is what produces close, and close must be the last event.
        controller.pause().stop().destroy();
        assertEquals(events.toString(), "close", events.get(events.size() - 1));

        List<String> hits = new ArrayList<>();
        // Pixels may arrive in any order. Up to four requests are taken, each waited for up to
        // five seconds, and the looper is idled between takes so queued sends can go out.
        for (int i = 0; i < 4; i++) {
            RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
            if (request != null) {
                hits.add(request.getPath());
            }
            ShadowLooper.idleMainLooper();
        }
        // containsAll ignores both the order and any extra hits.
        assertTrue(hits.toString(), hits.containsAll(Arrays.asList("/imp", "/start", "/complete", "/close")));
    }

    @Test
    public void unknownVastIdReportsNoAdAndFinishes() {
        // No ad was ever registered under this id.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VastPlayerActivity.class);
        intent.putExtra("createId", "missing");
        VastPlayerActivity activity = Robolectric.buildActivity(VastPlayerActivity.class, intent).setup().get();
        // A failed id lookup during setup leaves the activity finishing.
        assertTrue(activity.isFinishing());
    }
}
