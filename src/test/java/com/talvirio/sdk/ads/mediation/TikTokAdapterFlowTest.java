/*
 * Drives the adapter registered as "TikTok" through a rewarded video, a banner and a
 * rewarded-interstitial request under Robolectric. setUp resets the AdapterManager singleton and
 * the full-screen flag, then builds a MainContext that each test reads back from ContextRegistry.
 * The rewarded test loads through AdapterInvokeProxy, takes the same adapter from AdapterManager
 * to show the ad, and closes the dialog to check the callback order and that the ad is used up.
 * The banner test loads and shows into a NoxBannerView. The last test checks that two adapters
 * refuse rewarded interstitials with the same param error.
 */
package com.talvirio.sdk.ads.mediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;

import com.talvirio.sdk.ads.adapters.tiktok.TikTokAdapter;
import com.talvirio.sdk.ads.banner.ui.NoxBannerView;
import com.talvirio.sdk.ads.configration.AdapterManager;
import com.talvirio.sdk.ads.openads.FullScreenAdState;
import com.talvirio.sdk.context.registry.ContextRegistry;
import com.talvirio.sdk.core.MainContext;
import com.talvirio.sdk.core.ad.BannerAd;
import com.talvirio.sdk.core.ad.RewardedAdEntity;
import com.talvirio.sdk.core.ad.RewardedVideoAd;
import com.talvirio.sdk.core.listener.BannerAdListener;
import com.talvirio.sdk.core.listener.RewardedInterstitialListener;
import com.talvirio.sdk.core.listener.RewardedVideoLoadListener;
import com.talvirio.sdk.entity.AdUnitEntity;
import com.talvirio.sdk.entity.KSAppEntity;
import com.talvirio.sdk.export.entity.AdSize;
import com.talvirio.sdk.export.listener.OnBannerShowListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * Job 2/4/5: TikTok (Pangle stand-in) loads through AdapterInvokeProxy after the SDK's init, shows
 * a rewarded video with its reward and a banner with impression and click.
 */
@RunWith(RobolectricTestRunner.class)
public class TikTokAdapterFlowTest {

    private Activity activity;

    @Before
    public void setUp() {
        // Clearing the static instance makes getInstance build a fresh set of adapters, so an ad
        // cached by an earlier test cannot satisfy an availability check here.
        AdapterManager.instance = null;
        // A show sets this flag, so resetting it keeps an ad left open by one test from affecting
        // the next.
        FullScreenAdState.getInstance().setFullScreenShowing(false);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        KSAppEntity app = new KSAppEntity();
        app.setToken("tok");
        app.setAppkey("key");
        // The reference is dropped; the tests reach this context again through
        // ContextRegistry.getMainContext and cast it back to MainContext.
        new MainContext(activity, app);
    }

    @Test
    public void rewardedVideoLoadsAfterInitAndRewardsWhenWatched() {
        final List<RewardedVideoAd> loaded = new ArrayList<>();
        // The placement comes from AdMobAdapterFlowTest's helper with id "p3", and the unit from
        // this class's helper with source id "slot-3".
        AdapterInvokeProxy.getInstance().loadRewardedVideoAd((MainContext) ContextRegistry.getMainContext(),
                AdMobAdapterFlowTest.placement("p3", 3), unit("slot-3"), new RewardedVideoLoadListener() {
                    @Override
                    public void onLoadFailed(int errorCode, String errorMessage) {
                    }

                    @Override
                    public void onLoadSuccess(RewardedVideoAd rewardedVideoAd) {
                        loaded.add(rewardedVideoAd);
                    }
                });
        // The listener is only checked after queued main-looper tasks have run, so the load result
        // must have arrived by the time the looper is idle.
        ShadowLooper.idleMainLooper();
        assertEquals(1, loaded.size());
        RewardedVideoAd ad = loaded.get(0);
        assertEquals("TikTok", ad.getNetworkSourceName());

        AbstractAdapter adapter = AdapterManager.getInstance().getAdapter("TikTok");
        assertTrue(adapter instanceof TikTokAdapter);
        // Availability is looked up by both the ad's id and the unit's source id, so both must
        // match what was loaded.
        assertTrue(adapter.isAdapterRewardedVideoAvailable(ad.getAdId(), "slot-3"));
        final List<String> events = new ArrayList<>();
        adapter.showAdapterRewardedVideo(ad, new VideoAdCallback() {
            @Override
            public void onVideoStart() {
                events.add("start");
            }

            @Override
            public void onVideoPlaying() {
            }

            @Override
            public void onVideoClick() {
                events.add("click");
            }

            @Override
            public void onVideoFinish() {
            }

            @Override
            public void onVideoClose() {
                events.add("close");
            }

            @Override
            public void onVideoError(int errorCode, String errorMessage) {
                events.add("error " + errorMessage);
            }

            @Override
            public void onVideoAdEvent(String event, String placementId) {
                events.add("reward " + event + " " + placementId);
            }
        });
        // The flag is already set as soon as the show call returns, before any user action.
        assertTrue(FullScreenAdState.getInstance().isFullScreenShowing());

        Dialog screen = ShadowDialog.getLatestDialog();
        // AdMobAdapterFlowTest.closeButton locates the close control inside the latest dialog that
        // Robolectric recorded.
        AdMobAdapterFlowTest.closeButton(screen).performClick();
        ShadowLooper.idleMainLooper();

        // The order is exact: start, then onVideoAdEvent with event "1" and placement id "p3",
        // then close. A click or an error anywhere would break the match.
        assertEquals("[start, reward 1 p3, close]", events.toString());
        assertFalse(FullScreenAdState.getInstance().isFullScreenShowing());
        // After the close, the same ad id and source id no longer report availability, so a shown
        // ad cannot be shown twice.
        assertFalse(adapter.isAdapterRewardedVideoAvailable(ad.getAdId(), "slot-3"));
    }

    @Test
    public void bannerShowsInTheBannerViewWithImpressionAndClick() {
        AbstractAdapter adapter = AdapterManager.getInstance().getAdapter("TikTok");
        // Unlike the rewarded test, this one calls initAdapter directly, with placement id "p4"
        // and a null last argument, before loading.
        adapter.initAdapter("p4", (MainContext) ContextRegistry.getMainContext(), unit("slot-4"), null);
        AdSize size = new AdSize();
        size.setWidth(320);
        size.setHeight(50);
        final List<BannerAd> loaded = new ArrayList<>();
        final List<String> events = new ArrayList<>();
        // The banner is requested at 320 by 50. The empty onAdClick and onAdImpression here show
        // that those events are expected on the show listener instead.
        adapter.loadAdapterBannerAd(unit("slot-4"), size, AdMobAdapterFlowTest.placement("p4", 4), null, new BannerAdListener() {
            @Override
            public void onAdError(int errorCode, String errorMessage) {
                events.add("error " + errorMessage);
            }

            @Override
            public void onAdLoaded(BannerAd bannerAd) {
                loaded.add(bannerAd);
            }

            @Override
            public void onAdClick() {
            }

            @Override
            public void onAdImpression() {
            }
        });
        ShadowLooper.idleMainLooper();
        assertEquals(1, loaded.size());

        NoxBannerView bannerView = new NoxBannerView(activity);
        // Setting the view as the activity's content attaches it to a window before the adapter
        // fills it.
        activity.setContentView(bannerView);
        adapter.showAdapterBannerAd(bannerView, loaded.get(0), new OnBannerShowListener() {
            @Override
            public void onBannerClick() {
                events.add("click");
            }

            @Override
            public void onBannerError(int errorCode, String errorMessage) {
                events.add("error " + errorMessage);
            }

            @Override
            public void onBannerImpression() {
                events.add("impression");
            }
        });
        ShadowLooper.idleMainLooper();

        // A show adds exactly one child view to the banner container.
        assertEquals(1, bannerView.getChildCount());
        // The impression arrives on show alone, without any click.
        assertEquals("[impression]", events.toString());
        // The click on the adapter's child view is reported synchronously, since no looper idle
        // comes before the check.
        bannerView.getChildAt(0).performClick();
        assertEquals("[impression, click]", events.toString());
    }

    @Test
    public void rewardedInterstitialOnAnAdapterWithoutItFailsAsAParamError() {
        AbstractAdapter adapter = AdapterManager.getInstance().getAdapter("TikTok");
        final List<String> events = new ArrayList<>();
        RewardedInterstitialListener listener = new RewardedInterstitialListener() {
            @Override
            public void onLoadFailed(int errorCode, String errorMessage) {
                events.add(errorCode + " " + errorMessage);
            }

            @Override
            public void onLoadSuccess(RewardedAdEntity rewardedAd) {
                events.add("loaded");
            }
        };

        // The first call uses a real unit with a null second argument, and the second call passes
        // null for both unit and second argument, yet both fail alike.
        adapter.loadAdapterRewardedInterstitial(unit("slot-9"), null, AdMobAdapterFlowTest.placement("p9", 9), listener);
        AdapterManager.getInstance().getAdapter("AdMob")
                .loadAdapterRewardedInterstitial(null, null, AdMobAdapterFlowTest.placement("p9", 9), listener);

        // Both failures are reported with code -1 before this line, with no looper idling, so the
        // rejection happens synchronously.
        assertEquals("[-1 loadAdapterRewardedInterstitial param error, -1 loadAdapterRewardedInterstitial param error]", events.toString());
    }

    /**
     * Every unit names source "TikTok", network app id "app-1" and a CPM of 1, and only the source
     * id varies between tests.
     */
    private static AdUnitEntity unit(String sourceId) {
        AdUnitEntity unit = new AdUnitEntity();
        unit.setAdSource("TikTok");
        unit.setSourceId(sourceId);
        unit.setNetworkAppId("app-1");
        unit.setCpm(1f);
        return unit;
    }
}
