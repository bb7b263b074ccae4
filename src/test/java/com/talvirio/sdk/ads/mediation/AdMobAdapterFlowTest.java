/*
 * Drives ads of each kind through adapters taken from AdapterManager under Robolectric, and checks
 * the callbacks, availability flags, full-screen state and revenue reports that follow. setUp
 * clears the AdapterManager singleton, the full-screen flag and the ad config, builds a foreground
 * activity, creates a MainContext for it and collects every revenue report into paid. tearDown
 * removes the listener and the config again, because these singletons outlive each test. Each test
 * loads, idles the main looper so posted load callbacks arrive, then shows the ad and compares the
 * recorded event strings. The static helpers build entities, listeners and dialog lookups, and
 * TelnonoAdapterFlowTest reuses them.
 */
package com.talvirio.sdk.ads.mediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvirio.sdk.AdSdkFacade;
import com.talvirio.sdk.R;
import com.talvirio.sdk.ads.adapters.admob.AdMobAdapter;
import com.talvirio.sdk.ads.adapters.admobmediation.AdMobMediationAdapter;
import com.talvirio.sdk.ads.configration.AdConfig;
import com.talvirio.sdk.ads.configration.AdapterManager;
import com.talvirio.sdk.ads.nativead.custom.CustomNoxNativeView;
import com.talvirio.sdk.ads.openads.FullScreenAdState;
import com.talvirio.sdk.ads.openads.callback.OpenAdLoadCallback;
import com.talvirio.sdk.context.registry.ContextRegistry;
import com.talvirio.sdk.core.MainContext;
import com.talvirio.sdk.core.RevenueTracker;
import com.talvirio.sdk.core.ad.AdBase;
import com.talvirio.sdk.core.ad.AppOpenAd2;
import com.talvirio.sdk.core.ad.InterstitialAd2;
import com.talvirio.sdk.core.ad.RewardedVideoAd;
import com.talvirio.sdk.core.entity.NativeAd2;
import com.talvirio.sdk.core.listener.InterstitialLoadListener;
import com.talvirio.sdk.core.listener.InterstitialShowListener;
import com.talvirio.sdk.core.listener.NativeStateListener;
import com.talvirio.sdk.core.listener.RewardedVideoLoadListener;
import com.talvirio.sdk.entity.AdUnitEntity;
import com.talvirio.sdk.entity.KSAppEntity;
import com.talvirio.sdk.entity.PlacementEntity;
import com.talvirio.sdk.export.listener.OnAdRevenueListener;
import com.talvirio.sdk.export.listener.OnNativeShowListener;
import com.talvirio.sdk.export.listener.OnVideoPlacementAvailableListener;

import org.junit.After;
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
 * Job 2/3/5: ads load and show through AdapterManager, AbstractAdapter and the AdMob adapter on
 * the Google Mobile Ads stand-in, with the §8 mends of this path.
 */
@RunWith(RobolectricTestRunner.class)
public class AdMobAdapterFlowTest {

    /**
     * The foreground host for every show; finishing it before a show is how the failure tests get
     * the "not in the foreground" error.
     */
    private Activity activity;
    /**
     * Filled by the revenue listener registered in setUp with each ad reported as paid, in order.
     * JUnit makes a new instance per test, so it starts empty each time.
     */
    private final List<AdBase> paid = new ArrayList<>();

    @Before
    public void setUp() {
        // Dropping the singleton makes getInstance build fresh adapters, so ads loaded by an
        // earlier test cannot count as available here.
        AdapterManager.instance = null;
        // Reset so that every isFullScreenShowing assertion starts from false, whatever an earlier
        // test left behind.
        FullScreenAdState.getInstance().setFullScreenShowing(false);
        AdSdkFacade.getInstance().setAdConfig(null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        KSAppEntity app = new KSAppEntity();
        app.setToken("tok");
        app.setAppkey("key");
        // The instance is not kept. The init test reads the main context back through
        // ContextRegistry.getMainContext().
        new MainContext(activity, app);
        RevenueTracker.getInstance().setRevenueListener(new OnAdRevenueListener() {
            @Override
            public void onPaid(AdBase ad) {
                paid.add(ad);
            }
        });
    }

    @After
    public void tearDown() {
        // RevenueTracker is process-wide, so the listener is removed to stop later tests adding to
        // this test's list.
        RevenueTracker.getInstance().setRevenueListener(null);
        AdSdkFacade.getInstance().setAdConfig(null);
    }

    @Test
    public void interstitialLoadsShowsAndReportsImpressionClickCloseAndRevenue() {
        // Adapters are looked up by network name, and the name picks the adapter class.
        AbstractAdapter adapter = AdapterManager.getInstance().getAdapter("AdMob");
        assertTrue(adapter instanceof AdMobAdapter);

        // unit() sets cpm 2.5, and with no network revenue this gives 2.5 / 1000 = 0.0025.
        InterstitialAd2 ad = loadInterstitial(adapter, "unit-1");
        assertEquals("p1", ad.getPlacementId());
        assertEquals("AdMob", ad.getNetworkSourceName());
        // no network revenue: cpm / 1000
        assertEquals(0.0025, ad.getRevenue(), 1e-9);
        // Availability is keyed by both the ad id and the source id the ad was loaded with.
        assertTrue(adapter.isAdapterInterstitialAvailable(ad.getAdId(), "unit-1"));

        List<String> events = new ArrayList<>();
        // The impression fires during the show call itself, so it is recorded before any looper
        // run. Click and close need the dialog to be used.
        adapter.showAdapterInterstitialAd(ad, recorder(events));
        assertEquals("[impression]", events.toString());
        assertTrue(FullScreenAdState.getInstance().isFullScreenShowing());
        // The impression reports revenue exactly once, with the same 0.0025 computed at load.
        assertEquals(1, paid.size());
        assertEquals(0.0025, paid.get(0).getRevenue(), 1e-9);

        // The ad is shown as a Dialog, and adText and closeButton find its views by child
        // position.
        Dialog screen = ShadowDialog.getLatestDialog();
        adText(screen).performClick();
        closeButton(screen).performClick();
        // Idled so that callbacks posted by the close button reach the recorder before the
        // assertions.
        ShadowLooper.idleMainLooper();

        assertEquals("[impression, click, close]", events.toString());
        assertFalse(FullScreenAdState.getInstance().isFullScreenShowing());
        // After the close, the same ad id is no longer available, so a loaded interstitial can be
        // shown once.
        assertFalse(adapter.isAdapterInterstitialAvailable(ad.getAdId(), "unit-1"));
    }

    @Test
    public void adMobMediationTakesThePaidEventRouteAndFakesNoRevenue() {
        // Same load and show path as the AdMob test; only the revenue route differs.
        AbstractAdapter adapter = AdapterManager.getInstance().getAdapter("AdMobMediation");
        assertTrue(adapter instanceof AdMobMediationAdapter);

        InterstitialAd2 ad = loadInterstitial(adapter, "unit-1");
        assertEquals("AdMobMediation", ad.getNetworkSourceName());
        List<String> events = new ArrayList<>();
        adapter.showAdapterInterstitialAd(ad, recorder(events));

        assertEquals("[impression]", events.toString());
        // The show attaches a paid listener to the ad, which is the only path by which this
        // adapter reports revenue.
        assertNotNull(ad.getAdPaidListener());
        // revenue comes only from the network's paid event, which the stand-in never sends
        assertTrue(paid.isEmpty());
    }

    @Test
    public void debugModeSetThroughTheConfigLoadsTheTestUnit() {
        // The config is set before getAdapter, and tearDown clears it so debug mode does not carry
        // over.
        AdSdkFacade.getInstance().setAdConfig(new AdConfig.AdConfigBuilder().setDebug(true).build());
        AbstractAdapter adapter = AdapterManager.getInstance().getAdapter("AdMob");

        InterstitialAd2 ad = loadInterstitial(adapter, "unit-1");
        adapter.showAdapterInterstitialAd(ad, recorder(new ArrayList<String>()));

        // The shown text carries the unit id actually loaded, so finding this fixed id instead of
        // "unit-1" shows debug mode replaced the configured unit.
        assertTrue(adText(ShadowDialog.getLatestDialog()).getText().toString().contains("ca-app-pub-3940256099942544/1033173712"));
    }

    @Test
    public void showFailureReachesTheCallerWithTheNetworkError() {
        AbstractAdapter adapter = AdapterManager.getInstance().getAdapter("AdMob");
        InterstitialAd2 ad = loadInterstitial(adapter, "unit-1");
        // The load has already finished, so only the show sees the finished activity.
        activity.finish();

        List<String> events = new ArrayList<>();
        adapter.showAdapterInterstitialAd(ad, recorder(events));

        // Code 0 and the message reach onInterstitialError unchanged, with no impression before
        // them and no full-screen flag left set.
        assertEquals("[error 0 The app is not in the foreground.]", events.toString());
        assertFalse(FullScreenAdState.getInstance().isFullScreenShowing());
    }

    @Test
    public void rewardedThatFailsToShowIsNoLongerAvailable() {
        AbstractAdapter adapter = AdapterManager.getInstance().getAdapter("AdMob");
        final List<RewardedVideoAd> loaded = new ArrayList<>();
        adapter.loadAdapterRewardedVideo(unit("unit-3"), null, placement("p3", 3), new RewardedVideoLoadListener() {
            @Override
            public void onLoadFailed(int errorCode, String errorMessage) {
            }

            @Override
            public void onLoadSuccess(RewardedVideoAd rewardedVideoAd) {
                loaded.add(rewardedVideoAd);
            }
        });
        // The load result is posted to the main looper and is only in loaded after this idle.
        ShadowLooper.idleMainLooper();
        RewardedVideoAd ad = loaded.get(0);
        assertTrue(adapter.isAdapterRewardedVideoAvailable(ad.getAdId(), "unit-3"));
        activity.finish();

        final List<String> events = new ArrayList<>();
        adapter.showAdapterRewardedVideo(ad, videoErrors(events));

        assertEquals("[error 0 The app is not in the foreground.]", events.toString());
        // A failed show also discards the loaded ad, so it cannot be offered again.
        assertFalse(adapter.isAdapterRewardedVideoAvailable(ad.getAdId(), "unit-3"));
    }

    @Test
    public void initThatThrowsFailsAndALaterInitRunsAgain() {
        // A one-element array, so that the anonymous subclass reads a value the test can flip
        // between the two calls.
        final boolean[] throwing = {true};
        // Overrides init to throw while throwing[0] is true and to run the real init afterwards.
        AbstractAdapter adapter = new AdMobMediationAdapter("AdMobMediation") {
            @Override
            protected void init(Context context, AdUnitEntity adUnitEntity, OnVideoPlacementAvailableListener listener) {
                if (throwing[0]) {
                    throw new IllegalStateException("network library not ready");
                }
                super.init(context, adUnitEntity, listener);
            }
        };
        final List<String> events = new ArrayList<>();
        AdapterInitCallback callback = new AdapterInitCallback() {
            @Override
            public void onInitSuccess() {
                events.add("success");
            }

            @Override
            public void onInitFailed() {
                events.add("failed");
            }
        };
        MainContext mainContext = (MainContext) ContextRegistry.getMainContext();
        // The first call throws inside init, and initAdapterForResult turns that into onInitFailed
        // instead of letting it escape. The second call shows the failure is not remembered.
        adapter.initAdapterForResult("p1", mainContext, unit("unit-1"), callback);
        throwing[0] = false;
        adapter.initAdapterForResult("p1", mainContext, unit("unit-1"), callback);

        assertEquals("[failed, success]", events.toString());
    }

    @Test
    public void appOpenLoadFailureReachesTheCaller() {
        AbstractAdapter adapter = AdapterManager.getInstance().getAdapter("AdMob");
        final List<String> events = new ArrayList<>();
        // A source id of a single space is rejected by the network with code 1, which must reach
        // onAdLoadFailed as is.
        adapter.loadAdapterAppOpenAd(unit(" "), null, placement("p7", 7), new OpenAdLoadCallback() {
            @Override
            public void onAdLoaded(AppOpenAd2 appOpenAd) {
                events.add("loaded");
            }

            @Override
            public void onAdLoadFailed(int errorCode, String errorMessage) {
                events.add("failed " + errorCode);
            }
        });
        ShadowLooper.idleMainLooper();

        assertEquals("[failed 1]", events.toString());
    }

    @Test
    public void nativeLoadFailureKeepsTheNetworkCode() {
        AbstractAdapter adapter = AdapterManager.getInstance().getAdapter("AdMob");
        final List<String> events = new ArrayList<>();
        adapter.loadAdapterNativeAd(unit(" "), null, placement("p2", 2), -1, new AdListLoadCallback() {
            @Override
            public void onAdsLoaded(List<NativeAd2> nativeAds) {
                events.add("loaded");
            }

            @Override
            public void onLoadFailed(int errorCode, String errorMessage) {
                events.add("failed " + errorCode + " " + errorMessage);
            }
        });
        ShadowLooper.idleMainLooper();

        // Both the network's code 1 and its message reach onLoadFailed unchanged.
        assertEquals("[failed 1 Invalid ad unit id.]", events.toString());
    }

    @Test
    public void customNativeShowsTheIconAndReportsImpression() {
        AbstractAdapter adapter = AdapterManager.getInstance().getAdapter("AdMob");
        final List<String> events = new ArrayList<>();
        // A state listener registered under placement id p2 before the load. It receives
        // impression and click, apart from the show listener passed later.
        adapter.registerNativeStateListener("p2", new NativeStateListener() {
            @Override
            public void onTemplateClick() {
                events.add("click");
            }

            @Override
            public void onTemplateImpression() {
                events.add("impression");
            }
        });
        final List<NativeAd2> loaded = new ArrayList<>();
        adapter.loadAdapterNativeAd(unit("unit-2"), null, placement("p2", 2), -1, new AdListLoadCallback() {
            @Override
            public void onAdsLoaded(List<NativeAd2> nativeAds) {
                loaded.addAll(nativeAds);
            }

            @Override
            public void onLoadFailed(int errorCode, String errorMessage) {
            }
        });
        ShadowLooper.idleMainLooper();
        assertEquals(1, loaded.size());

        // The adapter fills fields found by these ids. The icon slot is a FrameLayout, and the
        // adapter adds an ImageView into it.
        LinearLayout child = new LinearLayout(activity);
        TextView title = new TextView(activity);
        title.setId(R.id.nox_native_title);
        FrameLayout icon = new FrameLayout(activity);
        icon.setId(R.id.nox_native_icon);
        child.addView(title);
        child.addView(icon);
        CustomNoxNativeView nativeView = new CustomNoxNativeView(activity);
        nativeView.setNativeChildView(child);
        activity.setContentView(nativeView);

        adapter.showAdapterNativeAd(nativeView, loaded.get(0), new OnNativeShowListener() {
            @Override
            public void onTemplateClick() {
            }

            @Override
            public void onTemplateError(int errorCode, String errorMessage) {
                events.add("error " + errorMessage);
            }

            @Override
            public void onTemplateImpression() {
            }
        });
        ShadowLooper.idleMainLooper();

        // The ad's title is "Ad " followed by the source id it was loaded with.
        assertEquals("Ad unit-2", title.getText().toString());
        assertEquals(1, icon.getChildCount());
        assertTrue(icon.getChildAt(0) instanceof ImageView);
        assertEquals(View.VISIBLE, nativeView.getVisibility());
        // The impression reached the state listener for p2, and the show listener added no error.
        assertEquals("[impression]", events.toString());
        // A click on the title view counts as a click on the ad and goes to the same state
        // listener.
        title.performClick();
        assertEquals("[impression, click]", events.toString());
    }

    /**
     * Loads through placement p1 with the given source id. Load failures are ignored, so a failed
     * load shows up as the size assertion failing, not as an exception.
     */
    private InterstitialAd2 loadInterstitial(AbstractAdapter adapter, String sourceId) {
        final List<InterstitialAd2> loaded = new ArrayList<>();
        adapter.loadAdapterInterstitialAd(unit(sourceId), null, placement("p1", 5), new InterstitialLoadListener() {
            @Override
            public void onInterstitialLoadFailed(int errorCode, String errorMessage) {
            }

            @Override
            public void onInterstitialLoadSuccess(InterstitialAd2 interstitialAd) {
                loaded.add(interstitialAd);
            }
        });
        ShadowLooper.idleMainLooper();
        assertEquals(1, loaded.size());
        return loaded.get(0);
    }

    /**
     * Package-private and static so that TelnonoAdapterFlowTest can build placements the same way.
     * Callers pass the type number that goes with each load kind.
     */
    static PlacementEntity placement(String id, int adType) {
        PlacementEntity placement = new PlacementEntity();
        placement.setPlacementId(id);
        placement.setAdType(adType);
        return placement;
    }

    /**
     * The ad source is always "AdMob", even for the AdMobMediation adapter. The cpm 2.5 is where
     * the 0.0025 revenue comes from.
     */
    static AdUnitEntity unit(String sourceId) {
        AdUnitEntity unit = new AdUnitEntity();
        unit.setAdSource("AdMob");
        unit.setSourceId(sourceId);
        unit.setCpm(2.5f);
        return unit;
    }

    /** A rewarded video callback that adds only each error to events, as "error code message". */
    static VideoAdCallback videoErrors(final List<String> events) {
        return new VideoAdCallback() {
            @Override
            public void onVideoStart() {
            }

            @Override
            public void onVideoPlaying() {
            }

            @Override
            public void onVideoClick() {
            }

            @Override
            public void onVideoFinish() {
            }

            @Override
            public void onVideoClose() {
            }

            @Override
            public void onVideoError(int errorCode, String errorMessage) {
                events.add("error " + errorCode + " " + errorMessage);
            }

            @Override
            public void onVideoAdEvent(String event, String placementId) {
            }
        };
    }

    /**
     * Records each interstitial callback as a word, and errors as "error code message", so the
     * order of events can be compared as one string.
     */
    static InterstitialShowListener recorder(final List<String> events) {
        return new InterstitialShowListener() {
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
                events.add("error " + errorCode + " " + errorMessage);
            }

            @Override
            public void onInterstitialImpression() {
                events.add("impression");
            }
        };
    }

    /**
     * Depends on the ad dialog's layout: the first child of the content root holds the close
     * button at index 0 and the ad text at index 1.
     */
    static TextView adText(Dialog screen) {
        ViewGroup root = (ViewGroup) screen.findViewById(android.R.id.content);
        return (TextView) ((ViewGroup) root.getChildAt(0)).getChildAt(1);
    }

    static Button closeButton(Dialog screen) {
        ViewGroup root = (ViewGroup) screen.findViewById(android.R.id.content);
        return (Button) ((ViewGroup) root.getChildAt(0)).getChildAt(0);
    }
}
