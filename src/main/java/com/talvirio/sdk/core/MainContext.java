package com.talvirio.sdk.core;

import android.content.Context;
import android.text.TextUtils;

import com.talvirio.sdk.adlog.context.AdLogContext;
import com.talvirio.sdk.ads.configration.AdapterManager;
import com.talvirio.sdk.ads.mediation.AbstractAdapter;
import com.talvirio.sdk.ads.web.WebContext;
import com.talvirio.sdk.ads.web.view.WebViewManager;
import com.talvirio.sdk.context.base.BaseContext;
import com.talvirio.sdk.common.util.Logger;
import com.talvirio.sdk.core.banner.BannerContext;
import com.talvirio.sdk.core.bid.BidContext;
import com.talvirio.sdk.core.bidding.config.BiddingConfigContext;
import com.talvirio.sdk.core.init.InitContext;
import com.talvirio.sdk.core.interstitial.InterstitialAdManager;
import com.talvirio.sdk.core.nativead.NativeAdManager;
import com.talvirio.sdk.core.rewarded.RewardedContext;
import com.talvirio.sdk.ad.view.AdViewBase;
import com.talvirio.sdk.entity.KSAppEntity;
import com.talvirio.sdk.entity.SDKDeviceEntity;
import com.talvirio.sdk.export.listener.OnBannerShowListener;
import com.talvirio.sdk.export.listener.OnNativeShowListener;
import com.talvirio.sdk.proxy.SaProxyContext;
import com.talvirio.sdk.analytics.SaProxyRegistry;
import com.talvirio.sdk.context.registry.ContextRegistry;
import com.talvirio.sdk.report.ActionLogContext;
import com.talvirio.sdk.report.ActionLogReporter;
import com.talvirio.sdk.report.EventLogContext;
import com.talvirio.sdk.report.EventLogReporter;
import com.talvirio.sdk.actionlog.ActionLogManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Main SDK context that creates and registers the sub-contexts
 */
public class MainContext extends BaseContext {
    //Initialization status 1003:uninitialized 0:initialization success
    private static int initState = 1003;
    private int state = -1;
    private String pendingKey = null;
    //Initialization subcontext
    private InitContext initContext;
    //Reward subcontext
    private RewardedContext rewardedContext;
    //Log report subcontext
    private ActionLogContext actionLogContext;
    //Generic Event Log Report Subcontext
    private EventLogContext eventLogContext;
    //Native advertisements subcontext
    private NativeAdManager nativeContext;
    //Video ad subcontext
    private AdViewBase videoContext;
    //SaProxy subcontext
    private SaProxyContext saProxyContext;
    //MediationLog subcontext
    private com.talvirio.sdk.actionlog.ActionLogContext mediationLogContext;
    //Interstitial Advertising Context
    private InterstitialAdManager interstitialContext;
    //Banner ads subcontext
    private BannerContext bannerContext;
    //AdLog subcontext
    private AdLogContext adLogContext;

    private BidContext bidContext;

    private BiddingConfigContext biddingConfigContext;

    private Map<String, Integer> placementCounts = new HashMap<>();
    private Map<String, OnBannerShowListener> bannerListeners = new HashMap<>();
    private Map<String, OnNativeShowListener> nativeListeners = new HashMap<>();

    private WebContext webContext;

    private String geo;
    private final SDKDeviceEntity deviceInfo = new SDKDeviceEntity();

    /**
     * Order matters: sub-contexts are built and registered first, then the reporter callbacks are
     * attached. The static state is marked initialized only after that, and adapters start last,
     * once this context is in the registry.
     */
    public MainContext(Context mContext, KSAppEntity appEntity) {
        super(null, mContext, appEntity);
        initContexts();
        registerCallbacks();
        initState = 0;
        initAdapters();
    }

    /**
     * Other code looks up each sub-context by its key string, so renaming a key breaks those
     * lookups. A later register call with a key already used replaces the earlier entry.
     */
    private void initContexts() {

        ContextRegistry.register("aiad_init_context", initContext = new InitContext(this, getContext()));
        ContextRegistry.register("aiad_rewarded_context", rewardedContext = new RewardedContext(this, getContext()));
        ContextRegistry.register("aiad_action_log_context", actionLogContext = new ActionLogContext(this, getContext()));
        ContextRegistry.register("aiad_event_log_context", eventLogContext = new EventLogContext(this, getContext()));
        ContextRegistry.register("aiad_native_context", nativeContext = new NativeAdManager(this, getContext()));
        ContextRegistry.register("aiad_video_context", videoContext = new AdViewBase(this, getContext()));
        ContextRegistry.register("aiad_sa_proxy_context", saProxyContext = new SaProxyContext(this, getContext()));
        ContextRegistry.register("aiad_mediation_action_log_context", mediationLogContext = new com.talvirio.sdk.actionlog.ActionLogContext(this, getContext()));

        ContextRegistry.register("aiad_interstitial_context", interstitialContext = new InterstitialAdManager(this, getContext()));
        ContextRegistry.register("aiad_banner_context", bannerContext = new BannerContext(this, getContext()));
        ContextRegistry.register("aiad_ad_log_context", adLogContext = new AdLogContext(this, getContext()));
        ContextRegistry.register("aiad_bid_context",bidContext = new BidContext(this,getContext()));
        ContextRegistry.register("aiad_bidding_config_context", biddingConfigContext = new BiddingConfigContext(this, getContext()));
        ContextRegistry.register("aiad_postback_context", webContext=new WebContext(this, getContext()));
        // The main context is registered after every sub-context has been created, so lookups
        // through it find them all set.
        ContextRegistry.register("aiad_main_context", this);

    }

    /**
     * Each singleton keeps a reference to this instance as its callback, so reporting goes through
     * the most recently constructed MainContext.
     */
    private void registerCallbacks() {
        //Register the action log reporting callback
        ActionLogReporter.getInstance().setBaseContext(this);
        //Register the event log reporting callback
        EventLogReporter.getInstance().attachBaseContext(this);
        //Register the SaProxy callback
        SaProxyRegistry.getInstance().registerCallback(this);
        //Register the mediation log reporting callback
        ActionLogManager.getInstance().setContext(this);
        //Initialize the web view manager
        WebViewManager.getInstance().init(getContext());
    }

    private void initAdapters() {

        // Only one adapter, looked up by a fixed name, is started here. If that adapter is not
        // registered the step is skipped.
        AbstractAdapter abstractAdapter= AdapterManager.getInstance().getAdapter("Facebook");
        if(abstractAdapter !=null){
            abstractAdapter.initAdapter(null,this,null,null);
        }

    }

    /**
     * Returns the callback based on placementId
     *
     * @param placementId positionId
     * @return the corresponding banner callback object
     */
    public OnBannerShowListener getBannerListener(String placementId) {
        // A null or empty id returns null without touching the map.
        if (TextUtils.isEmpty(placementId)) {
            return null;
        }
        // A listener registered as null also returns null here, the same as an id that was never
        // registered.
        if (bannerListeners.containsKey(placementId)) {
            return bannerListeners.get(placementId);
        }
        return null;
    }


    public AdLogContext getAdLogContext() {
        return adLogContext;
    }

    /**
     * Returns template native callback based on placementId
     *
     * @param placementId positionId
     * @return template native callback object
     */
    public OnNativeShowListener getNativeListener(String placementId) {
        // Logging only. The lookup follows the same null and empty rules as the banner listener.
        Logger.log("MainContext", "getTemplateNativeListener ---pid:" + placementId);
        if (TextUtils.isEmpty(placementId)) {
            return null;
        }
        Logger.log("MainContext", "getTemplateNativeListener ---contains:" + nativeListeners.containsKey(placementId));
        if (nativeListeners.containsKey(placementId)) {
            return nativeListeners.get(placementId);
        }
        return null;
    }

    /**
     * Whether initialization succeeded
     */
    public boolean isInitialized() {
        // initState is static, so this reflects any MainContext constructed in the process. It
        // starts at 1003 and becomes 0 in the constructor.
        return initState == 0;
    }

    /**
     * Registering the Banner Ad Listener
     *
     * @param placementId
     * @param listener
     */
    public void registerBannerListener(String placementId, OnBannerShowListener listener) {
        // Registering again for the same id replaces the earlier listener.
        bannerListeners.put(placementId, listener);
    }

    /**
     * Template Rendering Listener
     *
     * @param placementId
     * @param listener
     */
    public void registerNativeListener(String placementId, OnNativeShowListener listener) {
        nativeListeners.put(placementId, listener);
        Logger.log("MainContext", "registerTemplateNativeListener --- pid:" + placementId + "---listener : " + listener);
    }

    /**
     * Removing an id that was never registered does nothing.
     */
    public void removeBannerListener(String placementId) {
        bannerListeners.remove(placementId);
    }

    public void removeNativeListener(String placementId) {
        nativeListeners.remove(placementId);
    }

    public void setGeo(String geo) {
        this.geo = geo;
    }

    /**
     * Device data gathered at init; its ifa is the advertising id once the lookup has finished.
     */
    public SDKDeviceEntity getDeviceInfo() {
        return deviceInfo;
    }

    /**
     * The host is in an Activity: work in it.
     */
    public void resume(Context context) {
        if (context != null) {
            currentContext = context;
        }
    }

    /**
     * The host handed its Application: drop the Activity and work in the application context.
     */
    public void pause(Context context) {
        if (context != null) {
            currentContext = context.getApplicationContext();
        }
    }

    /**
     * Drops the banner and native listeners. The sub-contexts and the context to work in stay, so
     * an init after destroy (which returns at once) still finds a working SDK.
     */
    public void destroy() {
        bannerListeners.clear();
        nativeListeners.clear();
        placementCounts.clear();
    }
}
