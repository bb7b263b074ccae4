/*
 * Wraps one ad network behind fixed entry points to load, show, check and destroy banner, native,
 * rewarded video, interstitial, rewarded interstitial, audio and app-open ads. A subclass takes on
 * a format by also implementing the matching capability interface, which the entry points test
 * with instanceof before casting the adapter to it. The load paths validate their inputs, hash a
 * fresh ad id from placement id and time, call the subclass, and wrap its callback so that success
 * mostly yields an SDK-side ad object built from placement, ad unit and the network's result. Show
 * paths route revenue either through a paid-event listener for certain mediation sources or at
 * impression, and the interstitial, rewarded and app-open shows raise and lower the shared
 * FullScreenAdState flag. Initialization runs first through initAdapter or initAdapterForResult,
 * which share the isInit flag, and load times recorded per ad id feed the expiry check used by
 * some availability methods.
 */
package com.talvirio.sdk.ads.mediation;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Keep;

import com.talvirio.sdk.AdSdkFacade;
import com.talvirio.sdk.ads.banner.ui.NoxBannerView;
import com.talvirio.sdk.ads.mediation.capability.InterstitialAdCapable;
import com.talvirio.sdk.ads.mediation.capability.AppOpenAdCapable;
import com.talvirio.sdk.ads.mediation.capability.RewardedVideoAdCapable;
import com.talvirio.sdk.ads.mediation.capability.AudioAdCapable;
import com.talvirio.sdk.ads.mediation.capability.BannerAdCapable;
import com.talvirio.sdk.ads.mediation.capability.NativeAdCapable;
import com.talvirio.sdk.ads.mediation.capability.RewardedInterstitialAdCapable;
import com.talvirio.sdk.ads.nativead.custom.ui.NoxMediaView;
import com.talvirio.sdk.ads.nativead.ui.NoxNativeView;
import com.talvirio.sdk.ads.openads.FullScreenAdState;
import com.talvirio.sdk.ads.openads.callback.OpenAdEventCallback;
import com.talvirio.sdk.ads.openads.callback.OpenAdLoadCallback;
import com.talvirio.sdk.base.context.NoxContext;
import com.talvirio.sdk.cache2.RemoteConfigManager;
import com.talvirio.sdk.core.MainContext;
import com.talvirio.sdk.core.RevenueTracker;
import com.talvirio.sdk.core.ad.AdBase;
import com.talvirio.sdk.core.ad.AppOpenAd2;
import com.talvirio.sdk.core.ad.AudioAd;
import com.talvirio.sdk.core.ad.BannerAd;
import com.talvirio.sdk.core.ad.InterstitialAd2;
import com.talvirio.sdk.core.entity.NativeAd2;
import com.talvirio.sdk.core.ad.RewardedAdEntity;
import com.talvirio.sdk.core.ad.RewardedVideoAd;
import com.talvirio.sdk.core.listener.AdPaidListener;
import com.talvirio.sdk.core.listener.AudioAdListener;
import com.talvirio.sdk.core.listener.AudioAdListener2;
import com.talvirio.sdk.core.listener.BannerAdListener;
import com.talvirio.sdk.core.listener.InterstitialLoadListener;
import com.talvirio.sdk.core.listener.InterstitialShowListener;
import com.talvirio.sdk.core.listener.MediaShowListener;
import com.talvirio.sdk.core.listener.NativeStateListener;
import com.talvirio.sdk.core.listener.RewardedInterstitialListener;
import com.talvirio.sdk.core.listener.RewardedVideoLoadListener;
import com.talvirio.sdk.entity.AdRevenueEntity;
import com.talvirio.sdk.entity.AdUnitEntity;
import com.talvirio.sdk.entity.PlacementEntity;
import com.talvirio.sdk.entity.SDKRequestEntity;
import com.talvirio.sdk.export.entity.AdSize;
import com.talvirio.sdk.export.listener.OnBannerShowListener;
import com.talvirio.sdk.export.listener.OnNativeShowListener;
import com.talvirio.sdk.export.listener.OnRewardedInterstititalShowListener;
import com.talvirio.sdk.export.listener.OnVideoPlacementAvailableListener;
import com.talvirio.sdk.log.SdkLog;
import com.talvirio.sdk.context.registry.ContextRegistry;
import com.talvirio.sdk.util.DurationParser;
import com.talvirio.sdk.util.HashUtils;
import com.talvirio.sdk.util.RequestExecutor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Keep
public abstract class AbstractAdapter {

    private static final String TAG = "[AbstractAdapter] ";
    /**
     * Native state listeners keyed by placement id; registerNativeStateListener fills it, and a
     * second registration for the same placement replaces the first.
     */
    protected Map<String, NativeStateListener> templateListeners = new HashMap<>();
    protected Map<String, VideoAdCallback> videoShowListeners = new HashMap<>();
    protected Map<String, InterstitialShowListener> interstitialShowListeners = new HashMap<>();
    /**
     * Assigned only by initAdapter on its first call and null until then; getBaseRequestString and
     * getNoxContext read it.
     */
    private NoxContext noxContext;
    /**
     * Replaced on every initAdapter call, even when the adapter is already initialized and init
     * itself is skipped.
     */
    protected OnVideoPlacementAvailableListener availableListener;
    private String adapterName;
    private boolean isDebug = false;
    /**
     * isInit is shared by both init paths: initAdapter sets it before calling init, so a throwing
     * init still counts as done, while initAdapterForResult sets it only on success. isIniting is
     * used only by initAdapterForResult, to turn away a second caller while one init is pending.
     */
    private boolean isInit = false;
    private boolean isIniting = false;
    /**
     * The three moment maps hold System.currentTimeMillis() taken at load success, keyed by the
     * generated ad id; isAdExpired reads the one matching its format code.
     */
    protected Map<String, Long> interstitialLoadedMomentMap = new HashMap<>();
    protected Map<String, Long> rewardedLoadedMomentMap = new HashMap<>();
    protected Map<String, Long> rewardedInterstitialMomentMap = new HashMap<>();

    //banner track
    private Map<String, BannerAd> tempBannerMap = new HashMap<>();
    /**
     * Keyed by placement id, so showing a second banner on the same placement replaces the first
     * entry; tempBannerMap is keyed by the generated ad id instead and holds wrappers from load
     * until destroy.
     */
    private Map<String, BannerAd> showingBannerMap = new HashMap<>();

    /**
     * adapterName feeds getSourceName, which builds the network source name stamped on every ad
     * wrapper, and the name check in native loading.
     */
    public AbstractAdapter(String adapterName) {
        this.adapterName = adapterName;

    }

    private void recordShowingBanner(String placementId, BannerAd ad) {
        showingBannerMap.put(placementId, ad);
    }

    private void clearShowingBanner(String placementId) {
        showingBannerMap.remove(placementId);
    }

    /**
     * Null for a placement with no banner on show, which includes a placement that
     * destroyAdapterBannerAd has cleared.
     */
    private BannerAd getShowingBanner(String placementId) {
        if (showingBannerMap.containsKey(placementId)) {
            return showingBannerMap.get(placementId);
        }
        return null;
    }

    private void setTempBannerAd(String aid, BannerAd ad) {
        tempBannerMap.put(aid, ad);
    }

    private void removeTempBannerAd(String aid) {
        tempBannerMap.remove(aid);
    }

    /**
     * Lets subclasses fetch the wrapper that loadAdapterBannerAd stored under the ad id it passed
     * to loadBannerAd; null for an unknown id or once destroyAdapterBannerAd has removed it.
     */
    protected BannerAd getTempBannerAd(String aid) {
        if (tempBannerMap.containsKey(aid)) {
            return tempBannerMap.get(aid);
        }
        return null;
    }

    /**
     * Format support is decided only by which capability interfaces the concrete subclass
     * implements; the public entry points check these before using the matching getter below.
     */
    private boolean isAudioAdSupport() {
        return this instanceof AudioAdCapable;
    }

    private boolean isBannerSupport() {
        return this instanceof BannerAdCapable;
    }

    private boolean isNativeSupport() {
        return this instanceof NativeAdCapable;
    }

    private boolean isRewardedVideoSupport() {
        return this instanceof RewardedVideoAdCapable;
    }

    private boolean isInterstitialSupport() {
        return this instanceof InterstitialAdCapable;
    }

    private boolean isRewardedInterstitialSupport() {
        return this instanceof RewardedInterstitialAdCapable;
    }

    private boolean isAppOpenAdSupport() {
        return this instanceof AppOpenAdCapable;
    }

    /**
     * Casting the adapter to an interface it does not implement throws ClassCastException, which
     * is caught so the getter returns null; callers test the matching support method first, so the
     * cast succeeds whenever they reach it.
     */
    private BannerAdCapable getBannerAgent() {
        try {
            return (BannerAdCapable) this;
        } catch (Exception e) {
            Log.w(TAG, "class cast error:" + e.toString());
            return null;
        }
    }

    private AudioAdCapable getAudioAdAgent() {
        try {
            return (AudioAdCapable) this;
        } catch (Exception e) {
            Log.w(TAG, "class cast error:" + e.toString());
            return null;
        }
    }

    private RewardedVideoAdCapable getRewardAgent() {
        try {
            return (RewardedVideoAdCapable) this;
        } catch (Exception e) {
            Log.w(TAG, "class cast error:" + e.toString());
            return null;
        }
    }

    private NativeAdCapable getNativeAgent() {
        try {
            return (NativeAdCapable) this;
        } catch (Exception e) {
            Log.w(TAG, "class cast error:" + e.toString());
            return null;
        }
    }

    private InterstitialAdCapable getInterstitialAgent() {
        try {
            return (InterstitialAdCapable) this;
        } catch (Exception e) {
            Log.w(TAG, "class cast error:" + e.toString());
            return null;
        }
    }

    /**
     * Same cast-or-null pattern, but a failure logs at error level and prints the stack trace
     * instead of a warning.
     */
    private RewardedInterstitialAdCapable getRewardedInterstitialAgent() {
        try {
            return (RewardedInterstitialAdCapable) this;
        } catch (Exception e) {
            Log.e(TAG, "class case error");
            e.printStackTrace();
            return null;
        }
    }

    private AppOpenAdCapable getAppOpenAdAgent() {
        try {
            return (AppOpenAdCapable) this;
        } catch (Exception e) {
            Log.w(TAG, "class cast error:" + e.toString());
            return null;
        }
    }

    /**
     * Subclass hook for network setup, given the current Android context; initAdapter runs it at
     * most once unless setInit(false) clears the flag again.
     */
    protected abstract void init(Context context, AdUnitEntity adUnitEntity, OnVideoPlacementAvailableListener listener);

    /**
     * Fire-and-forget initialization: isInit is set before init runs, so an exception from init is
     * only logged and the adapter still counts as initialized, and later calls just refresh
     * availableListener and return. The entity check guards only the log line; entity reaches init
     * as is.
     */
    public final void initAdapter(final String placementId, NoxContext context, final AdUnitEntity entity, OnVideoPlacementAvailableListener listener) {
        this.availableListener = listener;
        if (isInit) {
            return;
        }
        isInit = true;

        if (entity != null) {
            SdkLog.logSdk(TAG + ",pid:" + placementId + ",source:" + entity.getAdSource() + ",adapter init start");
        }
        // Reading the current context sits inside the try, so a null NoxContext is caught and
        // logged like any other init exception.
        try {
            noxContext = context;
            init(context.getCurrentContext(), entity, listener);
        } catch (Exception exception) {
            Log.w(TAG, "init exception");
        }
    }

    /**
     * Initialization with a result: already initialized answers onInitSuccess at once; an init
     * still pending answers this second caller onInitFailed at once rather than queueing it;
     * otherwise initForResult runs and its callback moves the flags before forwarding. A failure
     * leaves isInit false, so a later call starts over.
     */
    public final void initAdapterForResult(final String placementId, NoxContext context, final AdUnitEntity entity, final AdapterInitCallback callback) {
        if (isInit) {
            if (callback != null) {
                callback.onInitSuccess();
            }
            return;
        }

        if (isIniting) {
            if (callback != null) {
                callback.onInitFailed();
            }
            return;
        }

        isIniting = true;
        SdkLog.logSdk(TAG + ",pid:" + placementId + ",source:" + entity.getAdSource() + ",adapter init");
        try {
            // This wrapping callback is the only thing that clears isIniting, so a subclass must
            // call one of its methods; if it calls neither, every later caller is answered
            // onInitFailed.
            initForResult(context.getCurrentContext(), entity, new AdapterInitCallback() {
                @Override
                public void onInitFailed() {
                    SdkLog.logSdk(TAG + ",pid:" + placementId + ",source:" + entity.getAdSource() + ",adapter init failed");
                    isInit = false;
                    isIniting = false;
                    if (callback != null) {
                        callback.onInitFailed();
                    }
                }

                @Override
                public void onInitSuccess() {
                    SdkLog.logSdk(TAG + ",pid:" + placementId + ",source:" + entity.getAdSource() + ",adapter init success");
                    isInit = true;
                    isIniting = false;
                    if (callback != null) {
                        callback.onInitSuccess();
                    }
                }
            });
        } catch (Exception exception) {
            Log.w(TAG, "init exception");
            // A throw before either callback ran ends this init as a failure, so a later call can
            // try again.
            if (isIniting) {
                // Skipped when a callback already ran and cleared isIniting, so the caller never
                // receives a second result for the same call.
                isIniting = false;
                if (callback != null) {
                    callback.onInitFailed();
                }
            }
        }
    }

    /**
     * The default body does nothing and never calls the callback, so initAdapterForResult stays
     * pending for any adapter that does not override it; overrides must report one outcome.
     */
    protected void initForResult(Context context, AdUnitEntity adUnitEntity, AdapterInitCallback callback) {

    }

    /**
     * Delegates to DurationParser; callers here pass a load time from System.currentTimeMillis()
     * with a limit of 3600 and treat a false result as expired.
     */
    protected boolean isInPeriodTime(long historyTime, long periodLimit) {
        return DurationParser.isInPeriodTime(historyTime, periodLimit);
    }

    /**
     * Builds the base request payload for placementId from the app key and token held by
     * noxContext, so initAdapter has to have run first.
     */
    protected String getBaseRequestString(String placementId) {
        SDKRequestEntity sdkRequestEntity = new SDKRequestEntity();
        sdkRequestEntity.initRequestEntity(noxContext.getCurrentContext(), noxContext.getAppInfo().getAppkey(), placementId, noxContext.getAppInfo().getToken());
        return RequestExecutor.toRequestString(sdkRequestEntity);
    }

    protected NoxContext getNoxContext() {
        return noxContext;
    }

    /**
     * Reads the global mute flag from the SDK config on every call, so changes made after init are
     * seen.
     */
    protected final boolean isMuted() {
        return AdSdkFacade.getInstance().getConfig().isMuted();
    }



    protected final boolean isDebug() {
        return isDebug;
    }

    protected final boolean isInit() {
        return isInit;
    }

    protected void setInit(boolean init) {
        isInit = init;
    }

    /**
     * Logging is on when the SDK enables adapter logs globally or setDebugMode turned debug on for
     * this adapter.
     */
    protected final boolean logable() {
        return SdkLog.isAdapterLogEnabled() || isDebug;
    }

    /**
     * Hashes the placement id joined with the current time in milliseconds, e.g. "p1" at 12345 ms
     * hashes "p112345"; two calls for the same placement within one millisecond give the same id.
     */
    protected final String generateAdId(String placementId) {
        String ret = placementId + System.currentTimeMillis();
        return HashUtils.hash(ret);
    }

    /**
     * Looks the app label up through its resource id; any exception, such as a missing package or
     * a label that is not a string resource so labelRes is 0, is printed and null is returned.
     */
    protected synchronized static String getAppName(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(
                    context.getPackageName(), 0);
            int labelRes = packageInfo.applicationInfo.labelRes;
            return context.getResources().getString(labelRes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Prefers the main context's current context and falls back to its application context; null
     * when no main context is registered or both are null. Load and show paths hand this to the
     * network rather than the context given at init.
     */
    protected Context getContext() {
        Context context = null;
        NoxContext currentNoxContext = (MainContext) ContextRegistry.getMainContext();
        if (currentNoxContext != null) {
            Context currentContext = currentNoxContext.getCurrentContext();
            if (currentContext != null) {
                context = currentContext;
            }

            if (context == null) {
                Context appContext = currentNoxContext.getApplicationContext();
                if (appContext != null) {
                    context = appContext;
                }
            }
        }
        return context;
    }

    /**
     * Prefixes the adapter name in brackets; when logable() is false the message is neither built
     * nor written.
     */
    protected final void errorLog(String message) {
        if (logable()) {
            SdkLog.logAdapter("[" + getAdapterName() + "] " + message);
        }
    }

    /**
     * Like the single-argument form with a "work for" tag in front of the message, as createTempAd
     * uses.
     */
    protected final void errorLog(String workFor, String message) {
        if (logable()) {
            SdkLog.logAdapter("[" + getAdapterName() + "]work for " + workFor + "," + message);
        }
    }

    public String getAdapterName() {
        return adapterName;
    }

    /**
     * Public and overridable; by default derived from the adapter version below.
     */
    public String getMediationSDKVersion() {
        return getDefaultMediationSDKVersion();
    }

    protected final String getDefaultMediationSDKVersion() {
        String adapterVersion = getAdapterVersion();
        return adapterVersion.substring(0, adapterVersion.lastIndexOf("."));
    }

    /**
     * Expected to be a dotted string, since getDefaultMediationSDKVersion cuts it at its last dot.
     */
    public abstract String getAdapterVersion();

    /**
     * The base implementation only stores the flag used by logable(); overrides also receive the
     * context and ad unit.
     */
    public void setDebugMode(Context context, AdUnitEntity adUnitEntity, boolean isDebug) {
        this.isDebug = isDebug;
    }

    /**
     * Empty by default; nothing happens unless a subclass overrides it.
     */
    public void startDebuggerView(Context context, AdUnitEntity adUnitEntity){

    }

    /**
     * Builds the revenue record a network reports for ad. revenue is parsed as a decimal string:
     * null or empty leaves the entity's default, unparseable text is caught and also leaves it,
     * and negatives are clamped, e.g. "-0.4" becomes 0.0 while "0.0012" is kept.
     */
    protected AdRevenueEntity createAdRevenueEntity(AdBase ad, String revenue, String currency, String precisionType, String sourceName, String sourceId) {
        AdRevenueEntity adRevenueEntity = new AdRevenueEntity();
        adRevenueEntity.setPlacementId(ad.getPlacementId());
        try {
            if (!TextUtils.isEmpty(revenue)) {

                double rev = Double.parseDouble(revenue);

                if (rev < 0) {
                    rev = 0d;
                }

                adRevenueEntity.setRevenue(rev);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        String format;

        // Maps ad type codes to labels: 4 BANNER, 5 INTER, 2 NATIVE, 3 REWARD, 6 AUDIO, 7 APPOPEN;
        // any other code gives an empty string. These labels are not the defaults the create*Ad
        // builders set, e.g. REWARD here against REWARDED there.
        format = ad.getAdType() == 4 ? "BANNER" :
                ad.getAdType() == 5 ? "INTER" :
                        ad.getAdType() == 2 ? "NATIVE" :
                                ad.getAdType() == 3 ? "REWARD" :
                                        ad.getAdType() == 6 ? "AUDIO" : ad.getAdType() == 7 ? "APPOPEN" : "";
        adRevenueEntity.setFormat(format);
        adRevenueEntity.setCurrency(currency);
        adRevenueEntity.setPrecisionType(precisionType);
        // sourceId comes from the ad, while network name and id come from the caller, so the
        // configured unit and the network that filled it can differ.
        adRevenueEntity.setSourceId(ad.getSourceId());
        adRevenueEntity.setNetwork(sourceName);
        adRevenueEntity.setNetworkId(sourceId);
        return adRevenueEntity;
    }

    /**
     * Stores a network-reported revenue on ad multiplied by 1000, the scale the create*Ad builders
     * divide back out: 0.002 stored here becomes 2.0, and a wrapper built from this ad gets 2.0 /
     * 1000 = 0.002. The ad is changed in place and returned.
     */
    protected AdBase createTempAd(String realSourceName, String realSourceId, String adFormat, double revenue, AdBase ad) {
        errorLog("FirebaseLog", "create temp ad" + realSourceName + " revenue:" + revenue);
        ad.setRevenue(revenue * 1000.0);
        ad.setRealSourceName(realSourceName);
        ad.setAdFormat(adFormat);
        ad.setRealSourceId(realSourceId);
        return ad;
    }

    /**
     * For ads whose network source name is one of the five listed, revenue is reported from the
     * paid event instead of at impression; show callbacks report at impression only when no paid
     * listener is set. The name comes from getSourceName, e.g. an adapter named
     * "FooMediationAdapter" yields "FooMediation".
     */
    private void setAdPaidListener(AdBase paidAd) {
        if ("AdMobMediation".equals(paidAd.getNetworkSourceName())
                || "MoPubMediation".equals(paidAd.getNetworkSourceName())
                || "IronSourceMediation".equals(paidAd.getNetworkSourceName())
                || "AppLovinMediation".equals(paidAd.getNetworkSourceName())
                || "TradPlusMediation".equals(paidAd.getNetworkSourceName())
        ) {
            paidAd.setAdPaidListener(new AdPaidListener() {
                @Override
                public void onAdRevenue(AdRevenueEntity adRevenueEntity) {
                    // Syncing before reporting makes the tracker see the paid event's revenue,
                    // currency and network rather than the values set at load.
                    syncAdData(paidAd, adRevenueEntity);
                    RevenueTracker.getInstance().reportRevenue(paidAd);
                }
            });
        }
    }

    /**
     * A null entity changes nothing. Currency is kept when the entity's is empty, but format,
     * precision type and the network name and id are overwritten even when the entity holds null.
     */
    private void syncAdData(AdBase ad, AdRevenueEntity adRevenueEntity) {
        if (adRevenueEntity == null) return;

        if (!TextUtils.isEmpty(adRevenueEntity.getCurrency())) {
            ad.setCurrency(adRevenueEntity.getCurrency());
        }
        try {
            ad.setRevenue(adRevenueEntity.getRevenue());
        } catch (Exception e) {
            e.printStackTrace();
        }

        ad.setAdFormat(adRevenueEntity.getFormat());

        ad.setPrecisionType(adRevenueEntity.getPrecisionType());

        ad.setRealSourceName(adRevenueEntity.getNetwork());
        ad.setRealSourceId(adRevenueEntity.getNetworkId());
    }

    /**
     * Builds the SDK-side banner in order: load time and aid, placement fields, ad unit fields,
     * then the network's requestAd, with fallbacks last. requestAd revenue is divided by 1000 to
     * undo createTempAd's scaling. A null real source name or id falls back to the network source
     * name or configured source id, and a negative revenue falls back to cpm / 1000, e.g. cpm 2.5
     * gives 0.0025.
     */
    protected final BannerAd createNoxBannerAd(String aid, PlacementEntity placementEntity, AdUnitEntity adUnitEntity, BannerAd requestAd) {
        BannerAd bannerAd = new BannerAd();
        bannerAd.setLoadedTime(System.currentTimeMillis());
        bannerAd.setAdId(aid);
        if (placementEntity != null) {
            bannerAd.setPlacementId(placementEntity.getPlacementId());
            bannerAd.setBidRequestId(placementEntity.getBidRequestId());
            bannerAd.setSessionId(placementEntity.getConfigSessionId());
            bannerAd.setAdType(placementEntity.getAdType());
        }

        if (adUnitEntity != null) {
            bannerAd.setNetworkSourceName(getSourceName());
            bannerAd.setSourceType(getSourceName());
            bannerAd.setAppId(adUnitEntity.getNetworkAppId());
            bannerAd.setSourceId(adUnitEntity.getSourceId());
            bannerAd.setCpm(adUnitEntity.getCpm());
        }

        if (requestAd != null) {
            bannerAd.setRevenue(requestAd.getRevenue() / 1000d);
            bannerAd.setAdFormat(requestAd.getAdFormat());
            bannerAd.setRealSourceName(requestAd.getRealSourceName());
            bannerAd.setRealSourceId(requestAd.getRealSourceId());
        }

        if (bannerAd.getRealSourceName() == null) {
            bannerAd.setRealSourceName(bannerAd.getNetworkSourceName());
        }

        if (bannerAd.getRealSourceId() == null) {
            bannerAd.setRealSourceId(bannerAd.getSourceId());
        }

        if (bannerAd.getRevenue() < 0) {
            // When the quotient is a float, going through its decimal string gives the double the
            // short printed value such as 0.0025 rather than the float's widened binary value.
            bannerAd.setRevenue(Double.valueOf("" + bannerAd.getCpm() / (float) 1000));
        }

        if (TextUtils.isEmpty(bannerAd.getAdFormat())) {
            bannerAd.setAdFormat("BANNER");
        }

        return bannerAd;
    }

    /**
     * Unlike the other builders this one starts from a clone of requestAd when there is one, so
     * content the network's ad carries survives; the setters below then overwrite the clone's
     * identity, source and revenue fields. Fallbacks match createNoxBannerAd, with NATIVE as the
     * default format.
     */
    protected final NativeAd2 createNoxNativeAd(String aid, PlacementEntity placementEntity, AdUnitEntity adUnitEntity, int templateType, NativeAd2 requestAd) {
        NativeAd2 nativeAd = requestAd != null ? (NativeAd2) requestAd.clone() : new NativeAd2();
        nativeAd.setTemplateType(templateType);
        nativeAd.setLoadedTime(System.currentTimeMillis());
        nativeAd.setAdId(aid);
        if (placementEntity != null) {
            nativeAd.setPlacementId(placementEntity.getPlacementId());
            nativeAd.setBidRequestId(placementEntity.getBidRequestId());
            nativeAd.setSessionId(placementEntity.getConfigSessionId());
            nativeAd.setAdType(placementEntity.getAdType());
        }

        if (adUnitEntity != null) {
            nativeAd.setNetworkSourceName(getSourceName());
            nativeAd.setSourceType(getSourceName());
            nativeAd.setSourceId(adUnitEntity.getSourceId());
            nativeAd.setAppId(adUnitEntity.getNetworkAppId());
            nativeAd.setCpm(adUnitEntity.getCpm());
        }

        if (requestAd != null) {
            // The clone already holds requestAd's revenue; this replaces it with that value
            // divided by 1000, so the scaling is undone once, not twice.
            nativeAd.setRevenue(requestAd.getRevenue() / 1000d);
            nativeAd.setAdFormat(requestAd.getAdFormat());
            nativeAd.setRealSourceName(requestAd.getRealSourceName());
            nativeAd.setRealSourceId(requestAd.getRealSourceId());
        }

        if (nativeAd.getRealSourceName() == null) {
            nativeAd.setRealSourceName(nativeAd.getNetworkSourceName());
        }

        if (nativeAd.getRealSourceId() == null) {
            nativeAd.setRealSourceId(nativeAd.getSourceId());
        }

        if (nativeAd.getRevenue() < 0) {
            nativeAd.setRevenue(Double.valueOf("" + nativeAd.getCpm() / (float) 1000));
        }

        if (TextUtils.isEmpty(nativeAd.getAdFormat())) {
            nativeAd.setAdFormat("NATIVE");
        }

        return nativeAd;
    }

    /**
     * Removes every "Adapter" substring and trims, e.g. "FooMediationAdapter" becomes
     * "FooMediation"; a null name is returned as is. The catch also covers Errors and falls back
     * to the raw name.
     */
    private String getSourceName() {
        String name = null;
        try {
            name = adapterName;
            if (adapterName == null) return name;
            name = adapterName.replace("Adapter", "").trim();
        } catch (Exception | Error ex) {
            ex.printStackTrace();
            return adapterName;
        }
        return name;
    }


    /**
     * Same build order and fallbacks as createNoxBannerAd but without setting a load time; the
     * default format is INTER. The load path keeps this ad's load moment in
     * interstitialLoadedMomentMap instead.
     */
    protected final InterstitialAd2 createNoxInterstitialAd(String aid, PlacementEntity placementEntity, AdUnitEntity adUnitEntity, InterstitialAd2 requestAd) {
        InterstitialAd2 interstitialAd = new InterstitialAd2();
        interstitialAd.setAdId(aid);
        if (placementEntity != null) {
            interstitialAd.setPlacementId(placementEntity.getPlacementId());
            interstitialAd.setBidRequestId(placementEntity.getBidRequestId());
            interstitialAd.setSessionId(placementEntity.getConfigSessionId());
            interstitialAd.setAdType(placementEntity.getAdType());
        }

        if (adUnitEntity != null) {
            interstitialAd.setNetworkSourceName(getSourceName());
            interstitialAd.setSourceType(getSourceName());
            interstitialAd.setSourceId(adUnitEntity.getSourceId());
            interstitialAd.setAppId(adUnitEntity.getNetworkAppId());
            interstitialAd.setCpm(adUnitEntity.getCpm());
        }

        if (requestAd != null) {
            interstitialAd.setRevenue(requestAd.getRevenue() / 1000d);
            interstitialAd.setAdFormat(requestAd.getAdFormat());
            interstitialAd.setRealSourceName(requestAd.getRealSourceName());
            interstitialAd.setRealSourceId(requestAd.getRealSourceId());
        }

        if (interstitialAd.getRealSourceName() == null) {
            interstitialAd.setRealSourceName(interstitialAd.getNetworkSourceName());
        }

        if (interstitialAd.getRealSourceId() == null) {
            interstitialAd.setRealSourceId(interstitialAd.getSourceId());
        }

        if (interstitialAd.getRevenue() < 0) {
            interstitialAd.setRevenue(Double.valueOf("" + interstitialAd.getCpm() / (float) 1000));
        }

        if (TextUtils.isEmpty(interstitialAd.getAdFormat())) {
            interstitialAd.setAdFormat("INTER");
        }

        return interstitialAd;
    }

    /**
     * Same pattern as the interstitial builder with default format REWARDED; the load path records
     * the load moment in rewardedLoadedMomentMap.
     */
    protected final RewardedVideoAd createNoxRewardedVideoAd(String aid, PlacementEntity placementEntity, AdUnitEntity adUnitEntity, RewardedVideoAd requestAd) {
        RewardedVideoAd videoAd = new RewardedVideoAd();
        videoAd.setAdId(aid);
        if (placementEntity != null) {
            videoAd.setPlacementId(placementEntity.getPlacementId());
            videoAd.setBidRequestId(placementEntity.getBidRequestId());
            videoAd.setSessionId(placementEntity.getConfigSessionId());
            videoAd.setAdType(placementEntity.getAdType());
        }

        if (adUnitEntity != null) {
            videoAd.setSourceType(getSourceName());
            videoAd.setNetworkSourceName(getSourceName());
            videoAd.setSourceId(adUnitEntity.getSourceId());
            videoAd.setAppId(adUnitEntity.getNetworkAppId());
            videoAd.setCpm(adUnitEntity.getCpm());
        }

        if (requestAd != null) {
            videoAd.setRevenue(requestAd.getRevenue() / 1000d);
            videoAd.setAdFormat(requestAd.getAdFormat());
            videoAd.setRealSourceName(requestAd.getRealSourceName());
            videoAd.setRealSourceId(requestAd.getRealSourceId());
        }

        if (videoAd.getRealSourceName() == null) {
            videoAd.setRealSourceName(videoAd.getNetworkSourceName());
        }

        if (videoAd.getRealSourceId() == null) {
            videoAd.setRealSourceId(videoAd.getSourceId());
        }

        if (videoAd.getRevenue() < 0) {
            videoAd.setRevenue(Double.valueOf("" + videoAd.getCpm() / (float) 1000));
        }

        if (TextUtils.isEmpty(videoAd.getAdFormat())) {
            videoAd.setAdFormat("REWARDED");
        }

        return videoAd;
    }

    /**
     * Same pattern with default format REWARDED_INTERSTITIAL; Double.parseDouble on the cpm string
     * gives the same value Double.valueOf does in the other builders.
     */
    protected final RewardedAdEntity createNoxRewardedIntersititalAd(String aid, PlacementEntity placementEntity, AdUnitEntity adUnitEntity, RewardedAdEntity requestAd) {
        RewardedAdEntity rewardedAd = new RewardedAdEntity();
        rewardedAd.setAdId(aid);
        if (placementEntity != null) {
            rewardedAd.setPlacementId(placementEntity.getPlacementId());
            rewardedAd.setBidRequestId(placementEntity.getBidRequestId());
            rewardedAd.setSessionId(placementEntity.getConfigSessionId());
            rewardedAd.setAdType(placementEntity.getAdType());
        }

        if (adUnitEntity != null) {
            rewardedAd.setSourceType(getSourceName());
            rewardedAd.setNetworkSourceName(getSourceName());
            rewardedAd.setSourceId(adUnitEntity.getSourceId());
            rewardedAd.setAppId(adUnitEntity.getNetworkAppId());
            rewardedAd.setCpm(adUnitEntity.getCpm());
        }

        if (requestAd != null) {
            rewardedAd.setRevenue(requestAd.getRevenue() / 1000d);
            rewardedAd.setAdFormat(requestAd.getAdFormat());
            rewardedAd.setRealSourceName(requestAd.getRealSourceName());
            rewardedAd.setRealSourceId(requestAd.getRealSourceId());
        }

        if (rewardedAd.getRealSourceName() == null) {
            rewardedAd.setRealSourceName(rewardedAd.getNetworkSourceName());
        }

        if (rewardedAd.getRealSourceId() == null) {
            rewardedAd.setRealSourceId(rewardedAd.getSourceId());
        }

        if (rewardedAd.getRevenue() < 0) {
            rewardedAd.setRevenue(Double.parseDouble("" + rewardedAd.getCpm() / (float) 1000));
        }

        if (TextUtils.isEmpty(rewardedAd.getAdFormat())) {
            rewardedAd.setAdFormat("REWARDED_INTERSTITIAL");
        }

        return rewardedAd;
    }

    /**
     * Same pattern with default format APPOPEN; no load time is set here and the app-open load
     * path records none.
     */
    protected final AppOpenAd2 createNoxAppOpenAd(String aid, PlacementEntity placementEntity, AdUnitEntity adUnitEntity, AppOpenAd2 requestAd) {
        AppOpenAd2 appOpenAd = new AppOpenAd2();
        appOpenAd.setAdId(aid);
        if (placementEntity != null) {
            appOpenAd.setPlacementId(placementEntity.getPlacementId());
            appOpenAd.setBidRequestId(placementEntity.getBidRequestId());
            appOpenAd.setSessionId(placementEntity.getConfigSessionId());
            appOpenAd.setAdType(placementEntity.getAdType());
        }

        if (adUnitEntity != null) {
            appOpenAd.setNetworkSourceName(getSourceName());
            appOpenAd.setSourceType(getSourceName());
            appOpenAd.setAppId(adUnitEntity.getNetworkAppId());
            appOpenAd.setSourceId(adUnitEntity.getSourceId());
            appOpenAd.setCpm(adUnitEntity.getCpm());
        }

        if (requestAd != null) {
            appOpenAd.setRevenue(requestAd.getRevenue() / 1000d);
            appOpenAd.setAdFormat(requestAd.getAdFormat());
            appOpenAd.setRealSourceName(requestAd.getRealSourceName());
            appOpenAd.setRealSourceId(requestAd.getRealSourceId());
        }

        if (appOpenAd.getRealSourceName() == null) {
            appOpenAd.setRealSourceName(appOpenAd.getNetworkSourceName());
        }

        if (appOpenAd.getRealSourceId() == null) {
            appOpenAd.setRealSourceId(appOpenAd.getSourceId());
        }

        if (appOpenAd.getRevenue() < 0) {
            appOpenAd.setRevenue(Double.valueOf("" + appOpenAd.getCpm() / (float) 1000));
        }

        if (TextUtils.isEmpty(appOpenAd.getAdFormat())) {
            appOpenAd.setAdFormat("APPOPEN");
        }

        return appOpenAd;
    }

    /**
     * Same pattern as the banner builder, load time included, with default format AUDIO.
     */
    protected final AudioAd createNoxAudioAd(String aid, PlacementEntity placementEntity, AdUnitEntity adUnitEntity, AudioAd requestAd) {
        AudioAd audioAd = new AudioAd();
        audioAd.setLoadedTime(System.currentTimeMillis());
        audioAd.setAdId(aid);
        if (placementEntity != null) {
            audioAd.setPlacementId(placementEntity.getPlacementId());
            audioAd.setBidRequestId(placementEntity.getBidRequestId());
            audioAd.setSessionId(placementEntity.getConfigSessionId());
            audioAd.setAdType(placementEntity.getAdType());
        }

        if (adUnitEntity != null) {
            audioAd.setNetworkSourceName(getSourceName());
            audioAd.setSourceType(getSourceName());
            audioAd.setAppId(adUnitEntity.getNetworkAppId());
            audioAd.setSourceId(adUnitEntity.getSourceId());
            audioAd.setCpm(adUnitEntity.getCpm());
        }

        if (requestAd != null) {
            audioAd.setRevenue(requestAd.getRevenue() / 1000d);
            audioAd.setAdFormat(requestAd.getAdFormat());
            audioAd.setRealSourceName(requestAd.getRealSourceName());
            audioAd.setRealSourceId(requestAd.getRealSourceId());
        }

        if (audioAd.getRealSourceName() == null) {
            audioAd.setRealSourceName(audioAd.getNetworkSourceName());
        }

        if (audioAd.getRealSourceId() == null) {
            audioAd.setRealSourceId(audioAd.getSourceId());
        }

        if (audioAd.getRevenue() < 0) {
            audioAd.setRevenue(Double.valueOf("" + audioAd.getCpm() / (float) 1000));
        }

        if (TextUtils.isEmpty(audioAd.getAdFormat())) {
            audioAd.setAdFormat("AUDIO");
        }

        return audioAd;
    }

    /**
     * Banner load: rejects an unsupported adapter, a null placement, an empty placement or source
     * id, no usable context and a null size, each with code -1. The wrapper is built and stored
     * under the new ad id before the network call, so a subclass can fetch it with getTempBannerAd
     * while loading; on success the network's values are copied into that same object, which is
     * what the caller receives.
     */
    public final void loadAdapterBannerAd(final AdUnitEntity adUnit, AdSize size, final PlacementEntity placement, NoxBannerView adView, final BannerAdListener listener) {
        if (!isBannerSupport() || getBannerAgent() == null) {
            if (listener != null) {
                listener.onAdError(-1, "not support");
            }
            return;
        }
        if (placement == null) {
            if (listener != null) {
                listener.onAdError(-1, "params error");
            }
            return;
        }
        final String placementId = placement.getPlacementId();
        final String sourceId = adUnit.getSourceId();

        if (TextUtils.isEmpty(placementId)
                || TextUtils.isEmpty(sourceId)
                || getContext() == null) {
            if (listener != null) {
                listener.onAdError(-1, "params error");
            }
            return;
        }

        if (size == null) {
            if (listener != null) {
                listener.onAdError(-1, "size error");
            }
            return;
        }

        SdkLog.logSdk(TAG + ",pid:" + placementId + ",source:" + adUnit.getAdSource() + ",sourceId:" + sourceId + ",banner load start");

        try {
            final String adId = generateAdId(placementId);
            final BannerAd bannerAd = createNoxBannerAd(adId, placement, adUnit, null);
            //set auto refresh
            bannerAd.setAutoRefreshSupport(adUnit.isThirdBannerAutoRefreshSupport());
            // Banners get their paid listener at load, while the other formats get it at show.
            setAdPaidListener(bannerAd);
            setTempBannerAd(adId, bannerAd);
            // getContext() is read again here, so the network gets whatever the main context holds
            // at call time.
            getBannerAgent().loadBannerAd(getContext(), placementId, sourceId, adId, adUnit, size, new BannerAdListener() {
                @Override
                public void onAdError(int errCode, String errMsg) {
                    SdkLog.logSdk(TAG + ",pid:" + placementId + ",source:" + adUnit.getAdSource() + ",sourceId:" + sourceId + ",banner load failed,code:" + errCode + ",message:" + errMsg);
                    if (listener != null) {
                        listener.onAdError(errCode, errMsg);
                    }
                }

                @Override
                public void onAdLoaded(BannerAd ad) {
                    SdkLog.logSdk(TAG + ",pid:" + placementId + ",source:" + adUnit.getAdSource() + ",sourceId:" + sourceId + ",banner load success");
                    //fill min inforamtion
                    fillNoxBannerAd(bannerAd, ad);
                    if (listener != null) {
                        listener.onAdLoaded(bannerAd);
                    }
                }

                @Override
                public void onAdClick() {
                    SdkLog.logSdk(TAG + ",pid:" + placementId + ",source:" + adUnit.getAdSource() + ",sourceId:" + sourceId + ",banner click");
                    if (listener != null) {
                        listener.onAdClick();
                    }
                }

                @Override
                public void onAdImpression() {
                    SdkLog.logSdk(TAG + ",pid:" + placementId + ",source:" + adUnit.getAdSource() + ",sourceId:" + sourceId + ",banner impression");
                    // The impression is charged to whichever banner showAdapterBannerAd last
                    // recorded for this placement, not necessarily the bannerAd from this load;
                    // nothing is reported when none is recorded or that banner has a paid
                    // listener.
                    BannerAd showingBannerAd = getShowingBanner(placementId);
                    if (showingBannerAd != null) {
                        if(showingBannerAd.getAdPaidListener() == null){
                            RevenueTracker.getInstance().reportRevenue(showingBannerAd);
                        }
                    }
                    if (listener != null) {
                        listener.onAdImpression();
                    }
                }
            });
        } catch (Exception e) {
            // Only exceptions thrown synchronously by loadBannerAd land here; the wrapper already
            // stored in tempBannerMap stays there.
            SdkLog.logSdk(TAG + ",pid:" + placementId + ",source:" + adUnit.getAdSource() + ",sourceId:" + sourceId + ",banner load exception");
            if (listener != null) {
                listener.onAdError(-1, "load exception");
            }
        }
    }

    /**
     * Copies the network's values onto the wrapper already held in tempBannerMap, dividing revenue
     * by 1000 as the builders do.
     */
    private void fillNoxBannerAd(BannerAd bannerAd, BannerAd requestAd) {
        if (requestAd != null) {
            bannerAd.setRevenue(requestAd.getRevenue() / 1000d);
            bannerAd.setAdFormat(requestAd.getAdFormat());
            bannerAd.setRealSourceName(requestAd.getRealSourceName());
            bannerAd.setRealSourceId(requestAd.getRealSourceId());
        }
    }

    /**
     * True whenever the adapter supports banners; no loaded ad is consulted.
     */
    public final boolean isAdapterBannerAvailable() {
        if (!isBannerSupport() || getBannerAgent() == null) {
            return false;
        }
        return true;
    }

    /**
     * Records bannerAd as the placement's showing banner before the network renders it into
     * parentView, so impression callbacks from the load listener can find it. Validation failures
     * report -1 through onBannerError.
     */
    public final void showAdapterBannerAd(final NoxBannerView parentView, final BannerAd bannerAd, final OnBannerShowListener listener) {
        if (!isBannerSupport() || getBannerAgent() == null) {
            if (listener != null) {
                listener.onBannerError(-1, "not support");
            }
            return;
        }
        if (bannerAd == null || parentView == null) {
            if (listener != null) {
                listener.onBannerError(-1, "third params error");
            }
            return;
        }
        SdkLog.logSdk(TAG + ",show banner pid:" + bannerAd.getPlacementId() + ",source:" + bannerAd.getNetworkSourceName() + ",sourceId:" + bannerAd.getSourceId() + ",banner show start");
        try {
            recordShowingBanner(bannerAd.getPlacementId(), bannerAd);
            getBannerAgent().showBannerAd(parentView, bannerAd, new OnBannerShowListener() {
                @Override
                public void onBannerClick() {
                    SdkLog.logSdk(TAG + ",show banner pid:" + bannerAd.getPlacementId() + ",source:" + bannerAd.getNetworkSourceName() + ",sourceId:" + bannerAd.getSourceId() + ",banner click");
                    if (listener != null) {
                        listener.onBannerClick();
                    }
                }

                @Override
                public void onBannerError(int errCode, String errMsg) {
                    SdkLog.logSdk(TAG + ",show banner pid:" + bannerAd.getPlacementId() + ",source:" + bannerAd.getNetworkSourceName() + ",sourceId:" + bannerAd.getSourceId() + ",banner error,code:" + errCode + ",message:" + errMsg);
                    if (listener != null) {
                        listener.onBannerError(errCode, errMsg);
                    }
                }

                @Override
                public void onBannerImpression() {
                    SdkLog.logSdk(TAG + ",show banner pid:" + bannerAd.getPlacementId() + ",source:" + bannerAd.getNetworkSourceName() + ",sourceId:" + bannerAd.getSourceId() + ",banner impression");
                    // Reported at impression only when no paid listener was set; banners with one
                    // report from the paid event.
                    if (bannerAd.getAdPaidListener() == null) {
                        RevenueTracker.getInstance().reportRevenue(bannerAd);
                    }
                    if (listener != null) {
                        listener.onBannerImpression();
                    }
                }
            });
        } catch (Exception e) {
            SdkLog.logSdk(TAG + ",show banner pid:" + bannerAd.getPlacementId() + ",source:" + bannerAd.getNetworkSourceName() + ",sourceId:" + bannerAd.getSourceId() + ",banner show exception");
            if (listener != null) {
                listener.onBannerError(-1, "show exception");
            }
        }
    }

    /**
     * Clears the placement's showing entry first, so a later impression callback no longer finds
     * this banner; the temp entry is removed only after destroyBannerAd returns, and stays if it
     * throws.
     */
    public final void destroyAdapterBannerAd(BannerAd bannerAd) {
        if (!isBannerSupport() || bannerAd == null || getBannerAgent() == null) {
            return;
        }
        try {
            clearShowingBanner(bannerAd.getPlacementId());
            getBannerAgent().destroyBannerAd(bannerAd);
            removeTempBannerAd(bannerAd.getAdId());
        } catch (Exception e) {
            Log.w(TAG, "banner destroy exception");
        }
    }

    /**
     * Native load: only support, source id and context are validated. On success the caller always
     * receives a one-element list holding a wrapper built under the ad id generated here, whatever
     * number of ads the network returned.
     */
    public final void loadAdapterNativeAd(final AdUnitEntity adUnit, final AdSize size, final PlacementEntity placement, final int templateType, final AdListLoadCallback callback) {
        if (!isNativeSupport() || getNativeAgent() == null) {
            if (callback != null) {
                callback.onLoadFailed(-1, "not support");
            }
            return;
        }
        final String placementId = placement.getPlacementId();
        final String sourceId = adUnit.getSourceId();
        if (TextUtils.isEmpty(sourceId) || getContext() == null) {
            if (callback != null) {
                callback.onLoadFailed(-1, "params error");
            }
            return;
        }

        final String adId = generateAdId(placementId);

        SdkLog.logSdk(TAG + ",pid:" + placementId + ",source:" + adUnit.getAdSource() + ",sourceId:" + sourceId + ",native load start");
        try {
            getNativeAgent().loadNativeAd(getContext(), placementId, sourceId, adId, adUnit, size, new AdListLoadCallback() {
                @Override
                public void onLoadFailed(int errCode, String errMsg) {
                    SdkLog.logSdk(TAG + ",pid:" + placementId + ",source:" + adUnit.getAdSource() + ",sourceId:" + sourceId + ",native load failed,code:" + errCode + ",message:" + errMsg);
                    if (callback != null) {
                        callback.onLoadFailed(errCode, errMsg);
                    }
                }

                @Override
                public void onAdsLoaded(List<NativeAd2> ad) {
                    SdkLog.logSdk(TAG + ",pid:" + placementId + ",source:" + adUnit.getAdSource() + ",sourceId:" + sourceId + ",native load success");
                    NativeAd2 parentNativeAd = null;

                    // AppLovinMediation and the own network (Telnono) hand back the ad they loaded;
                    // the wrapper is built on the first one, so its content (title, body, icon,
                    // link, trackers) goes on with it. AdMob and TikTok keep their ad themselves
                    // and hand back none, so their wrapper comes from placement and ad unit alone.
                    if (getAdapterName().equals("AppLovinMediation") || ad != null && !ad.isEmpty()) {//special
                        parentNativeAd = ad.get(0);
                    }

                    // Only the first returned ad seeds the wrapper; any further ads are dropped.
                    NativeAd2 nativeAd = createNoxNativeAd(adId, placement, adUnit, templateType, parentNativeAd);

                    List<NativeAd2> list = new ArrayList<>();
                    list.add(nativeAd);
                    if (callback != null) {
                        callback.onAdsLoaded(list);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            SdkLog.logSdk(TAG + ",pid:" + placementId + ",source:" + adUnit.getAdSource() + ",sourceId:" + sourceId + ",native load exception");
            if (callback != null) {
                callback.onLoadFailed(-1, "load exception");
            }
        }
    }

    /**
     * A later registration for the same placement replaces the earlier listener.
     */
    public final void registerNativeStateListener(String placementId, NativeStateListener listener) {
        templateListeners.put(placementId, listener);
    }

    /**
     * Native show: sets the paid listener, then has the network render nativeAd into
     * nativeContentView; the impression reports revenue only when no paid listener was set.
     */
    public final void showAdapterNativeAd(final NoxNativeView nativeContentView, final NativeAd2 nativeAd, final OnNativeShowListener listener) {
        if (!isNativeSupport() || getNativeAgent() == null) {
            if (listener != null) {
                listener.onTemplateError(-1, "not support");
            }
            return;
        }
        if (nativeAd == null || nativeContentView == null) {
            if (listener != null) {
                listener.onTemplateError(-1, "third params error");
            }
            return;
        }

        SdkLog.logSdk(TAG + ",pid:" + nativeAd.getPlacementId() + ",source:" + nativeAd.getNetworkSourceName() + ",sourceId:" + nativeAd.getSourceId() + ",native show start");

        try {
            setAdPaidListener(nativeAd);
            getNativeAgent().showNativeAd(nativeContentView, nativeAd, new OnNativeShowListener() {
                @Override
                public void onTemplateClick() {
                    SdkLog.logSdk(TAG + ",pid:" + nativeAd.getPlacementId() + ",source:" + nativeAd.getNetworkSourceName() + ",sourceId:" + nativeAd.getSourceId() + ",native click");
                    if (listener != null) {
                        listener.onTemplateClick();
                    }
                }

                @Override
                public void onTemplateError(int errCode, String errMsg) {
                    SdkLog.logSdk(TAG + ",pid:" + nativeAd.getPlacementId() + ",source:" + nativeAd.getNetworkSourceName() + ",sourceId:" + nativeAd.getSourceId() + ",native error,code:" + errCode + ",message:" + errMsg);
                    if (listener != null) {
                        listener.onTemplateError(errCode, errMsg);
                    }
                }

                @Override
                public void onTemplateImpression() {
                    SdkLog.logSdk(TAG + ",pid:" + nativeAd.getPlacementId() + ",source:" + nativeAd.getNetworkSourceName() + ",sourceId:" + nativeAd.getSourceId() + ",native impression");
                    if (nativeAd.getAdPaidListener() == null) {
                        RevenueTracker.getInstance().reportRevenue(nativeAd);
                    }
                    if (listener != null) {
                        listener.onTemplateImpression();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            SdkLog.logSdk(TAG + ",pid:" + nativeAd.getPlacementId() + ",source:" + nativeAd.getNetworkSourceName() + ",sourceId:" + nativeAd.getSourceId() + ",native show exception");
            if (listener != null) {
                listener.onTemplateError(-1, "show exception");
            }
        }
    }

    /**
     * Destroys by the ad id generated at load; an unsupported adapter or a null ad is ignored, and
     * exceptions are only logged.
     */
    public final void destroyAdapterNativeAd(NativeAd2 ad) {
        if (!isNativeSupport() || getNativeAgent() == null) {
            return;
        }
        if (ad == null) {
            return;
        }

        String adId = ad.getAdId();

        try {
            getNativeAgent().destroyNativeAd(adId);
        } catch (Exception e) {
            e.printStackTrace();
            Log.w(TAG, "native destroy exception");
        }

    }

    /**
     * Gives no title by default; subclasses can override.
     */
    public String getNativeAdTitle(NativeAd2 nativeAd) {
        return null;
    }

    /**
     * Valid only when native is supported, the ad has a non-empty ad id, its load time passes the
     * 3600 limit in isInPeriodTime, and the network still reports it valid.
     */
    public final boolean isAdapterNativeAdValid(NativeAd2 nativeAd) {
        if (!isNativeSupport() || getNativeAgent() == null) {
            return false;
        }

        if(nativeAd == null){
            return false;
        }

        String adId = nativeAd.getAdId();

        if(TextUtils.isEmpty(adId)){
            return false;
        }

        // This age check applies whatever remote config says and does not reset the adapter,
        // unlike isAdExpired.
        if (!isInPeriodTime(nativeAd.getLoadedTime(), 3600L)) {
            return false;
        }

        try {
            return getNativeAgent().isNativeAdValid(adId);
        } catch (Exception e) {
            Log.w(TAG, "native valid exception");
            return false;
        }
    }

    /**
     * Rewarded video load: only the source id is validated beyond support; the wrapper is built on
     * success under the ad id generated here.
     */
    public final void loadAdapterRewardedVideo(final AdUnitEntity adUnit, AdSize size, final PlacementEntity placement, final RewardedVideoLoadListener listener) {
        if (!isRewardedVideoSupport() || getRewardAgent() == null) {
            if (listener != null) {
                listener.onLoadFailed(-1, "not support");
            }
            return;
        }
        final String placementId = placement.getPlacementId();
        final String sourceId = adUnit.getSourceId();
        if (TextUtils.isEmpty(sourceId)) {
            if (listener != null) {
                listener.onLoadFailed(-1, "params error");
            }
            return;
        }

        SdkLog.logSdk(TAG + ",pid:" + placementId + ",source:" + adUnit.getAdSource() + ",sourceId:" + sourceId + ",reward load start");
        try {
            final String adId = generateAdId(placementId);
            getRewardAgent().loadRewardedVideo(getContext(), placementId, sourceId, adId, adUnit, new RewardedVideoLoadListener() {
                @Override
                public void onLoadFailed(int errCode, String errMsg) {
                    SdkLog.logSdk(TAG + ",pid:" + placementId + ",source:" + adUnit.getAdSource() + ",sourceId:" + sourceId + ",reward load failed,code:" + errCode + ",message:" + errMsg);
                    if (listener != null) {
                        listener.onLoadFailed(errCode, errMsg);
                    }
                }

                @Override
                public void onLoadSuccess(RewardedVideoAd ad) {
                    // Recorded before building and forwarding, so an availability check made from
                    // inside the listener already sees the moment.
                    rewardedLoadedMomentMap.put(adId, System.currentTimeMillis());
                    SdkLog.logSdk(TAG + ",pid:" + placementId + ",source:" + adUnit.getAdSource() + ",sourceId:" + sourceId + ",reward load success");
                    RewardedVideoAd rewardedVideoAd = createNoxRewardedVideoAd(adId, placement, adUnit, ad);
                    if (listener != null) {
                        listener.onLoadSuccess(rewardedVideoAd);
                    }
                }
            });
        } catch (Exception e) {
            SdkLog.logSdk(TAG + ",pid:" + placementId + ",source:" + adUnit.getAdSource() + ",sourceId:" + sourceId + ",reward load exception");
            if (listener != null) {
                listener.onLoadFailed(-1, "load exception");
            }
        }
    }

    /**
     * False for an unsupported adapter or empty ad id, and, when remote config enables expiry for
     * sourceId, for a load past the limit, which also triggers resetAdapter; otherwise the network
     * decides. Exceptions count as unavailable.
     */
    public final boolean isAdapterRewardedVideoAvailable(String adId, String sourceId) {
        if (!isRewardedVideoSupport() || TextUtils.isEmpty(adId) || getRewardAgent() == null) {
            return false;
        }

        try {
            if (isAdExpired(3, adId, sourceId)) {
                return false;
            }
            return getRewardAgent().isRewardedVideoAvailable(adId);
        } catch (Exception e) {
            Log.w(TAG, "reward available exception");
            return false;
        }
    }

    /**
     * Rewarded interstitial load: a null ad unit or source id fails with the same message as an
     * unsupported adapter. Success records the load time in rewardedInterstitialMomentMap under
     * the generated ad id and returns a wrapper built from it.
     */
    public final void loadAdapterRewardedInterstitial(AdUnitEntity adUnit, final AdSize size, final PlacementEntity placement, final RewardedInterstitialListener listener) {
        if (!isRewardedInterstitialSupport() || getRewardedInterstitialAgent() == null || adUnit == null || adUnit.getSourceId() == null) {
            if (listener != null) {
                listener.onLoadFailed(-1, "loadAdapterRewardedInterstitial param error");
            }
            return;
        }

        final String placementId = placement.getPlacementId();
        final String adId = generateAdId(placementId);
        SdkLog.logSdk(TAG + ",pid:" + placementId + ",source:" + adUnit.getAdSource() + ",sourceId:" + adUnit.getSourceId() + ",rewardInterstitial load start");
        try {
            getRewardedInterstitialAgent().loadRewardedInterstitialAd(getContext(), placementId, adUnit.getSourceId(), adId, adUnit, new RewardedInterstitialListener() {
                @Override
                public void onLoadFailed(int errCode, String errMsg) {
                    SdkLog.logSdk(TAG + ",pid:" + placementId + "rewardedInterstitial load failed");
                    if (listener != null) {
                        listener.onLoadFailed(errCode, errMsg);
                    }
                }

                @Override
                public void onLoadSuccess(RewardedAdEntity ad) {
                    rewardedInterstitialMomentMap.put(adId, System.currentTimeMillis());
                    SdkLog.logSdk(TAG + ",pid:" + placementId + "rewardedInterstitial load success");
                    RewardedAdEntity rewardedAd = createNoxRewardedIntersititalAd(adId, placement, adUnit, ad);
                    if (listener != null) {
                        listener.onLoadSuccess(rewardedAd);
                    }
                }
            });
        } catch (Exception exception) {
            SdkLog.logSdk(TAG + ",pid:" + placementId + "rewardedIntersititial load error");
            if (listener != null) {
                listener.onLoadFailed(-1, "adbstractAdapter load error");
            }
        }
    }

    /**
     * Same as the rewarded video check with format code 9, but it also requires a non-empty
     * sourceId and is overridable.
     */
    public boolean isAdapterRewardedInterstitialAvailable(String adId, String sourceId) {
        if (!isRewardedInterstitialSupport() || TextUtils.isEmpty(adId) || TextUtils.isEmpty(sourceId) || getRewardedInterstitialAgent() == null) {
            return false;
        }

        try {
            if (isAdExpired(9, adId, sourceId)) {
                return false;
            }
            return getRewardedInterstitialAgent().isRewardedInterstitialAdAvailable(adId);
        } catch (Exception e) {
            SdkLog.logSdk(TAG + "rewardedInterstitial available exception");
            return false;
        }
    }

    /**
     * Rewarded interstitial show, with no Activity check, unlike rewarded video. The full-screen
     * flag is raised before the call and lowered on close, error or a synchronous exception;
     * finish, playing and rewarded leave it raised. Revenue goes out at start when no paid
     * listener was set.
     */
    public void showAdapterRewardedInterstitial(RewardedAdEntity rewardedAd, OnRewardedInterstititalShowListener listener) {
        if (!isRewardedInterstitialSupport() || rewardedAd == null || getRewardedInterstitialAgent() == null) {
            SdkLog.logSdk(TAG + "error,rewardedInterstitial is error or not support");
            if (listener != null) {
                listener.onRewardedInterstitialError(-1, "rewardedInterstitial is null");
            }
            return;
        }

        final String placementId = rewardedAd.getPlacementId();
        final String sourceId = rewardedAd.getSourceId();
        setAdPaidListener(rewardedAd);
        try {
            FullScreenAdState.getInstance().setFullScreenShowing(true);
            getRewardedInterstitialAgent().showRewardedInterstitialAd(getContext(), rewardedAd, new OnRewardedInterstititalShowListener() {
                @Override
                public void onRewardedInterstitialClick() {
                    if (listener != null) {
                        listener.onRewardedInterstitialClick();
                    }
                }

                @Override
                public void onRewardedInterstitialClose() {
                    FullScreenAdState.getInstance().setFullScreenShowing(false);
                    if (listener != null) {
                        listener.onRewardedInterstitialClose();
                    }
                }

                @Override
                public void onRewardedInterstitialError(int errCode, String errMsg) {
                    FullScreenAdState.getInstance().setFullScreenShowing(false);
                    if (listener != null) {
                        listener.onRewardedInterstitialError(errCode, errMsg);
                    }
                }

                @Override
                public void onRewardedInterstitialFinish() {
                    if (listener != null) {
                        listener.onRewardedInterstitialFinish();
                    }
                }

                @Override
                public void onRewardedInterstitialPlaying() {
                    if (listener != null) {
                        listener.onRewardedInterstitialPlaying();
                    }
                }

                @Override
                public void onRewardedInterstitialRewarded(String placeId) {
                    if (listener != null) {
                        listener.onRewardedInterstitialRewarded(placeId);
                    }
                }

                @Override
                public void onRewardedInterstitialStart() {
                    SdkLog.logSdk(TAG + ",pid:" + placementId + ",source:" + rewardedAd + ",sourceId:" + sourceId + ",reward impression");

                    if (rewardedAd.getAdPaidListener() == null) {
                        RevenueTracker.getInstance().reportRevenue(rewardedAd);
                    }

                    if (listener != null) {
                        listener.onRewardedInterstitialStart();
                    }
                }
            });
        } catch (Exception e) {
            SdkLog.logSdk(TAG + ",pid:" + placementId + " rewardedInterstitial show error");
            FullScreenAdState.getInstance().setFullScreenShowing(false);
            if (listener != null) {
                listener.onRewardedInterstitialError(-1, "rewardedInterstitial show error");
            }
        }
    }

    /**
     * Rewarded video show: needs ad id, placement id, source id and a current context that is an
     * Activity, with every failure before the network call reported as -1. The full-screen flag is
     * raised just before the call and lowered only on close, error or a synchronous exception.
     */
    public final void showAdapterRewardedVideo(final RewardedVideoAd ad, final VideoAdCallback listener) {
        if (!isRewardedVideoSupport() || getRewardAgent() == null) {
            if (listener != null) {
                listener.onVideoError(-1, "not support");
            }
            return;
        }
        if (ad == null) {
            if (listener != null) {
                listener.onVideoError(-1, "third params error");
            }
            return;
        }
        final String adId = ad.getAdId();
        final String placementId = ad.getPlacementId();
        final String sourceId = ad.getSourceId();
        if (TextUtils.isEmpty(adId) || TextUtils.isEmpty(placementId) || TextUtils.isEmpty(sourceId) || getContext() == null || !(getContext() instanceof Activity)) {
            if (listener != null) {
                listener.onVideoError(-1, "third params error");
            }
            return;
        }

        SdkLog.logSdk(TAG + ",pid:" + placementId + ",source:" + ad.getNetworkSourceName() + ",sourceId:" + sourceId + ",reward show start");

        try {
            setAdPaidListener(ad);
            FullScreenAdState.getInstance().setFullScreenShowing(true);
            getRewardAgent().showRewardedVideo(getContext(), ad, new VideoAdCallback() {
                @Override
                public void onVideoClick() {
                    SdkLog.logSdk(TAG + ",pid:" + placementId + ",source:" + ad.getNetworkSourceName() + ",sourceId:" + sourceId + ",reward click");
                    if (listener != null) {
                        listener.onVideoClick();
                    }
                }

                @Override
                public void onVideoClose() {
                    SdkLog.logSdk(TAG + ",pid:" + placementId + ",source:" + ad.getNetworkSourceName() + ",sourceId:" + sourceId + ",reward close");
                    FullScreenAdState.getInstance().setFullScreenShowing(false);
                    if (listener != null) {
                        listener.onVideoClose();
                    }
                }

                @Override
                public void onVideoError(int errCode, String errMsg) {
                    SdkLog.logSdk(TAG + ",pid:" + placementId + ",source:" + ad.getNetworkSourceName() + ",sourceId:" + sourceId + ",reward error,code:" + errCode + ",message:" + errMsg);
                    FullScreenAdState.getInstance().setFullScreenShowing(false);
                    if (listener != null) {
                        listener.onVideoError(errCode, errMsg);
                    }
                }

                @Override
                public void onVideoFinish() {
                    SdkLog.logSdk(TAG + ",pid:" + placementId + ",source:" + ad.getNetworkSourceName() + ",sourceId:" + sourceId + ",reward finish");
                    if (listener != null) {
                        listener.onVideoFinish();
                    }
                }

                @Override
                public void onVideoStart() {
                    SdkLog.logSdk(TAG + ",pid:" + placementId + ",source:" + ad.getNetworkSourceName() + ",sourceId:" + sourceId + ",reward impression");

                    // The start event counts as the impression for revenue reporting.
                    if (ad.getAdPaidListener() == null) {
                        RevenueTracker.getInstance().reportRevenue(ad);
                    }

                    if (listener != null) {
                        listener.onVideoStart();
                    }
                }

                @Override
                public void onVideoPlaying() {
                    SdkLog.logSdk(TAG + ",pid:" + placementId + ",source:" + ad.getNetworkSourceName() + ",sourceId:" + sourceId + ",reward playing");
                    if (listener != null) {
                        listener.onVideoPlaying();
                    }
                }

                // The placementId parameter shadows the outer one, so the log line and the
                // forwarded call use the id the network passed.
                @Override
                public void onVideoAdEvent(String event, String placementId) {
                    SdkLog.logSdk(TAG + ",pid:" + placementId + ",source:" + ad.getNetworkSourceName() + ",sourceId:" + sourceId + ",reward rewarded");
                    if (listener != null) {
                        listener.onVideoAdEvent(event, placementId);
                    }
                }
            });
        } catch (Exception e) {
            SdkLog.logSdk(TAG + ",pid:" + placementId + ",source:" + ad.getNetworkSourceName() + ",sourceId:" + sourceId + ",reward show exception");
            FullScreenAdState.getInstance().setFullScreenShowing(false);
            if (listener != null) {
                listener.onVideoError(-1, "show exception");
            }
        }
    }

    /**
     * Interstitial load: only the source id is checked beyond support. Success records the load
     * time under the generated id in interstitialLoadedMomentMap and returns a wrapper built from
     * placement, ad unit and the network's ad.
     */
    public final void loadAdapterInterstitialAd(final AdUnitEntity adUnit, final AdSize size, final PlacementEntity placement, final InterstitialLoadListener listener) {
        if (!isInterstitialSupport() || getInterstitialAgent() == null) {
            if (listener != null) {
                listener.onInterstitialLoadFailed(-1, "not support");
            }
            return;
        }
        final String placementId = placement.getPlacementId();
        final String sourceId = adUnit.getSourceId();
        final String adId = generateAdId(placementId);
        if (TextUtils.isEmpty(sourceId)) {
            if (listener != null) {
                listener.onInterstitialLoadFailed(-1, "params error");
            }
            return;
        }

        SdkLog.logSdk(TAG + ",pid:" + placementId + ",source:" + adUnit.getAdSource() + ",sourceId:" + sourceId + ",interstitial load start");

        try {
            getInterstitialAgent().loadInterstitialAd(getContext(), placementId, sourceId, adId, adUnit, new InterstitialLoadListener() {
                @Override
                public void onInterstitialLoadFailed(int errCode, String errMsg) {
                    SdkLog.logSdk(TAG + ",pid:" + placementId + ",source:" + adUnit.getAdSource() + ",sourceId:" + sourceId + ",interstitial load failed,code:" + errCode + ",message:" + errMsg);
                    if (listener != null) {
                        listener.onInterstitialLoadFailed(errCode, errMsg);
                    }
                }

                @Override
                public void onInterstitialLoadSuccess(InterstitialAd2 interstitialAd) {
                    interstitialLoadedMomentMap.put(adId, System.currentTimeMillis());
                    SdkLog.logSdk(TAG + ",pid:" + placementId + ",source:" + adUnit.getAdSource() + ",sourceId:" + sourceId + ",interstitial load success");
                    InterstitialAd2 noxInterstitialAd = createNoxInterstitialAd(adId, placement, adUnit, interstitialAd);
                    if (listener != null) {
                        listener.onInterstitialLoadSuccess(noxInterstitialAd);
                    }
                }
            });
        } catch (Exception e) {
            SdkLog.logSdk(TAG + ",pid:" + placementId + ",source:" + adUnit.getAdSource() + ",sourceId:" + sourceId + ",interstitial load exception");
            if (listener != null) {
                listener.onInterstitialLoadFailed(-1, "load exception");
            }
        }
    }

    /**
     * Same shape as the rewarded video check, using format code 5 for the expiry lookup.
     */
    public final boolean isAdapterInterstitialAvailable(String adId, String sourceId) {
        if (!isInterstitialSupport() || TextUtils.isEmpty(adId) || getInterstitialAgent() == null) {
            return false;
        }

        try {
            if (isAdExpired(5, adId, sourceId)) {
                return false;
            }
            return getInterstitialAgent().isInterstitialAvailable(adId);
        } catch (Exception e) {
            Log.w(TAG, "interstitial available exception");
            return false;
        }
    }

    /**
     * Interstitial show: needs ad id, placement id and source id but no Activity. The paid
     * listener is set and the full-screen flag raised before the call; the flag is lowered on
     * close, error or a synchronous exception.
     */
    public final void showAdapterInterstitialAd(final InterstitialAd2 interstitialAd, final InterstitialShowListener listener) {
        if (!isInterstitialSupport() || getInterstitialAgent() == null) {
            if (listener != null) {
                listener.onInterstitialError(-1, "not support");
            }
            return;
        }
        if (interstitialAd == null) {
            if (listener != null) {
                listener.onInterstitialError(-1, "third params error");
            }
            return;
        }
        final String placementId = interstitialAd.getPlacementId();
        final String adId = interstitialAd.getAdId();
        final String sourceId = interstitialAd.getSourceId();
        if (TextUtils.isEmpty(adId) || TextUtils.isEmpty(placementId) || TextUtils.isEmpty(sourceId)) {
            if (listener != null) {
                listener.onInterstitialError(-1, "third params error");
            }
            return;
        }

        SdkLog.logSdk(TAG + ",pid:" + placementId + ",source:" + interstitialAd.getNetworkSourceName() + ",sourceId:" + sourceId + ",interstitial show start");

        try {
            setAdPaidListener(interstitialAd);
            FullScreenAdState.getInstance().setFullScreenShowing(true);
            getInterstitialAgent().showInterstitialAd(getContext(), interstitialAd, new InterstitialShowListener() {
                @Override
                public void onInterstitialClick() {
                    SdkLog.logSdk(TAG + ",pid:" + placementId + ",source:" + interstitialAd.getNetworkSourceName() + ",sourceId:" + sourceId + ",interstitial click");
                    if (listener != null) {
                        listener.onInterstitialClick();
                    }
                }

                @Override
                public void onInterstitialClose() {
                    SdkLog.logSdk(TAG + ",pid:" + placementId + ",source:" + interstitialAd.getNetworkSourceName() + ",sourceId:" + sourceId + ",interstitial close");
                    FullScreenAdState.getInstance().setFullScreenShowing(false);
                    if (listener != null) {
                        listener.onInterstitialClose();
                    }
                }

                @Override
                public void onInterstitialError(int errCode, String errMsg) {
                    SdkLog.logSdk(TAG + ",pid:" + placementId + ",source:" + interstitialAd.getNetworkSourceName() + ",sourceId:" + sourceId + ",interstitial error,code:" + errCode + ",message:" + errMsg);
                    FullScreenAdState.getInstance().setFullScreenShowing(false);
                    if (listener != null) {
                        listener.onInterstitialError(errCode, errMsg);
                    }
                }

                @Override
                public void onInterstitialImpression() {
                    SdkLog.logSdk(TAG + ",pid:" + placementId + ",source:" + interstitialAd.getNetworkSourceName() + ",sourceId:" + sourceId + ",interstitial impression");
                    if (interstitialAd.getAdPaidListener() == null) {
                        RevenueTracker.getInstance().reportRevenue(interstitialAd);
                    }

                    if (listener != null) {
                        listener.onInterstitialImpression();
                    }
                }

            });
        } catch (Exception e) {
            SdkLog.logSdk(TAG + ",pid:" + placementId + ",source:" + interstitialAd.getNetworkSourceName() + ",sourceId:" + sourceId + ",interstitial show exception");
            FullScreenAdState.getInstance().setFullScreenShowing(false);
            if (listener != null) {
                listener.onInterstitialError(-1, "show exception");
            }
        }
    }

    /**
     * Expiry applies only when remote config enables it for sourceId. Only formats 5, 3 and 9 are
     * checked, against load moments in milliseconds recorded at load success. An adId with no
     * recorded moment, or any other format, never counts as expired.
     */
    protected boolean isAdExpired(int adFormat, String aid, String sourceId) {
        boolean isExpired = false;

        // Remote config is asked per source id; with expiry off for it no map is read and
        // resetAdapter is not called.
        if (!RemoteConfigManager.getInstance().isAdExpireEnable(sourceId)) {
            return isExpired;
        }

        // 5: interstitial, 3: rewarded video, 9: rewarded interstitial
        switch (adFormat) {
            case 5:
                if (interstitialLoadedMomentMap.containsKey(aid)) {
                    Long loadMoment = interstitialLoadedMomentMap.get(aid);
                    isExpired = !isInPeriodTime(loadMoment, 3600);
                }
                break;
            case 3:
                if (rewardedLoadedMomentMap.containsKey(aid)) {
                    Long loadMoment = rewardedLoadedMomentMap.get(aid);
                    isExpired = !isInPeriodTime(loadMoment, 3600);
                }
                break;
            case 9:
                if (rewardedInterstitialMomentMap.containsKey(aid)) {
                    Long loadMoment = rewardedInterstitialMomentMap.get(aid);
                    isExpired = !isInPeriodTime(loadMoment, 3600);
                }
                break;
        }

        // An expired ad resets the whole adapter through the resetAdapter hook; the moment entry
        // itself stays in its map.
        if (isExpired) {
            resetAdapter();
        }

        return isExpired;
    }

    /**
     * Empty by default; isAdExpired calls it whenever an ad turns out expired.
     */
    public void resetAdapter() {

    }

    /**
     * Audio load: validates support and source id, then passes the generated ad id to the network;
     * the wrapping listener here logs and forwards load failures, and no load time is recorded.
     */
    public void loadAdapterAudioAd(final AdUnitEntity adUnit, final AdSize size, final PlacementEntity placement, final AudioAdListener listener) {
        if (!isAudioAdSupport() || getAudioAdAgent() == null) {
            if (listener != null) {
                listener.onLoadFailed(-1, "not support");
            }
            return;
        }
        final String placementId = placement.getPlacementId();
        final String sourceId = adUnit.getSourceId();
        if (TextUtils.isEmpty(sourceId)) {
            if (listener != null) {
                listener.onLoadFailed(-1, "params error");
            }
            return;
        }

        SdkLog.logSdk(TAG + ",pid:" + placementId + ",source:" + adUnit.getAdSource() + ",sourceId:" + sourceId + ",audio load start");

        try {
            final String adId = generateAdId(placementId);
            getAudioAdAgent().loadAudioAd(getContext(), placementId, sourceId, adId, adUnit, size, new AudioAdListener() {
                @Override
                public void onLoadFailed(int errCode, String errMsg) {
                    SdkLog.logSdk(TAG + ",pid:" + placementId + ",source:" + adUnit.getAdSource() + ",sourceId:" + sourceId + ",audio load failed,code:" + errCode + ",message:" + errMsg);
                    if (listener != null) {
                        listener.onLoadFailed(errCode, errMsg);
                    }
                }

            });
        } catch (Exception e) {
            SdkLog.logSdk(TAG + ",pid:" + placementId + ",source:" + adUnit.getAdSource() + ",sourceId:" + sourceId + ",audio load exception");
            if (listener != null) {
                listener.onLoadFailed(-1, "load exception");
            }
        }
    }

    /**
     * Checks only support, a non-empty id and the network's answer; audio ads have no expiry
     * check.
     */
    public final boolean isAdapterAudioAdAvailable(String adId) {
        if (!isAudioAdSupport() || TextUtils.isEmpty(adId) || getAudioAdAgent() == null) {
            return false;
        }

        try {
            return getAudioAdAgent().isAudioAdAvailable(adId);
        } catch (Exception e) {
            Log.w(TAG, "audio available exception");
            return false;
        }
    }

    /**
     * Audio show needs an Activity context like rewarded video but leaves the full-screen flag
     * untouched; the wrapping listener logs and forwards errors.
     */
    public final void showAdapterAudioAd(final AudioAd audioAd, final AudioAdListener2 listener) {
        if (!isAudioAdSupport() || getAudioAdAgent() == null) {
            if (listener != null) {
                listener.onAudioError(-1, "not support");
            }
            return;
        }
        if (audioAd == null) {
            if (listener != null) {
                listener.onAudioError(-1, "third params error");
            }
            return;
        }
        final String adId = audioAd.getAdId();
        final String placementId = audioAd.getPlacementId();
        final String sourceId = audioAd.getSourceId();
        if (TextUtils.isEmpty(adId) || TextUtils.isEmpty(placementId) || TextUtils.isEmpty(sourceId) || getContext() == null || !(getContext() instanceof Activity)) {
            if (listener != null) {
                listener.onAudioError(-1, "third params error");
            }
            return;
        }

        SdkLog.logSdk(TAG + ",pid:" + placementId + ",source:" + audioAd.getNetworkSourceName() + ",sourceId:" + sourceId + ",audio show start");

        try {
            setAdPaidListener(audioAd);
            getAudioAdAgent().showAudioAd(getContext(), audioAd, new AudioAdListener2() {
                @Override
                public void onAudioError(int errCode, String errMsg) {
                    SdkLog.logSdk(TAG + ",pid:" + placementId + ",source:" + audioAd.getNetworkSourceName() + ",sourceId:" + sourceId + ",audio error,code:" + errCode + ",message:" + errMsg);
                    if (listener != null) {
                        listener.onAudioError(errCode, errMsg);
                    }
                }
            });
        } catch (Exception e) {
            SdkLog.logSdk(TAG + ",pid:" + placementId + ",source:" + audioAd.getNetworkSourceName() + ",sourceId:" + sourceId + ",audio exception");
            if (listener != null) {
                listener.onAudioError(-1, "show exception");
            }
        }
    }

    /**
     * Ignores an unsupported adapter, a null ad and an empty ad id without any callback; network
     * exceptions are only logged. resumeAdapterAudioAd follows the same rules.
     */
    public final void pauseAdapterAudioAd(AudioAd audioAd) {
        if (!isAudioAdSupport() || getAudioAdAgent() == null || audioAd == null) {
            return;
        }
        String adId = audioAd.getAdId();
        if (TextUtils.isEmpty(adId)) {
            return;
        }
        try {
            getAudioAdAgent().pauseAudioAd(adId);
        } catch (Exception e) {
            Log.w(TAG, "audio pause exception");
        }
    }

    public final void resumeAdapterAudioAd(AudioAd audioAd) {
        if (!isAudioAdSupport() || getAudioAdAgent() == null || audioAd == null) {
            return;
        }
        String adId = audioAd.getAdId();
        if (TextUtils.isEmpty(adId)) {
            return;
        }
        try {
            getAudioAdAgent().resumeAudioAd(adId);
        } catch (Exception e) {
            Log.w(TAG, "audio resume exception");
        }
    }

    /**
     * App-open availability is the network's answer alone, with no expiry check.
     */
    public final boolean isAdapterAppOpenAdAvailable(String adId) {
        if (!isAppOpenAdSupport() || TextUtils.isEmpty(adId) || getAppOpenAdAgent() == null) {
            return false;
        }

        try {
            return getAppOpenAdAgent().isAppOpenAdAvailable(adId);
        } catch (Exception e) {
            Log.w(TAG, "app open ad available exception");
            return false;
        }
    }

    /**
     * App-open load: success builds the wrapper under the generated ad id; unlike interstitial and
     * rewarded, no load moment is recorded.
     */
    public void loadAdapterAppOpenAd(final AdUnitEntity adUnit, final AdSize size, final PlacementEntity placement, final OpenAdLoadCallback callback) {
        if (!isAppOpenAdSupport() || getAppOpenAdAgent() == null) {
            if (callback != null) {
                callback.onAdLoadFailed(-1, "not support");
            }
            return;
        }

        final String placementId = placement.getPlacementId();
        final String sourceId = adUnit.getSourceId();
        if (TextUtils.isEmpty(sourceId)) {
            if (callback != null) {
                callback.onAdLoadFailed(-1, "params error");
            }
            return;
        }

        SdkLog.logSdk(TAG + ",pid:" + placementId + ",source:" + adUnit.getAdSource() + ",sourceId:" + sourceId + ",appopen load start");

        try {
            final String adId = generateAdId(placementId);
            getAppOpenAdAgent().loadAppOpenAds(getContext(), placementId, sourceId, adId, adUnit, size, new OpenAdLoadCallback() {
                @Override
                public void onAdLoaded(AppOpenAd2 ad) {
                    SdkLog.logSdk(TAG + ",pid:" + placementId + ",source:" + adUnit.getAdSource() + ",sourceId:" + sourceId + ",appopen load success");
                    AppOpenAd2 noxAppOpenAd = createNoxAppOpenAd(adId, placement, adUnit, ad);
                    if (callback != null) {
                        callback.onAdLoaded(noxAppOpenAd);
                    }
                }

                @Override
                public void onAdLoadFailed(int errCode, String errMsg) {
                    SdkLog.logSdk(TAG + ",pid:" + placementId + ",source:" + adUnit.getAdSource() + ",sourceId:" + sourceId + ",appopen load failed,code:" + errCode + ",message:" + errMsg);
                    if (callback != null) {
                        callback.onAdLoadFailed(errCode, errMsg);
                    }
                }
            });
        } catch (Exception e) {
            SdkLog.logSdk(TAG + ",pid:" + placementId + ",source:" + adUnit.getAdSource() + ",sourceId:" + sourceId + ",appopen load exception");
            if (callback != null) {
                callback.onAdLoadFailed(-1, "load exception");
            }
        }
    }

    /**
     * App-open show: needs ids and an Activity context; the full-screen flag is raised before the
     * call and lowered on close, show error or a synchronous exception, and the impression reports
     * revenue only without a paid listener.
     */
    public final void showAdapterAppOpenAd(final AppOpenAd2 openAd, final OpenAdEventCallback callback) {
        if (!isAppOpenAdSupport() || getAppOpenAdAgent() == null) {
            if (callback != null) {
                callback.onAdShowError(-1, "not support");
            }
            return;
        }

        if (openAd == null) {
            if (callback != null) {
                callback.onAdShowError(-1, "third params error");
            }
            return;
        }

        final String adId = openAd.getAdId();
        final String placementId = openAd.getPlacementId();
        final String sourceId = openAd.getSourceId();

        if (TextUtils.isEmpty(adId) || TextUtils.isEmpty(placementId) || TextUtils.isEmpty(sourceId) || getContext() == null || !(getContext() instanceof Activity)) {
            if (callback != null) {
                callback.onAdShowError(-1, "third params error");
            }
            return;
        }

        SdkLog.logSdk(TAG + ",pid:" + placementId + ",source:" + openAd.getNetworkSourceName() + ",sourceId:" + sourceId + ",appopen show start");

        try {
            setAdPaidListener(openAd);
            FullScreenAdState.getInstance().setFullScreenShowing(true);
            getAppOpenAdAgent().showAppOpenAds(getContext(), openAd, new OpenAdEventCallback() {
                @Override
                public void onAdShowError(int errCode, String errMsg) {
                    SdkLog.logSdk(TAG + ",pid:" + placementId + ",source:" + openAd.getNetworkSourceName() + ",sourceId:" + sourceId + ",appopen error,code:" + errCode + ",message:" + errMsg);
                    FullScreenAdState.getInstance().setFullScreenShowing(false);
                    if (callback != null) {
                        callback.onAdShowError(errCode, errMsg);
                    }
                }

                @Override
                public void onAdImpression() {
                    SdkLog.logSdk(TAG + ",pid:" + placementId + ",source:" + openAd.getNetworkSourceName() + ",sourceId:" + sourceId + ",appopen impression");
                    if (openAd.getAdPaidListener() == null) {
                        RevenueTracker.getInstance().reportRevenue(openAd);
                    }
                    if (callback != null) {
                        callback.onAdImpression();
                    }
                }

                @Override
                public void onAdClosed() {
                    SdkLog.logSdk(TAG + ",pid:" + placementId + ",source:" + openAd.getNetworkSourceName() + ",sourceId:" + sourceId + ",appopen close");
                    FullScreenAdState.getInstance().setFullScreenShowing(false);
                    if (callback != null) {
                        callback.onAdClosed();
                    }
                }

                @Override
                public void onAdClicked() {
                    SdkLog.logSdk(TAG + ",pid:" + placementId + ",source:" + openAd.getNetworkSourceName() + ",sourceId:" + sourceId + ",appopen click");
                    if (callback != null) {
                        callback.onAdClicked();
                    }
                }
            });
        } catch (Exception e) {
            SdkLog.logSdk(TAG + ",pid:" + placementId + ",source:" + openAd.getNetworkSourceName() + ",sourceId:" + sourceId + ",appopen exception");
            FullScreenAdState.getInstance().setFullScreenShowing(false);
            if (callback != null) {
                callback.onAdShowError(-1, "show exception");
            }
        }
    }

    /**
     * Empty by default: the base neither touches mediaView nor calls showListener.
     */
    public void fillNoxMediaView(NoxMediaView mediaView, NativeAd2 nativeAd2, MediaShowListener showListener) {

    }

}
