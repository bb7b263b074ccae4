/*
 * Starts the DSP HTML screens directly with the extras a show passes and a listener registered in
 * BiddingManager under the placement id, then steps them by hand. pageLoaded reports full progress
 * to the page's chrome client, which the screens take as the page being shown, and back sends the
 * back key through onKeyDown. The rewarded test moves the looper clock around REWARD_SECONDS to
 * show back is ignored until the countdown ends and the reward is paid only then. The interstitial
 * test loads the page twice to show its impression is reported once.
 */
package com.talvirio.sdk.ads.dsp;

import static com.talvirio.sdk.TestSupport.interstitialRecorder;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.talvirio.sdk.bidding.BiddingManager;
import com.talvirio.sdk.export.listener.OnRewardedVideoShowListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Jobs 3 and 4, DSP winner: the HTML screens BiddingManager starts with its extras report to the
 * listener it registered for the placement; the rewarded one pays only after its countdown.
 */
@RunWith(RobolectricTestRunner.class)
public class DspShowActivityTest {
    /**
     * The page carries a click_url meta, the same form the bid answers use.
     */
    private static final String HTML = "<html><head><meta name=\"click_url\" content=\"https://click.example/x\"></head><body>ad</body></html>";

    /**
     * Callbacks are appended in arrival order and compared as a whole string.
     */
    private final List<String> events = new ArrayList<>();

    /**
     * Builds the intent a show would pass: online, a fixed request id, the HTML, the placement
     * whose listener is registered, and an empty deep link.
     */
    private Intent intent(Class<?> screen, String placementId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        intent.putExtra("is_offline", false);
        intent.putExtra("request_id", "req-1");
        intent.putExtra("ad_html", HTML);
        intent.putExtra("placementId", placementId);
        intent.putExtra("ad_deep_link", "");
        return intent;
    }

    private static void pageLoaded(DspShowActivity activity) {
        // webView is read straight from the screen's field.
        WebView webView = activity.webView;
        // Progress 100 is the signal the screens take as a loaded page.
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
    }

    private static boolean back(DspShowActivity activity) {
        // Returns what onKeyDown returned; the tests check isFinishing instead.
        return activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void rewardedHtmlPaysOnlyWhenClosedAfterTheCountdown() {
        // Registered before the screen is built, because the screen reports to the listener kept
        // under its placementId extra.
        BiddingManager.getInstance().setRewardedListener("dsp-r", new OnRewardedVideoShowListener() {
            @Override
            public void onRewardedVideoStart() {
                events.add("start");
            }

            @Override
            public void onRewardedVideoPlaying() {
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
                events.add("error");
            }

            @Override
            public void onRewardedVideoRewarded(String reward) {
                events.add("rewarded");
            }
        });
        ActivityController<DspRewardShowActivity> controller = Robolectric.buildActivity(DspRewardShowActivity.class, intent(DspRewardShowActivity.class, "dsp-r")).setup();
        DspRewardShowActivity activity = controller.get();
        // The HTML extra is loaded as data with a base URL, unchanged.
        assertEquals(HTML, shadowOf(activity.webView).getLastLoadDataWithBaseURL().data);

        // before the page shows, and while the countdown runs, back does not close
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        back(activity);
        assertFalse(activity.isFinishing());
        pageLoaded(activity);
        assertEquals("[start]", events.toString());
        // REWARD_SECONDS - 2 stays short of the countdown, so back is still ignored.
        ShadowLooper.idleMainLooper(DspRewardShowActivity.REWARD_SECONDS - 2, TimeUnit.SECONDS);
        back(activity);
        assertFalse(activity.isFinishing());

        // Three more seconds bring the total since load to REWARD_SECONDS + 1, past the countdown.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        back(activity);
        assertTrue(activity.isFinishing());
        // finish and rewarded are reported before close.
        assertEquals("[start, finish, rewarded, close]", events.toString());
        controller.pause().stop().destroy();
        // Destroying the screen afterwards adds no further callback.
        assertEquals(4, events.size());
    }

    @Test
    public void interstitialHtmlReportsImpressionOnceAndCloseOnBack() {
        BiddingManager.getInstance().setInterstitialListener("dsp-i", interstitialRecorder(events));
        // This screen reports to the interstitial listener registered for dsp-i.
        ActivityController<DspInterstitialShowActivity> controller = Robolectric.buildActivity(DspInterstitialShowActivity.class, intent(DspInterstitialShowActivity.class, "dsp-i")).setup();
        DspInterstitialShowActivity activity = controller.get();
        pageLoaded(activity);
        // A second full load must not report a second impression.
        pageLoaded(activity);
        // The interstitial has no countdown, so the first back closes it.
        back(activity);
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        assertEquals("[impression, close]", events.toString());
    }
}
