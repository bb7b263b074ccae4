/*
 * Robolectric tests for the Unity plugin Activity. Each test resets the SDK's static singletons
 * and context registry, starts the plugin as a full Activity, then calls its public methods the
 * way Unity's side would. The tests check that option setters reach the SDK's AdConfig, that
 * showDebugView called off the main thread opens a dialog, and that banner and native loads before
 * SDK init still place a NoxBannerView and report the not-init error. Work the plugin posts to the
 * main thread runs only when a test idles the main looper, so every check after such a call
 * follows an idle.
 */
package com.telnono.noxmobiunityplugin;

import static com.talvirio.sdk.TestSupport.clearStatic;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.talvirio.sdk.AdSdkFacade;
import com.talvirio.sdk.NoxSdkImpl;
import com.talvirio.sdk.context.registry.ContextRegistry;
import com.talvirio.sdk.export.entity.AiadNative;
import com.talvirio.sdk.export.entity.NoxEvent;
import com.talvirio.sdk.ads.banner.ui.NoxBannerView;
import com.talvirio.sdk.ads.configration.AdConfig;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TelnonoSDKUnityPluginTest {

    /**
     * Rebuilt before every test, so no test sees another test's Activity or views.
     */
    private TelnonoSDKUnityPlugin plugin;

    /**
     * The plugin is built only after the reset, so setup(), which runs create, start and resume,
     * meets an SDK that was never initialized.
     */
    @Before
    public void startLikeUnity() throws Exception {
        // singletons outlive a test: start from an SDK that was never initialized
        clearStatic(NoxSdkImpl.class, "instance");
        clearStatic(AdSdkFacade.class, "delegate");
        // The registry's static map is emptied in place rather than replaced, so the field keeps
        // its map object.
        Field contexts = ContextRegistry.class.getDeclaredField("contexts");
        contexts.setAccessible(true);
        ((Map<?, ?>) contexts.get(null)).clear();
        plugin = Robolectric.buildActivity(TelnonoSDKUnityPlugin.class).setup().get();
    }

    @Test
    public void unityStartSetsTheCurrentActivity() {
        // Only the Activity start has run at this point, so that start alone sets both the Unity
        // current Activity and the plugin's instance.
        assertSame(plugin, UnityPlayer.currentActivity);
        assertSame(plugin, TelnonoSDKUnityPlugin.getInstance());
    }

    @Test
    public void optionsReachTheSdkConfig() {
        plugin.setDebug(true);
        plugin.setTestMode(true);
        plugin.setMuted(true);
        // The first token of setAdjustAdEvent ends up as the config's app key and the second as
        // its app id, as the asserts below show.
        plugin.setAdjustAdEvent("impToken", "clickToken");

        AdConfig config = AdSdkFacade.getInstance().getConfig();
        assertTrue(config.isDebugMode());
        assertTrue(config.isTestMode());
        assertTrue(config.isMuted());
        assertEquals("impToken", config.getAppKey());
        assertEquals("clickToken", config.getAppId());

        plugin.setMuted(false);
        assertFalse(AdSdkFacade.getInstance().getConfig().isMuted());
        // the other options are sent again with each change
        assertTrue(AdSdkFacade.getInstance().getConfig().isTestMode());
    }

    @Test
    public void showDebugViewFromTheGamesThreadOpensTheTestSuite() throws Exception {
        // A plain thread stands in for Unity's game thread. join makes sure the call has returned,
        // yet the dialog appears only after the main looper idles, so showDebugView hands its UI
        // work to the main thread.
        Thread game = new Thread(plugin::showDebugView);
        game.start();
        game.join();
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        String text = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // Initialized: false holds because setUp cleared the SDK instance and no init call is
        // made.
        assertTrue(text, text.contains("Initialized: false"));
        assertTrue(text, text.contains("Version: "));
        assertTrue(text, text.contains("Placements: "));
    }

    @Test
    public void bannerBeforeInitIsPlacedAndReportsTheError() {
        // The margins checked below equal this x and y, even though the listener also names a
        // bottom fixed position with zero offsets.
        RecordingBanner banner = new RecordingBanner("banner-1", 30, 40);

        plugin.loadBannerAd(banner);
        shadowOf(Looper.getMainLooper()).idle();

        ViewGroup content = plugin.findViewById(android.R.id.content);
        // This loop keeps the last NoxBannerView child, while bannerViewIn returns the first; with
        // one banner loaded they are the same view.
        NoxBannerView view = null;
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof NoxBannerView) {
                view = (NoxBannerView) content.getChildAt(i);
            }
        }
        assertNotNull(view);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        assertEquals(30, params.leftMargin);
        assertEquals(40, params.topMargin);
        assertEquals(1, banner.errors.size());
        // RecordingBanner joins the code and message with a space, so this is code -1 with message
        // "not init", reported exactly once.
        assertEquals("-1 not init", banner.errors.get(0));

        plugin.hideBannerAd("banner-1");
        shadowOf(Looper.getMainLooper()).idle();
        // Hiding by the same banner id detaches the view from the content layout once the main
        // looper runs.
        assertEquals(null, view.getParent());
    }

    @Test
    public void nativeBeforeInitIsPlacedHiddenAndReportsTheRequestError() {
        RecordingNative game = new RecordingNative("native-1", 5, 6);

        plugin.loadNative(game);
        shadowOf(Looper.getMainLooper()).idle();

        NoxBannerView view = bannerViewIn(plugin);
        assertNotNull(view);
        // A native view is added hidden before any ad arrives, with the listener's x as its left
        // margin.
        assertEquals(View.INVISIBLE, view.getVisibility());
        assertEquals(5, ((FrameLayout.LayoutParams) view.getLayoutParams()).leftMargin);
        // This is one onRequestFinish with code -1, message "not init" and no AiadNative, so the
        // placement part prints as null.
        assertEquals("[-1 not init null]", game.events.toString());

        plugin.hideNative("native-1");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, bannerViewIn(plugin));
    }

    /**
     * Returns the first NoxBannerView directly under the Activity's content frame, or null when
     * there is none.
     */
    private static NoxBannerView bannerViewIn(TelnonoSDKUnityPlugin plugin) {
        ViewGroup content = plugin.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof NoxBannerView) {
                return (NoxBannerView) content.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Native listener standing in for the Unity side: it reports a fixed id and position and
     * appends every callback, as text, to events in the order the callbacks came.
     */
    static class RecordingNative implements NoxAdNativeListener {
        final String id;
        final int x;
        final int y;
        final List<String> events = new ArrayList<>();
        /**
         * Holds the last AiadNative passed to onRequestFinish; it stays null when the request
         * fails, as in the not-init test.
         */
        AiadNative ad;

        RecordingNative(String id, int x, int y) {
            this.id = id;
            this.x = x;
            this.y = y;
        }

        @Override
        public String getNativeID() {
            return id;
        }

        @Override
        public int getPoX() {
            return x;
        }

        @Override
        public int getPoY() {
            return y;
        }

        @Override
        public void onRequestFinish(NoxEvent event, AiadNative aiadNative) {
            ad = aiadNative;
            events.add(event.getCode() + " " + event.getMessage() + " " + (aiadNative == null ? null : aiadNative.getPlacementId()));
        }

        @Override
        public void onTemplateImpression() {
            events.add("impression");
        }

        @Override
        public void onTemplateClick() {
            events.add("click");
        }

        @Override
        public void onTemplateError(int errorCode, String errorMsg) {
            events.add("error " + errorCode + " " + errorMsg);
        }
    }

    /**
     * Banner listener standing in for the Unity side: it gives a fixed id and position and a
     * bottom fixed position with zero offsets, counts impressions and clicks, and keeps each error
     * as "code message".
     */
    static class RecordingBanner implements NoxAdBannerListener {
        final String id;
        final int x;
        final int y;
        final List<String> errors = new ArrayList<>();
        int impressions;
        int clicks;

        RecordingBanner(String id, int x, int y) {
            this.id = id;
            this.x = x;
            this.y = y;
        }

        @Override
        public String getBannerID() {
            return id;
        }

        @Override
        public int getPoX() {
            return x;
        }

        @Override
        public int getPoY() {
            return y;
        }

        @Override
        public int getFixedPos() {
            return BannerHandler.POS_BOTTOM;
        }

        @Override
        public int getOffsetX() {
            return 0;
        }

        @Override
        public int getOffsetY() {
            return 0;
        }

        @Override
        public void onAdImpression() {
            impressions++;
        }

        @Override
        public void onAdClick() {
            clicks++;
        }

        @Override
        public void onAdError(int errorCode, String errorMsg) {
            errors.add(errorCode + " " + errorMsg);
        }
    }
}
