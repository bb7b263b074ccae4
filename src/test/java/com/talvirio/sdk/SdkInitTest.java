/*
 * Checks SDK initialization through AdSdkFacade. It covers the refusal of an init that comes from
 * a worker thread, readiness after an init on the main thread, and the registered contexts. It
 * also checks that the source list is fetched, with the app token in the request body. Two further
 * tests show that a second init or destroyAd drops banner listeners while the same MainContext
 * stays registered and ready. Each test clears the facade, NoxSdkImpl and SDKConfigManager
 * singletons first, so init always runs against a fresh SDK.
 */
package com.talvirio.sdk;

import static com.talvirio.sdk.TestSupport.clearStatic;
import static com.talvirio.sdk.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import adserver.AdServerStandIn;

import com.talvirio.sdk.TestSupport.Condition;
import com.talvirio.sdk.adlog.context.AdLogContext;
import com.talvirio.sdk.config.SDKConfigManager;
import com.talvirio.sdk.context.registry.ContextRegistry;
import com.talvirio.sdk.core.MainContext;
import com.talvirio.sdk.export.listener.OnBannerShowListener;
import com.talvirio.sdk.report.ActionLogContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.List;

/**
 * Job 1: AdSdkFacade.init builds NoxSdkImpl and MainContext with its sub-contexts and fetches the
 * source names from the ad server (its stand-in on 127.0.0.1).
 */
@RunWith(RobolectricTestRunner.class)
public class SdkInitTest {
    private AdServerStandIn server;
    /**
     * A no-op listener. The tests only check whether this exact instance is stored, using
     * assertSame, or dropped.
     */
    private final OnBannerShowListener silentBanner = new OnBannerShowListener() {
        @Override
        public void onBannerClick() {
        }

        @Override
        public void onBannerError(int errorCode, String errorMessage) {
        }

        @Override
        public void onBannerImpression() {
        }
    };

    @Before
    public void setUp() throws Exception {
        // The two source names given here are the ones the test expects SDKConfigManager to report
        // after the config fetch.
        server = new AdServerStandIn().sources("Telnono", "AdMob");
        server.start();
        // singletons outlive a test: start each test from an SDK that was never initialized
        clearStatic(NoxSdkImpl.class, "instance");
        clearStatic(AdSdkFacade.class, "delegate");
        clearStatic(SDKConfigManager.class, "instance");
        // no Google Play services here: the advertising id lookup finds no service
        Shadows.shadowOf(RuntimeEnvironment.getApplication())
                .declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void initOffMainThreadIsRefusedThenInitOnMainThreadGetsReadyAndFetchesSources() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        // join() guarantees the worker's init has returned before readiness is checked, so a false
        // result means that call was refused rather than still running.
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                AdSdkFacade.getInstance().init(app, "tok-1", "key-1");
            }
        });
        worker.start();
        worker.join();
        assertFalse(AdSdkFacade.getInstance().isSdkReady());

        AdSdkFacade.getInstance().init(app, "tok-1", "key-1");

        assertTrue(AdSdkFacade.getInstance().isSdkReady());
        assertEquals("4.2.9.0", AdSdkFacade.getInstance().getAdInfo());
        MainContext main = (MainContext) ContextRegistry.getMainContext();
        assertNotNull(main);
        assertEquals("tok-1", main.getAppInfo().getToken());
        // the action log context keeps its key; the ad log context has one of its own
        assertTrue(ContextRegistry.get("aiad_action_log_context") instanceof ActionLogContext);
        assertTrue(ContextRegistry.get("aiad_ad_log_context") instanceof AdLogContext);

        // The source list is filled asynchronously after init, so the test waits until it contains
        // AdMob.
        waitFor(new Condition() {
            @Override
            public boolean met() {
                List<String> sources = SDKConfigManager.getInstance().getSources();
                return sources != null && sources.contains("AdMob");
            }
        });
        // The count of two matches the two names the server was set up with, so no duplicates or
        // extra sources were added.
        assertEquals(2, SDKConfigManager.getInstance().getSources().size());
        // The config request is the first one under that path, and its body carries the token
        // passed to init.
        assertTrue(server.received("/ssp/ws/sdk/config").get(0).body.contains("tok-1"));
    }

    @Test
    public void initAfterInitDropsListenersButKeepsTheSdkWorking() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AdSdkFacade.getInstance().init(app, "tok-2", "key-2");
        assertTrue(AdSdkFacade.getInstance().isSdkReady());
        MainContext main = (MainContext) ContextRegistry.getMainContext();
        // No banner is loaded here. The assertion that follows shows that showBanner still stores
        // the listener under the placement id.
        AdSdkFacade.getInstance().showBanner("p1", silentBanner);
        assertSame(silentBanner, main.getBannerListener("p1"));

        // a second init destroys first: the listeners go, the SDK stays ready with its contexts
        AdSdkFacade.getInstance().init(app, "tok-2", "key-2");

        assertNull(main.getBannerListener("p1"));
        assertTrue(AdSdkFacade.getInstance().isSdkReady());
        // The registry still holds the very same MainContext object, not a rebuilt one.
        assertSame(main, ContextRegistry.getMainContext());
        assertNotNull(main.getContext());
        assertNotNull(ContextRegistry.get("aiad_bid_context"));
    }

    @Test
    public void destroyAdDropsThePlacementsBannerListener() throws Exception {
        // Only the listener for the destroyed placement is asserted gone.
        AdSdkFacade.getInstance().init(RuntimeEnvironment.getApplication(), "tok-3", "key-3");
        MainContext main = (MainContext) ContextRegistry.getMainContext();
        AdSdkFacade.getInstance().showBanner("p3", silentBanner);
        assertNotNull(main.getBannerListener("p3"));

        AdSdkFacade.getInstance().destroyAd("p3");

        assertNull(main.getBannerListener("p3"));
    }
}
