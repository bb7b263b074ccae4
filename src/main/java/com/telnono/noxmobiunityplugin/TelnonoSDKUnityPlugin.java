/*
 * Runs as the Unity game's activity and is the Java side the game calls to configure, load and
 * show ads through AdSdkFacade. onCreate publishes the running activity in a static field for
 * getInstance, which returns null before that. Option setters write fields and then push a freshly
 * built AdConfig. Ad calls are posted to the UI thread and delegated to one handler per ad kind,
 * and a throwable thrown inside becomes an error callback on the caller's listener.
 */
package com.telnono.noxmobiunityplugin;

import android.app.Activity;
import android.os.Bundle;

import com.talvirio.sdk.AdSdkFacade;
import com.talvirio.sdk.ads.configration.AdConfig;
import com.talvirio.sdk.ads.suite.TestSuite;
import com.talvirio.sdk.export.entity.AiadNative;
import com.talvirio.sdk.export.entity.NoxEvent;
import com.facebook.ads.AdSettings;
import com.unity3d.player.UnityPlayerActivity;

import java.lang.reflect.Field;

public class TelnonoSDKUnityPlugin extends UnityPlayerActivity {
    /**
     * Static, unlike isTest, so every instance builds its AdConfig from the same value.
     */
    public static boolean debug = false;
    /**
     * Per instance: setTestMode changes it, and updateOptions sends it only from the instance it
     * was set on.
     */
    public boolean isTest = false;
    public static boolean isMuted = false;

    /**
     * Set in onCreate, so it stays null until an activity is created and then refers to the most
     * recently created one.
     */
    private static TelnonoSDKUnityPlugin instance;

    private static final String TAG = "TelnonoSDKUnityPlugin";

    /************************IAP_KEY Config*****************************************/
    private static final String IAP_KEY_CONSUME = "IAP_KEY_CONSUME";
    private static final String IAP_KEY_NONCONSUME = "IAP_KEY_NONCONSUME";
    private static final String IAP_KEY_SUBSCRIPTION = "IAP_KEY_SUBSCRIPTION";
    /*******************************************************************************/

    /************************Ad Options**********************************************/
    private static String adjustImpressionEvent = null;
    /**
     * Both event strings stay null until setAdjustAdEvent supplies them, and updateOptions passes
     * them to the config builder as they stand.
     */
    private static String adjustClickEvent = null;
    /*********************************************************************************/

    /************************Ad Handler***********************************************/
    private VideoHandler videoHandler = new VideoHandler();
    /**
     * Each handler lives as long as this activity; the ad methods below delegate to them, and
     * three of them are exposed by getters.
     */
    private RewardVideoHandler rewardVideoHandler = new RewardVideoHandler();
    private BannerHandler bannerHandler = new BannerHandler();
    private NativeAdHandler nativeAdHandler = new NativeAdHandler();
    private InterstitialHandler interstitialHandler = new InterstitialHandler();
    /*********************************************************************************/

    public static Activity getCurrentActivity() {
        // Reads UnityPlayer's static currentActivity field by reflection; field.get ignores its
        // argument for a static field. Any failure, such as the class being absent, prints the
        // stack trace and returns null.
        Class<?> classtype;
        Activity activity = null;
        try {
            classtype = Class.forName("com.unity3d.player.UnityPlayer");
            Field field = classtype.getField("currentActivity");
            activity = (Activity) field.get(classtype);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return activity;
    }

    /**
     * loadNative passes this event to onRequestFinish with a null ad, so a caught throwable
     * reaches the game as a failed request, for example code -1 with "plugin exception".
     */
    private NoxEvent getFailedEvent(int code, String message) {
        NoxEvent event = new NoxEvent();
        event.setCode(code);
        event.setMessage(message);
        return event;
    }

    public TelnonoSDKUnityPlugin() {
        // Runs at construction, before onCreate. In a dev-debug build it sets the Facebook ads
        // library's debug flag, and an exception there is printed so construction still completes.
        try {
            if (PluginUtils.isDevDebug()) {
                /* Set Facebook Debug Mode */
                AdSettings.setDebugBuild(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        PluginUtils.e(TAG, "TelnonoSDKUnityPlugin has been initialized ");
    }

    public static TelnonoSDKUnityPlugin getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigned only after super.onCreate returns, so getInstance called during that super call
        // still sees the earlier value.
        instance = this;
    }

    /**
     * Each setter stores its value and then calls updateOptions, so every change sends a whole
     * config. For example, setMuted(true) after setDebug(true) sends debug true and muted true
     * together.
     */
    public void setTestMode(boolean isTest) {
        this.isTest = isTest;
        PluginUtils.e(TAG, "setTestMode() :" + isTest);
        updateOptions();
    }

    public void setDebug(boolean debug) {
        TelnonoSDKUnityPlugin.debug = debug;
        PluginUtils.e(TAG, "SetDebug() :" + debug);
        updateOptions();
    }

    public void setMuted(boolean muted) {
        TelnonoSDKUnityPlugin.isMuted = muted;
        updateOptions();
    }

    public void setAdjustAdEvent(String imp, String click) {
        adjustImpressionEvent = imp;
        adjustClickEvent = click;
        PluginUtils.e(TAG, "setAdjustAdEvent imp:" + imp + ",click:" + click);
        updateOptions();
    }


    public void showDebugView(){
        PluginUtils.e(TAG, "start testsuite");
        // Runs on the calling thread, with this activity rather than Unity's current one.
        TestSuite.open(this);
    }

    private void updateOptions() {

        // Built from scratch from the current fields, so earlier options are resent; the
        // impression string goes to setAppKey and the click string to setAppId.
        AdConfig config = new AdConfig.AdConfigBuilder()
                .setDebug(debug).setTestMode(isTest).setMuted(isMuted)
                .setAppKey(adjustImpressionEvent).setAppId(adjustClickEvent)
                .build();
        AdSdkFacade.getInstance().setAdConfig(config);
    }

    public void init(final String appid, final String key) {
        // Posts twice, first to this activity's UI thread and then to the UI thread of the
        // activity Unity reports as current. Only the inner runnable calls init, passing that
        // current activity instead of this instance.
        runOnUiThread(new Runnable() {
            public void run() {
                getCurrentActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AdSdkFacade.getInstance().init(getCurrentActivity(), appid, key);
                    }
                });
            }
        });
    }

    public void registerAdRevenueListener(final NoxOnAdRevenueListener listener) {
        AdSdkFacade.getInstance().setAdRevenueListener(listener);
    }

    public void setVideoContext(NoxVideoAdListener tmpListener) {
        // These three setters only store the listener on the handler, on the calling thread;
        // nothing loads here.
        videoHandler.setListener(tmpListener);
    }

    public void setRewardVideoContext(NoxRewardVideoAdListener tmpListener) {
        rewardVideoHandler.setListener(tmpListener);
    }

    public void setInterstitialContext(NoxInterstitialListener tmpListener) {
        interstitialHandler.setListener(tmpListener);
    }

    public void loadBannerAd(final NoxAdBannerListener tmpListener) {
        // On the UI thread the banner is registered, created and shown at the absolute coordinates
        // read from the listener. A null listener makes getBannerID throw, and the catch then
        // returns without reporting anything.
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    bannerHandler.registerNewBanner(tmpListener);
                    bannerHandler.createBanner(tmpListener);
                    bannerHandler.showBannerABS(tmpListener.getBannerID(), tmpListener.getPoX(), tmpListener.getPoY());

                } catch (Exception e) {
                    if (tmpListener == null) return;
                    tmpListener.onAdError(-1, "plugin exception");
                } catch (Error e) {
                    if (tmpListener == null) return;
                    tmpListener.onAdError(-1, "plugin error");
                }
            }
        });
    }

    public boolean isBannerAdAvailable(final String tmpID) {
        // Answers on the calling thread, not the UI thread, from whatever the handler holds for
        // the id at that moment.
        if (bannerHandler != null) {
            return bannerHandler.isBannerAvailable(tmpID);
        }
        return false;
    }

    public void loadCachedBannerAd(final NoxAdBannerListener tmpListener) {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    // Only asks the handler to load; unlike loadBannerAd, it does not register or
                    // create a banner first.
                    bannerHandler.loadBannerAd(tmpListener);
                } catch (Exception e) {
                    if (tmpListener == null) return;
                    tmpListener.onAdError(-1, "plugin exception");
                } catch (Error e) {
                    if (tmpListener == null) return;
                    tmpListener.onAdError(-1, "plugin error");
                }
            }
        });
    }

    public void loadFixedBannerAd(final NoxAdBannerListener tmpListener) {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    // Uses the same register-then-create steps as showBannerAd, but
                    // showBannerFixed places the banner at a fixed position plus x and y offsets.
                    bannerHandler.registerNewBanner(tmpListener);
                    bannerHandler.createFixedBanner(tmpListener);
                    bannerHandler.showBannerFixed(tmpListener.getBannerID(), tmpListener.getFixedPos(), tmpListener.getOffsetX(), tmpListener.getOffsetY());
                } catch (Exception e) {
                    if (tmpListener == null) return;
                    tmpListener.onAdError(-1, "plugin exception");
                } catch (Error e) {
                    if (tmpListener == null) return;
                    tmpListener.onAdError(-1, "plugin error");
                }
            }
        });
    }

    public void showBannerAd(final NoxAdBannerListener tmpListener) {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    bannerHandler.registerNewBanner(tmpListener);
                    bannerHandler.createFixedBanner(tmpListener);
                    // Takes the same position and offsets as loadFixedBannerAd but shows through
                    // showBannerCached.
                    bannerHandler.showBannerCached(tmpListener.getBannerID(), tmpListener.getFixedPos(), tmpListener.getOffsetX(), tmpListener.getOffsetY());
                } catch (Exception e) {
                    if (tmpListener == null)
                        return;
                    tmpListener.onAdError(-1, "plugin exception");
                } catch (Error e) {
                    if (tmpListener == null)
                        return;
                    tmpListener.onAdError(-1, "plugin error");
                }
            }
        });
    }

    /**
     * Drops the game's wait for the placement id. This is the counterpart to waitAdCacheForSuccess.
     */
    public void removeWaitAdCacheListener(final String pid) {
        runOnUiThread(new Runnable() {
            public void run() {
                PluginUtils.removeWaits(pid, true);
            }
        });
    }

    /**
     * Adds the listener to the placement's wait on the UI thread, beside the plugin's own loads.
     * removeWaitAdCacheListener is the matching call for the same pid.
     */
    public void waitAdCacheForSuccess(final String pid, final NoxOnWaitListener listener) {
        runOnUiThread(new Runnable() {
            public void run() {
                PluginUtils.addWait(pid, listener);
            }
        });
    }

    public void hideBannerAd(final String apID) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (bannerHandler != null) {
                    bannerHandler.hideBanner(apID);
                }
            }
        });
    }

    /**
     * These return the handlers this activity owns, so callers act on the same objects that the
     * set...Context methods configure.
     */
    public VideoHandler getVideoHandler() {
        return videoHandler;
    }

    public RewardVideoHandler getRewardVideoHandler() {
        return rewardVideoHandler;
    }

    public InterstitialHandler getInterstitialHandler() {
        return interstitialHandler;
    }

    public void loadNative(final NoxAdNativeListener tmpListener) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Registers, then creates the view, then requests the ad. A failure at any
                    // step goes back through onRequestFinish with a -1 event and no ad.
                    nativeAdHandler.registNewNative(tmpListener);
                    nativeAdHandler.createNativeView(tmpListener);
                    nativeAdHandler.loadNative(tmpListener);
                } catch (Exception e) {
                    if (tmpListener == null)
                        return;
                    tmpListener.onRequestFinish(getFailedEvent(-1, "plugin exception"), null);
                } catch (Error e) {
                    if (tmpListener == null)
                        return;
                    tmpListener.onRequestFinish(getFailedEvent(-1, "plugin error"), null);
                }
            }
        });
    }

    public void showNative(final NoxAdNativeListener tmpListener, final AiadNative aiadNative) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Display failures go to onTemplateError, the same callback that
                    // OnNativeTemplateListenerProxy forwards for SDK errors.
                    nativeAdHandler.showNative(tmpListener, aiadNative);
                } catch (Exception e) {
                    if (tmpListener == null)
                        return;
                    tmpListener.onTemplateError(-1, "plugin exception");
                } catch (Error e) {
                    if (tmpListener == null)
                        return;
                    tmpListener.onTemplateError(-1, "plugin error");
                }
            }
        });
    }

    public void hideNative(final String id) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                nativeAdHandler.hideNative(id);
            }
        });
    }
}
