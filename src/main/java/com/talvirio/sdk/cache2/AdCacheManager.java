package com.talvirio.sdk.cache2;

import android.annotation.SuppressLint;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.talvirio.sdk.AdSdkFacade;
import com.talvirio.sdk.ads.configration.AdPlacementManager;
import com.talvirio.sdk.ads.configration.AdapterManager;
import com.talvirio.sdk.ads.mediation.AbstractAdapter;
import com.talvirio.sdk.ads.mediation.VideoAdCallback;
import com.talvirio.sdk.ads.openads.callback.OpenAdEventCallback;
import com.talvirio.sdk.analytics.AnalyticsTracker;
import com.talvirio.sdk.cache.BidManager;
import com.talvirio.sdk.cache.LoadCallback;
import com.talvirio.sdk.cache.MediationLoader;
import com.talvirio.sdk.cache.WaitListenerManager;
import com.talvirio.sdk.core.AdUnitIdProvider;
import com.talvirio.sdk.core.MainContext;
import com.talvirio.sdk.core.ad.AdBase;
import com.talvirio.sdk.core.ad.AppOpenAd2;
import com.talvirio.sdk.core.ad.BannerAd;
import com.talvirio.sdk.core.ad.InterstitialAd2;
import com.talvirio.sdk.core.entity.NativeAd2;
import com.talvirio.sdk.core.ad.RewardedVideoAd;
import com.talvirio.sdk.bidding.BiddingManager;
import com.talvirio.sdk.core.listener.BidCallback;
import com.talvirio.sdk.core.listener.InterstitialShowListener;
import com.talvirio.sdk.core.rewarded.RewardedContext;
import com.talvirio.sdk.crazycache.entity.ConfigRequestTempEntity;
import com.talvirio.sdk.entity.AdUnitEntity;
import com.talvirio.sdk.entity.PlacementEntity;
import com.talvirio.sdk.entity.SDKBidResponseEntity;
import com.talvirio.sdk.export.entity.AdSize;
import com.talvirio.sdk.export.listener.OnAdCacheStartListener;
import com.talvirio.sdk.export.listener.OnBannerShowListener;
import com.talvirio.sdk.export.listener.OnInterstitialShowListener;
import com.talvirio.sdk.export.listener.OnNativeShowListener;
import com.talvirio.sdk.export.listener.OnRewardedVideoShowListener;
import com.talvirio.sdk.export.listener.OnWaitListener;
import com.talvirio.sdk.log.SdkLog;
import com.talvirio.sdk.config.manager.AdConfigManager;
import com.talvirio.sdk.context.registry.ContextRegistry;
import com.talvirio.sdk.util.DurationParser;

import java.util.HashMap;
import java.util.Map;

public class AdCacheManager {

    /**
     * Assigned only inside getInstance and never reassigned, so every caller shares the same
     * cached ads, flags and retry counters.
     */
    private static AdCacheManager instance;

    private Map<String, String> networkNames = new HashMap<>();
    /**
     * Banner state keyed by placement id: the cached ad, which is null after a take or after
     * isAdAvailable finds it stale, the fixed-path retry counter, the measured delay of the last
     * scheduled retry, the backoff in seconds, and the loading flag. Banner has no map of pending
     * backoff retries, so each call to its backoff path schedules its own runnable.
     */
    private Map<String, BannerAd> banners = new HashMap<>();
    private Map<String, Integer> bannerRetryCounts = new HashMap<>();
    private Map<String, Long> bannerLoadDurations = new HashMap<>();
    private Map<String, Integer> bannerBackoffs = new HashMap<>();
 private Map<String, Boolean> bannerLoading = new HashMap<>();


    /**
     * Native state with the same layout as the banner maps. For placements that show native on
     * banner slots, the companion native ad is stored here under the key returned by
     * AdPlacementManager.buildNativeBannerKey.
     */
    private Map<String, NativeAd2> nativeAds = new HashMap<>();
    private Map<String, Integer> nativeRetryCounts = new HashMap<>();
    private Map<String, Long> nativeLoadDurations = new HashMap<>();
    private Map<String, Integer> nativeBackoffs = new HashMap<>();
 private Map<String, Boolean> nativeLoading = new HashMap<>();

    /**
     * The interstitial loading flag stays true from requestInterstitialAd until a load succeeds,
     * until the fixed path stops retrying, or until a scheduled retry clears it just before it
     * requests again.
     */
    private Map<String, InterstitialAd2> interstitialAds = new HashMap<>();
    private Map<String, Boolean> interstitialLoading = new HashMap<>();
    /**
     * Delayed retries are posted here on the main looper, so each retry runnable, and the request
     * call it makes, runs on the main thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
 /**
  * Interstitial retry bookkeeping: a count for the fixed-path cap, the last measured retry delay
  * in ms that is sent to analytics, the backoff in seconds, and a flag that is true only while a
  * backoff retry is scheduled and has not yet run.
  */
 private Map<String, Integer> interstitialRetryCounts = new HashMap<>();
    private Map<String, Long> interstitialLoadDurations = new HashMap<>();
    private Map<String, Integer> interstitialBackoffs = new HashMap<>();
 private Map<String, Boolean> interstitialRetrying = new HashMap<>();

    /**
     * Rewarded video state. The maps play the same roles as the interstitial group, including the
     * pending-backoff flag.
     */
    private Map<String, RewardedVideoAd> rewardedVideoAds = new HashMap<>();
    private Map<String, Boolean> rewardLoading = new HashMap<>();
 private Map<String, Integer> rewardRetryCounts = new HashMap<>();
    private Map<String, Long> rewardLoadDurations = new HashMap<>();
    private Map<String, Integer> rewardBackoffs = new HashMap<>();
 private Map<String, Boolean> rewardRetrying = new HashMap<>();

    /**
     * App-open state. Same roles as the interstitial and rewarded groups.
     */
    private Map<String, AppOpenAd2> appOpenAds = new HashMap<>();
    private Map<String, Boolean> appOpenLoading = new HashMap<>();
 private Map<String, Integer> appOpenRetryCounts = new HashMap<>();
    private Map<String, Long> appOpenLoadDurations = new HashMap<>();
    private Map<String, Integer> appOpenBackoffs = new HashMap<>();
 private Map<String, Boolean> appOpenRetrying = new HashMap<>();

    /**
     * Holds the winner of the last chooseBestAd for a banner placement: 2 for native, 4 for
     * banner. selectAd reads it as an int, so an absent entry throws NullPointerException there.
     */
    private Map<String, Integer> preferredAdTypes = new HashMap<>();

    /**
     * Show-in-progress flag per placement. It is read only through isShowing, which ignores it
     * unless the SDK config enables show state.
     */
    private Map<String, Boolean> showing = new HashMap<>();
    /**
     * There is one timer per full-screen format, shared by all placements of that format: starting
     * a show cancels whatever timer of that format is still running.
     */
    private CountDownTimer appOpenTimer;
    private CountDownTimer interstitialTimer;
    private CountDownTimer rewardTimer;


 /**
  * Returns the stored interstitial retry count, or 0 for an unseen placement. The 0 is also
  * written, so the key exists for the later containsKey checks.
  */
 private int getInterstitialRetryCount(String placementId) {
        int retryCount = 0;
        if (interstitialRetryCounts.containsKey(placementId)) {
            retryCount = interstitialRetryCounts.get(placementId);
        } else {
            interstitialRetryCounts.put(placementId, 0);
        }
        return retryCount;
    }

    private void setRewardLoading(String placementId, Boolean loading) {
        rewardLoading.put(placementId, loading);
    }

    /**
     * Peek only, with no removal. It returns null both when the key was never set and when the
     * slot was emptied by a take or by isAdAvailable.
     */
    private NativeAd2 getNativeAd(String placementId) {
        NativeAd2 adResp = null;
        if (nativeAds.containsKey(placementId)) {
            adResp = nativeAds.get(placementId);
        }
        return adResp;
    }

    /**
     * Returns the last retry delay in ms, written by the native retry runnables. loadNativeAd
     * reads it only when the request is a retry; an absent entry reads as 0 and is inserted.
     */
    private long getNativeLoadDuration(String placementId) {
        long duration = 0;
        if (nativeLoadDurations.containsKey(placementId)) {
            duration = nativeLoadDurations.get(placementId);
        } else {
            nativeLoadDurations.put(placementId, duration);
        }
        return duration;
    }

    /**
     * Same lazy-zero behaviour as getInterstitialRetryCount, on the native counters used by
     * retryNativeLoad and retryNativeWithBackoff.
     */
    private int getNativeRetryCount(String placementId) {
        int retryCount = 0;
        if (nativeRetryCounts.containsKey(placementId)) {
            retryCount = nativeRetryCounts.get(placementId);
        } else {
            nativeRetryCounts.put(placementId, 0);
        }
        return retryCount;
    }

    /**
     * Peek at the cached rewarded ad. takeRewardedVideoAd is the method that removes it.
     */
    private RewardedVideoAd getRewardedVideoAd(String placementId) {
        RewardedVideoAd rewardedVideoAd = null;
        if (rewardedVideoAds.containsKey(placementId)) {
            rewardedVideoAd = rewardedVideoAds.get(placementId);
        }
        return rewardedVideoAd;
    }

    /**
     * Rewarded counterpart of getNativeLoadDuration. It returns 0 until a retry runnable has
     * measured a delay.
     */
    private long getRewardLoadDuration(String placementId) {
        long duration = 0;
        if (rewardLoadDurations.containsKey(placementId)) {
            duration = rewardLoadDurations.get(placementId);
        } else {
            rewardLoadDurations.put(placementId, duration);
        }
        return duration;
    }

    /**
     * Rewarded retry count with lazy zero insertion. loadRewardedVideoAd reads it on retries and
     * retryRewardLoad uses it against the cap of 3.
     */
    private int getRewardRetryCount(String placementId) {
        int retryCount = 0;
        if (rewardRetryCounts.containsKey(placementId)) {
            retryCount = rewardRetryCounts.get(placementId);
        } else {
            rewardRetryCounts.put(placementId, 0);
        }
        return retryCount;
    }

    /**
     * Fires the one-shot wait listener registered for the placement and then removes it. The
     * removal also happens when no listener is found. It is called only after a successful load,
     * and an empty or null placement id does nothing.
     */
    private void notifyWaitBack(String placementId) {
        if (!TextUtils.isEmpty(placementId)) {
            OnWaitListener onWaitListener = WaitListenerManager.getInstance().getListener(placementId);
            if (onWaitListener != null) {
                onWaitListener.waitBack(placementId);
            }
            WaitListenerManager.getInstance().removeListener(placementId);
        }
    }

    /**
     * An absent key counts as not loading, so the first request for a placement always goes ahead.
     */
    private boolean isAppOpenLoading(String placementId) {
        boolean loading = false;
        if (appOpenLoading.containsKey(placementId)) {
            loading = appOpenLoading.get(placementId);
        }
        return loading;
    }

    /**
     * Builds the same adapter key as resolveAdapterName, alias mapping included.
     */
    private String toMediationName(String mediation) {
        return resolveAdapterName(mediation);
    }

    /**
     * Same absent-means-false rule as isAppOpenLoading, for the banner flag checked by
     * requestBannerAd.
     */
    private boolean isBannerLoading(String placementId) {
        boolean isLoading = false;
        if (bannerLoading.containsKey(placementId)) {
            isLoading = bannerLoading.get(placementId);
        }
        return isLoading;
    }

    /**
     * Passes the ad's creation time and a limit of 60 * 60 = 3600 to DurationParser.isExpired.
     * isAdAvailable calls this only when remote config enables ad expiry for the placement.
     */
    private boolean isBannerExpired(BannerAd bannerAd) {
        return DurationParser.isExpired(bannerAd.getCreateTime(), 60 * 60L);
    }

    /**
     * Guard read by requestInterstitialAd; a placement seen for the first time is not loading.
     */
    private boolean isInterstitialLoading(String placementId) {
        boolean isLoading = false;
        if (interstitialLoading.containsKey(placementId)) {
            isLoading = interstitialLoading.get(placementId);
        }
        return isLoading;
    }

    /**
     * Guard read by requestNativeAd; a placement seen for the first time is not loading.
     */
    private boolean isNativeLoading(String placementId) {
        boolean isLoading = false;
        if (nativeLoading.containsKey(placementId)) {
            isLoading = nativeLoading.get(placementId);
        }
        return isLoading;
    }

    /**
     * Guard read by requestRewardedVideoAd; a placement seen for the first time is not loading.
     */
    private boolean isRewardLoading(String placementId) {
        boolean isLoading = false;
        if (rewardLoading.containsKey(placementId)) {
            isLoading = rewardLoading.get(placementId);
        }
        return isLoading;
    }

    /**
     * Routes a failed app-open load. The three network names in the condition go to the uncapped
     * doubling backoff, and every other name, including null, goes to the fixed 3 s path that
     * stops after three retries. The other four dispatch methods make the same split.
     */
    private void dispatchAppOpenRetry(String placementId, String network) {
        if ("AppLovin".equals(network) || "MoPub".equals(network) || "TradPlus".equals(network)) {
            retryAppOpenWithBackoff(placementId, network);
        } else {
            retryAppOpenLoad(placementId, network);
        }
    }

    /**
     * nativeAdType is only passed through, so the retried requestBannerAd gets the same arguments
     * as the failed one.
     */
    private void dispatchBannerRetry(String placementId, String network, AdSize bannerSize, int nativeAdType) {
        if ("AppLovin".equals(network) || "MoPub".equals(network) || "TradPlus".equals(network)) {
            retryBannerWithBackoff(placementId, network, bannerSize, nativeAdType);
        } else {
            retryBannerLoad(placementId, network, bannerSize, nativeAdType);
        }
    }

    private void dispatchInterstitialRetry(String placementId, String network) {
        if ("AppLovin".equals(network) || "MoPub".equals(network) || "TradPlus".equals(network)) {
            retryInterstitialWithBackoff(placementId, network);
        } else {
            retryInterstitialLoad(placementId, network);
        }
    }

    /**
     * Native routing with the same network split; adSize and nativeAdType are passed unchanged to
     * the retried request.
     */
    private void dispatchNativeRetry(String placementId, String network, AdSize adSize, int nativeAdType) {
        if ("AppLovin".equals(network) || "MoPub".equals(network) || "TradPlus".equals(network)) {
            retryNativeWithBackoff(placementId, network, adSize, nativeAdType);
        } else {
            retryNativeLoad(placementId, network, adSize, nativeAdType);
        }
    }

    /**
     * Rewarded routing with the same network split as dispatchAppOpenRetry.
     */
    private void dispatchRewardRetry(String placementId, String network) {
        if ("AppLovin".equals(network) || "MoPub".equals(network) || "TradPlus".equals(network)) {
            retryRewardWithBackoff(placementId, network);
        } else {
            retryRewardLoad(placementId, network);
        }
    }

    /**
     * Schedules one app-open retry with a doubling delay in seconds. With no entry the delay is 2;
     * otherwise it is the stored value times 2, and a stored 0 is raised to 1 first. From a fresh
     * placement the failures wait 2, 4, 8 and 16 s. A successful load sets the stored value back
     * to 1, so the next failure waits 1 × 2 = 2 s again. This path has no retry cap, and its
     * counter only feeds analytics.
     */
    private void retryAppOpenWithBackoff(final String placementId, final String network) {
        boolean isRetrying = false;
        if (appOpenRetrying.containsKey(placementId)) {
            isRetrying = appOpenRetrying.get(placementId);
        }
        // A retry is already scheduled for this placement. Logging and returning keeps repeated
        // failures from stacking several delayed requests.
        if (isRetrying) {
            AnalyticsTracker.getInstance().logRetryPending(placementId, network);

            return;
        }
        appOpenRetrying.put(placementId, true);
        final long startTimeMillis = System.currentTimeMillis();
        int backoff = 2;
        if (appOpenBackoffs.containsKey(placementId)) {
            backoff = appOpenBackoffs.get(placementId);
            if (backoff == 0) {
                backoff = 1;
                appOpenBackoffs.put(placementId, backoff);
            }
            backoff *= 2;
        }
        appOpenBackoffs.put(placementId, backoff);
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        // When the delay ends, the runnable bumps the retry count and stores the elapsed time for
        // analytics. It then clears the loading flag, because requestAppOpenAd returns at once
        // while the flag is true, and clears the pending flag so the next failure can schedule
        // again.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                int retryCount = getAppOpenRetryCount(placementId);
                appOpenRetryCounts.put(placementId, retryCount+1);
                long loadDuration = System.currentTimeMillis() - startTimeMillis;
                appOpenLoadDurations.put(placementId, loadDuration);
                setAppOpenLoading(placementId, false);
                appOpenRetrying.put(placementId, false);

                // isCacheRetry true makes loadAppOpenAd report the count and delay just stored.
                // Passing null as the callback means the caller's cache listener hears only about
                // the first attempt.
                requestAppOpenAd(placementId, network, null, true);
            }
        }, backoff * 1000);
    }

    /**
     * Banner doubling backoff: 2 s with no entry, then 4, 8, 16 s, until a successful load sets
     * the stored value back to 1. It has no pending-retry check, so each failure that reaches it
     * posts its own delayed request, and the loading guard in requestBannerAd decides which of
     * them actually loads.
     */
    private void retryBannerWithBackoff(final String placementId, final String network, final AdSize bannerSize, final int nativeAdType) {
        final long startTimeMillis = System.currentTimeMillis();
        int backoff = 2;
        if (bannerBackoffs.containsKey(placementId)) {
            backoff = bannerBackoffs.get(placementId);
            backoff *= 2;
        }
        bannerBackoffs.put(placementId, backoff);
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The count is bumped only when the retry fires, unlike retryBannerLoad, which
                // bumps it before scheduling.
                int retryCount = getBannerRetryCount(placementId);
                bannerRetryCounts.put(placementId, retryCount+1);
                long loadDuration = System.currentTimeMillis() - startTimeMillis;
                bannerLoadDurations.put(placementId, loadDuration);
                setBannerLoading(placementId, false);

                requestBannerAd(placementId, network, bannerSize, nativeAdType, null, true);
            }
        }, backoff * 1000);
    }

    /**
     * Builds the AdapterManager key by appending "Mediation" to the network name, so "Xyz" becomes
     * "XyzMediation". The one alias in the check is first rewritten to its base network name. A
     * null name becomes "nullMediation" through string concatenation.
     */
    private String resolveAdapterName(String networkName) {
        if ("PrebidMoPub".equals(networkName)) {
            networkName = "MoPub";
        }
        return networkName + "Mediation";
    }

    /**
     * Interstitial doubling backoff, identical in shape to retryAppOpenWithBackoff: 2, 4, 8 s and
     * so on, reset to a base of 1 on success. It has the pending-retry guard and the zero-to-one
     * raise.
     */
    private void retryInterstitialWithBackoff(final String placementId, final String network) {
        boolean isRetrying = false;
        if (interstitialRetrying.containsKey(placementId)) {
            isRetrying = interstitialRetrying.get(placementId);
        }
        if (isRetrying) {
            AnalyticsTracker.getInstance().logRetryPending(placementId, network);

            return;
        }
        interstitialRetrying.put(placementId, true);

        final long startTimeMillis = System.currentTimeMillis();
        int backoffTime = 2;
        if (interstitialBackoffs.containsKey(placementId)) {
            backoffTime = interstitialBackoffs.get(placementId);
            if (backoffTime == 0) {
                backoffTime = 1;
                interstitialBackoffs.put(placementId, backoffTime);
            }
            backoffTime *= 2;
        }
        interstitialBackoffs.put(placementId, backoffTime);
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        // The loading flag is cleared only now, right before requestInterstitialAd. Until then,
        // outside cache calls for this placement are dropped by the loading guard.
        mainHandler.postDelayed(new Runnable() {
            public void run() {
                int retryCount = getInterstitialRetryCount(placementId);
                interstitialRetryCounts.put(placementId, retryCount+1);
                long loadDuration = System.currentTimeMillis() - startTimeMillis;
                interstitialLoadDurations.put(placementId, loadDuration);
                setInterstitialLoading(placementId, false);
                interstitialRetrying.put(placementId, false);

                requestInterstitialAd(placementId, network, null, true);
            }
        }, backoffTime * 1000);
    }

    /**
     * Compares the cached native companion with the cached banner by revenue times 1000; the
     * scaling keeps the order unchanged. A missing ad counts as -1, so any cached ad with
     * non-negative revenue beats an empty slot. For example, native 0.002 gives 2.0 and banner
     * 0.0015 gives 1.5, so native wins. Ties, and the case where both slots are empty, pick
     * banner, which then returns null. Nothing is removed from the cache.
     */
    private AdBase chooseBestAd(String placementId) {
        String nativeBannerPlacementId = AdPlacementManager.getInstance().buildNativeBannerKey(placementId);
        AdBase nativeAd = getNativeAd(nativeBannerPlacementId);
        AdBase bannerAd = getBannerAd(placementId);
        double nativeRevenue = -1;
        if (nativeAd != null) {
            nativeRevenue = nativeAd.getRevenue() * 1000;

        }
        double bannerRevenue = -1;
        if (bannerAd != null) {
            bannerRevenue = bannerAd.getRevenue() * 1000;

        }
        if (nativeRevenue > bannerRevenue) {
            // Records the winner so that a following selectAd takes the same ad that getAdByType
            // returned.
            preferredAdTypes.put(placementId, 2);// native
            return getNativeAd(nativeBannerPlacementId);

        } else {
            preferredAdTypes.put(placementId, 4);// banner
            return getBannerAd(placementId);
        }
    }

    /**
     * Native doubling backoff, the same shape as the banner version: 2, 4, 8 s, no pending guard,
     * reset to a base of 1 by a successful loadNativeAd.
     */
    private void retryNativeWithBackoff(final String placementId, final String network, final AdSize adSize, final int nativeType) {
        final long startTimeMillis = System.currentTimeMillis();
        int backoff = 2;
        if (nativeBackoffs.containsKey(placementId)) {
            backoff = nativeBackoffs.get(placementId);
            backoff *= 2;
        }
        nativeBackoffs.put(placementId, backoff);
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                int retryCount = getNativeRetryCount(placementId);
                nativeRetryCounts.put(placementId, retryCount+1);
                long loadDuration = System.currentTimeMillis() - startTimeMillis;
                nativeLoadDurations.put(placementId, loadDuration);
                setNativeLoading(placementId, false);

                requestNativeAd(placementId, network, adSize, nativeType, null, true);
            }
        }, backoff * 1000);
    }

    /**
     * Rewarded doubling backoff with the pending guard: the first failure waits 2 s, the next 4 s,
     * and so on, until loadRewardedVideoAd succeeds and sets the base back to 1.
     */
    private void retryRewardWithBackoff(final String placementId, final String network) {
        boolean isRetrying = false;
        if (rewardRetrying.containsKey(placementId)) {
            isRetrying = rewardRetrying.get(placementId);
        }
        if (isRetrying) {
            AnalyticsTracker.getInstance().logRetryPending(placementId, network);

            return;
        }
        rewardRetrying.put(placementId, true);

        final long startTimeMillis = System.currentTimeMillis();
        int backoff = 2;
        if (rewardBackoffs.containsKey(placementId)) {
            backoff = rewardBackoffs.get(placementId);
            if (backoff == 0) {
                backoff = 1;
                rewardBackoffs.put(placementId, backoff);
            }
            backoff *= 2;
        }
        rewardBackoffs.put(placementId, backoff);
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        mainHandler.postDelayed(new Runnable() {
            public void run() {
                int retryCount = getRewardRetryCount(placementId);
                rewardRetryCounts.put(placementId, retryCount+1);
                long loadDuration = System.currentTimeMillis() - startTimeMillis;
                rewardLoadDurations.put(placementId, loadDuration);
                setRewardLoading(placementId, false);
                rewardRetrying.put(placementId, false);

                requestRewardedVideoAd(placementId, network, null, true);
            }
        }, backoff * 1000);
    }

    /**
     * Lazy-zero banner retry count, read by retryBannerLoad, by the banner backoff runnable and by
     * loadBannerAd on retries.
     */
    private int getBannerRetryCount(String placementId) {
        int retryCount = 0;
        if (bannerRetryCounts.containsKey(placementId)) {
            retryCount = bannerRetryCounts.get(placementId);
        } else {
            bannerRetryCounts.put(placementId, 0);
        }
        return retryCount;
    }

    /**
     * Fixed-delay retry. The count is bumped before scheduling and the request repeats after 3000
     * ms until the count reaches 3. Trace: the first failure moves the count from 0 to 1, the
     * second from 1 to 2, the third from 2 to 3, and the fourth finds 3, resets it to 0, clears
     * loading and stops. That is three retries after the first attempt. A success in between
     * resets the count to 0.
     */
    private void retryAppOpenLoad(final String placementId, final String network) {
        final long startTimeMillis = System.currentTimeMillis();
        int retryCount = getAppOpenRetryCount(placementId);
        if (retryCount == 3) {
            appOpenRetryCounts.put(placementId, 0);
            // Stopping must clear the loading flag; otherwise every later requestAppOpenAd for
            // this placement would return at once.
            setAppOpenLoading(placementId, false);

            return;
        }
        SdkLog.logSdk("[ThirdSpecialManagerHelper] work for pid:" + placementId + ",third load retry ready,retry time:" + retryCount);
        appOpenRetryCounts.put(placementId, retryCount+1);
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        // Only the elapsed time is stored here, since the count was already bumped. Clearing
        // loading first lets requestAppOpenAd accept its own retry.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                long loadDuration = System.currentTimeMillis() - startTimeMillis;
                appOpenLoadDurations.put(placementId, loadDuration);
                setAppOpenLoading(placementId, false);

                requestAppOpenAd(placementId, network, null, true);
            }
        }, 3000);
    }

    /**
     * Banner fixed path with the same cap of three retries. Here the log line comes before the cap
     * check, so it is also written on the call that stops.
     */
    private void retryBannerLoad(final String placementId, final String network, final AdSize bannerSize, final int nativeAdType) {
        final long startTimeMillis = System.currentTimeMillis();
        int retryCount = getBannerRetryCount(placementId);
        SdkLog.logSdk("[ThirdSpecialManagerHelper] work for pid:" + placementId + ",third load retry ready,retry time:" + retryCount);
        if (retryCount == 3) {
            bannerRetryCounts.put(placementId, 0);
            setBannerLoading(placementId, false);

            return;
        }
        bannerRetryCounts.put(placementId, retryCount+1);
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                long loadDuration = System.currentTimeMillis() - startTimeMillis;
                bannerLoadDurations.put(placementId, loadDuration);
                setBannerLoading(placementId, false);

                requestBannerAd(placementId, network, bannerSize, nativeAdType, null, true);
            }
        }, 3000);
    }

    /**
     * Runs the actual app-open load after the bid step. Analytics get one record at the start
     * (status -1) and one result record (1 for success, 0 for failure). Each carries the retry
     * count and last retry delay, both 0 when this is not a retry. Result records also carry the
     * time measured from just before the loader call. The retry values are read once into finals,
     * so the records describe this attempt.
     */
    private void loadAppOpenAd(final String placementId, final String network, SDKBidResponseEntity bidResponse, final OnAdCacheStartListener cacheCallback, final boolean isReqRetry) {
        SdkLog.logSdk("[ThirdSpecialManagerHelper] work for pid:" + placementId + ",third appOpen load start");
        int retryCount = 0;
        long retryLoadDuration = 0;
        if (isReqRetry) {
            retryCount = getAppOpenRetryCount(placementId);
            retryLoadDuration = getAppOpenLoadDuration(placementId);
        }
        // A missing ad unit does not stop the load; only the logged id becomes an empty string.
        AdUnitEntity adUnitEntity = AdConfigManager.getInstance().getAdUnit(placementId, network);
        String adUnitId = "";
        if (adUnitEntity != null) {
            adUnitId = adUnitEntity.getAdUnitId();
        }
        AnalyticsTracker.getInstance().logRcThirdMediationRequest(placementId, adUnitId, -1, isReqRetry, retryCount, retryLoadDuration, 0, "");

        final long startTime = System.currentTimeMillis();
        final int retryTime = retryCount;
        final long loadDuration = retryLoadDuration;
        final String adUnitIdCopy = adUnitId;

        MediationLoader appOpenLoad = new MediationLoader();
        // bidResponse may come from a failed bid; the loader receives it either way.
        appOpenLoad.requestAppOpen(network, placementId, bidResponse, isReqRetry, new LoadCallback<AppOpenAd2>() {
            @Override
            public void onSuccess(AppOpenAd2 appOpenAd2) {
                SdkLog.logSdk("[ThirdSpecialManagerHelper] work for pid:" + placementId + ",third load success -- appOpen:" + appOpenAd2);
                // A success callback with a null ad counts as a failure: it is logged with the
                // text "-1adEntity is null" and retried, but cacheCallback.startFailed is not
                // called.
                if (appOpenAd2 != null) {
                    long consumeTime = System.currentTimeMillis() - startTime;
                    AnalyticsTracker.getInstance().logRcThirdMediationRequest(placementId, adUnitIdCopy, 1, isReqRetry, retryTime, loadDuration, consumeTime, "");
                    //cache appOpen
                    appOpenAds.put(placementId, appOpenAd2);

                    // Success clears loading, zeroes the fixed-path count and sets any backoff
                    // base back to 1, so the next failure starts again at retry 0 or a 2 s delay.
                    setAppOpenLoading(placementId, false);
                    appOpenRetryCounts.put(placementId, 0);
                    resetAppOpenBackoff(placementId);
                    //listener back
                    if (cacheCallback != null) {
                        cacheCallback.startSuccess();
                    }
                    // The wait listener fires after the cache listener, and only on this success
                    // path.
                    notifyWaitBack(placementId);
                } else {
                    long consumeTime = System.currentTimeMillis() - startTime;
                    AnalyticsTracker.getInstance().logRcThirdMediationRequest(placementId, adUnitIdCopy, 0, isReqRetry, retryTime, loadDuration, consumeTime, "-1" + "adEntity is null");

                    dispatchAppOpenRetry(placementId, network);
                }
            }

            @Override
            public void onFailed(int code, String errorMessage) {
                // On failure the cache listener hears first, then analytics records the code and
                // message joined without a separator (code 3 and "timeout" give "3timeout"), then
                // a retry is dispatched. The loading flag stays true until that retry fires or the
                // fixed path stops.
                SdkLog.logSdk("[ThirdSpecialManagerHelper] work for pid:" + placementId + ",third load appOpen fail -- code:" + code + ",message:" + errorMessage);
                long consumeTime = System.currentTimeMillis() - startTime;
                //listener back
                if (cacheCallback != null) {
                    cacheCallback.startFailed(code, errorMessage);
                }
                AnalyticsTracker.getInstance().logRcThirdMediationRequest(placementId, adUnitIdCopy, 0, isReqRetry, retryTime, loadDuration, consumeTime, code + errorMessage);
                dispatchAppOpenRetry(placementId, network);
            }
        });
    }

    /**
     * Interstitial fixed path: three retries 3000 ms apart, then the count resets to 0 and the
     * loading flag is cleared.
     */
    private void retryInterstitialLoad(final String placementId, final String network) {
        final long startTimeMillis = System.currentTimeMillis();
        int retryCount = getInterstitialRetryCount(placementId);
        if (retryCount == 3) {
            interstitialRetryCounts.put(placementId, 0);
            setInterstitialLoading(placementId, false);

            return;
        }
        SdkLog.logSdk("[ThirdSpecialManagerHelper] work for pid:" + placementId + ",third load retry ready,retry time:" + retryCount);
        interstitialRetryCounts.put(placementId, retryCount+1);
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        mainHandler.postDelayed(new Runnable() {
            public void run() {
                long loadDuration = System.currentTimeMillis() - startTimeMillis;
                interstitialLoadDurations.put(placementId, loadDuration);
                setInterstitialLoading(placementId, false);

                requestInterstitialAd(placementId, network, null, true);
            }
        }, 3000);
    }

    /**
     * Native fixed path. The log is written before the cap check, as in retryBannerLoad, and the
     * retry keeps the same adSize and nativeType.
     */
    private void retryNativeLoad(final String placementId, final String network, final AdSize adSize, final int nativeType) {
        final long startTimeMillis = System.currentTimeMillis();
        int retryCount = getNativeRetryCount(placementId);
        SdkLog.logSdk("[ThirdSpecialManagerHelper] work for pid:" + placementId + ",third load retry ready,retry time:" + retryCount);
        if (retryCount == 3) {
            nativeRetryCounts.put(placementId, 0);
            setNativeLoading(placementId, false);

            return;
        }
        nativeRetryCounts.put(placementId, retryCount+1);
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                long loadDuration = System.currentTimeMillis() - startTimeMillis;
                nativeLoadDurations.put(placementId, loadDuration);
                setNativeLoading(placementId, false);

                requestNativeAd(placementId, network, adSize, nativeType, null, true);
            }
        }, 3000);
    }

    /**
     * Rewarded fixed path: the count is bumped up front, the request repeats after 3 s, and the
     * retries stop at a count of 3.
     */
    private void retryRewardLoad(final String placementId, final String network) {
        final long startTimeMillis = System.currentTimeMillis();
        int retryCount = getRewardRetryCount(placementId);
        if (retryCount == 3) {
            rewardRetryCounts.put(placementId, 0);
            setRewardLoading(placementId, false);

            return;
        }
        SdkLog.logSdk("[ThirdSpecialManagerHelper] work for pid:" + placementId + ",third load retry ready,retry time:" + retryCount);
        rewardRetryCounts.put(placementId, retryCount+1);
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        mainHandler.postDelayed(new Runnable() {
            public void run() {
                long loadDuration = System.currentTimeMillis() - startTimeMillis;
                rewardLoadDurations.put(placementId, loadDuration);
                setRewardLoading(placementId, false);

                requestRewardedVideoAd(placementId, network, null, true);
            }
        }, 3000);
    }

    /**
     * Reloads the native slot using the ad size and native type saved in the placement's request
     * config, and does nothing when no config exists. Unlike the full-screen refreshes, it does
     * not check the showing flag.
     */
    @SuppressLint("WrongConstant")
    private void refreshNativeAd(String network, String placementId) {
        //cache native ad
        ConfigRequestTempEntity nativeRequest = AdConfigManager.getInstance().getRequestConfig(placementId);
        if (nativeRequest != null) {
            cacheNativeAd(placementId, network, nativeRequest.getAdSize(), nativeRequest.getNativeType(), null);
        }
    }

    /**
     * Called by isAdAvailable when the interstitial slot is empty or stale. While a show is in
     * progress no reload starts here; the show's close and error callbacks reload instead. The
     * config is only tested for null and its fields are not used.
     */
    private void refreshInterstitialAd(String network, String placementId) {
        // skip while an ad of this placement is showing
        if (isShowing(placementId)) {
            return;
        }
        ConfigRequestTempEntity interRequest = AdConfigManager.getInstance().getRequestConfig(placementId);
        if (interRequest != null) {
            cacheInterstitialAd(placementId, network, null);
        }
    }

    /**
     * Rewarded load with the same request, result and retry handling as loadAppOpenAd. The one
     * difference is the user-layer branch, which can replace the ad unit id before it is read for
     * analytics.
     */
    private void loadRewardedVideoAd(final String placementId, final String network, SDKBidResponseEntity bidResponse,
                                     OnAdCacheStartListener cacheCallback, final boolean isReqRetry) {
        SdkLog.logSdk("[ThirdSpecialManagerHelper] work for pid:" + placementId + ",third reward load start");
        int retryCount = 0;
        long retryLoadDuration = 0;
        if (isReqRetry) {
            retryCount = getRewardRetryCount(placementId);
            retryLoadDuration = getRewardLoadDuration(placementId);
        }
        AdUnitEntity adUnitEntity = AdConfigManager.getInstance().getAdUnit(placementId, network);
        String adUnitId = "";
        if (adUnitEntity != null) {
            // Calls equals on network, so network must not be null on this path. For that one
            // network, when remote config enables the user layer for the placement, the id from
            // AdUnitIdProvider is written into the AdUnitEntity.
            if (network.equals("AppLovin")) {
                if (RemoteConfigManager.getInstance().isUserLayerEnable(placementId)) {
                    SdkLog.logSdk("[ThirdSpecialManagerHelper]word for pid:" + placementId + ", user layer: true");
                    adUnitEntity.setAdUnitId(AdUnitIdProvider.getInstance().getAdUnitId(placementId));
                    SdkLog.logSdk("reward third fetch adUnitId:" + adUnitId);
                }
            }
            adUnitId = adUnitEntity.getAdUnitId();
        }
        AnalyticsTracker.getInstance().logRcThirdMediationRequest(placementId, adUnitId, -1, isReqRetry, retryCount, retryLoadDuration, 0, "");

        final long loadTime = System.currentTimeMillis();
        final int retryTime = retryCount;
        final long loadDuration = retryLoadDuration;
        final String adUnitIdCopy = adUnitId;

        new MediationLoader().requestRewardedVideo(network, placementId, bidResponse, isReqRetry, new LoadCallback<RewardedVideoAd>() {
            @Override
            public void onSuccess(RewardedVideoAd rewardedVideoAd) {
                SdkLog.logSdk("[ThirdSpecialManagerHelper] work for pid:" + placementId + "," +
                        "third load success -- rewardedVideo:" + rewardedVideoAd);
                if (rewardedVideoAd != null) {
                    long consumeTime = System.currentTimeMillis() - loadTime;
                    AnalyticsTracker.getInstance().logRcThirdMediationRequest(placementId, adUnitIdCopy,
                            1, isReqRetry, retryTime, loadDuration, consumeTime, "");

                    // Caching the ad and clearing loading together means the next isAdAvailable
                    // sees the ad and the next cache call is not dropped.
                    rewardedVideoAds.put(placementId, rewardedVideoAd);
                    setRewardLoading(placementId, false);
                    rewardRetryCounts.put(placementId, 0);
                    resetRewardBackoff(placementId);

                    if (cacheCallback != null) {
                        cacheCallback.startSuccess();
                    }
                    notifyWaitBack(placementId);
                } else {
                    long consumeTime = System.currentTimeMillis() - loadTime;
                    AnalyticsTracker.getInstance().logRcThirdMediationRequest(placementId, adUnitIdCopy,
                            0, isReqRetry, retryTime, loadDuration, consumeTime, "-1" + "adEntity is null");
                    // A null ad takes the failure route without notifying cacheCallback, as in the
                    // other load methods.
                    dispatchRewardRetry(placementId, network);
                }
            }

            @Override
            public void onFailed(int code, String errorMessage) {
                SdkLog.logSdk("[ThirdSpecialManagerHelper] work for pid:" + placementId + ",third load rewardedVideo fail -- code:" + code + ",message:" + errorMessage);
                long consumeTime = System.currentTimeMillis() - loadTime;
                AnalyticsTracker.getInstance().logRcThirdMediationRequest(placementId, adUnitIdCopy,
                        0, isReqRetry, retryTime, loadDuration, consumeTime, code + errorMessage);
                if (cacheCallback != null) {
                    cacheCallback.startFailed(code, errorMessage);
                }
                // Failure order here: analytics first, then the cache listener, then the retry
                // dispatch.
                dispatchRewardRetry(placementId, network);
            }
        });

    }

    /**
     * Reloads the rewarded slot when a request config exists and no rewarded show of this
     * placement is in progress.
     */
    private void refreshRewardedVideoAd(String network, String placementId) {
        // skip while an ad of this placement is showing
        if (isShowing(placementId)) {
            return;
        }
        //cache rewarded video ad
        ConfigRequestTempEntity rewardRequest = AdConfigManager.getInstance().getRequestConfig(placementId);
        if (rewardRequest != null) {
            cacheRewardedVideoAd(placementId, network, null);
        }
    }

    /**
     * Entry point for every rewarded load, first or retry. It returns at once while a load is in
     * flight, otherwise marks the placement as loading and asks for a bid. Both bid outcomes
     * continue to loadRewardedVideoAd, so a failed bid never stops the load.
     */
    private void requestRewardedVideoAd(final String placementId, final String network,
                                        final OnAdCacheStartListener cacheCallback, final boolean isCacheRetry) {
        if (isRewardLoading(placementId)) {
            SdkLog.logSdk("[ThirdSpecialManagerHelper] work for pid:" + placementId + ",third reward loading,return");
            return;
        }
        setRewardLoading(placementId, true);

        BidManager.getInstance().requestBid(5, network, placementId, null, new BidCallback() {
            @Override
            public void onBidSuccess(SDKBidResponseEntity bidResponse) {
                loadRewardedVideoAd(placementId, network, bidResponse, cacheCallback, isCacheRetry);
            }

            @Override
            public void onBidFailed(SDKBidResponseEntity bidResponse, int errorCode, String errorMessage) {
                loadRewardedVideoAd(placementId, network, bidResponse, cacheCallback, isCacheRetry);
            }
        });

    }

    /**
     * Reloads through preloadAppOpenAd, which also rewrites the stored network name. The refresh
     * is skipped while showing or when no request config exists.
     */
    private void refreshAppOpenAd(String network, String placementId) {
        // skip while an ad of this placement is showing
        if (isShowing(placementId)) {
            return;
        }
        ConfigRequestTempEntity appOpenRequest = AdConfigManager.getInstance().getRequestConfig(placementId);
        //cache app open ad
        if (appOpenRequest != null) {
            preloadAppOpenAd(placementId, network, null);
        }
    }

    /**
     * Reloads the banner with the size and native type from the request config. It does not check
     * the showing flag, and it does nothing without a config.
     */
    private void refreshBannerAd(String network, String placementId) {
        //cache banner ad
        ConfigRequestTempEntity bannerRequest = AdConfigManager.getInstance().getRequestConfig(placementId);
        if (bannerRequest != null) {
            cacheBannerAd(placementId, network, bannerRequest.getAdSize(), bannerRequest.getNativeType(), null);
        }
    }

    /**
     * Runs when a show timer runs out without a close callback cancelling it. It resets the
     * network's adapter if one is registered and clears the showing flag, so isShowing stops
     * blocking refreshes of the placement.
     */
    private void onShowTimeout(String placementId, String network) {
        SdkLog.logSdk("[ThirdSpecialManagerHelper] work for pid:" + placementId + ",show timeout,thinking close,reset state.");
        String mediationName = resolveAdapterName(network);
        AbstractAdapter mediation = AdapterManager.getInstance().getAdapter(mediationName);
        if (mediation != null) {
            mediation.resetAdapter();
        }
        setShowing(placementId, false);
    }

    /**
     * Returns false whenever the SDK config disables show state, whatever the map holds. With show
     * state enabled, an unknown placement is also false.
     */
    private boolean isShowing(String placementId) {
        boolean result = false;
        if (AdSdkFacade.getInstance().getConfig().isShowStateEnabled()) {
            if (showing.containsKey(placementId)) {
                result = showing.get(placementId);
            }
        }
        return result;
    }

    /**
     * Sets the base to 1 instead of removing it, so the next backoff is 1 × 2 = 2 s, the same as
     * for a fresh placement. Placements that never took the backoff path get no entry.
     */
    private void resetAppOpenBackoff(String placementId) {
        if (appOpenBackoffs.containsKey(placementId)) {
            appOpenBackoffs.put(placementId, 1);
        }
    }

    /**
     * Peek at the cached app-open ad; takeAppOpenAd removes it.
     */
    private AppOpenAd2 getAppOpenAd(String placementId) {
        AppOpenAd2 resp = null;
        if (appOpenAds.containsKey(placementId)) {
            resp = appOpenAds.get(placementId);
        }
        return resp;
    }

    /**
     * Banner backoff base reset on success; it only applies once a banner backoff has happened.
     */
    private void resetBannerBackoff(String placementId) {
        if (bannerBackoffs.containsKey(placementId)) {
            bannerBackoffs.put(placementId, 1);
        }
    }

    /**
     * Last app-open retry delay in ms, read by loadAppOpenAd for analytics; 0 and inserted when
     * absent.
     */
    private long getAppOpenLoadDuration(String placementId) {
        long duration = 0;
        if (appOpenLoadDurations.containsKey(placementId)) {
            duration = appOpenLoadDurations.get(placementId);
        } else {
            appOpenLoadDurations.put(placementId, duration);
        }
        return duration;
    }

    /**
     * Interstitial backoff base reset, called from a successful loadInterstitialAd.
     */
    private void resetInterstitialBackoff(String placementId) {
        if (interstitialBackoffs.containsKey(placementId)) {
            interstitialBackoffs.put(placementId, 1);
        }
    }

    /**
     * Lazy-zero app-open retry count shared by both retry paths and by loadAppOpenAd.
     */
    private int getAppOpenRetryCount(String placementId) {
        int retryCount = 0;
        if (appOpenRetryCounts.containsKey(placementId)) {
            retryCount = appOpenRetryCounts.get(placementId);
        } else {
            appOpenRetryCounts.put(placementId, 0);
        }
        return retryCount;
    }

    /**
     * Native backoff base reset, called from a successful loadNativeAd.
     */
    private void resetNativeBackoff(String placementId) {
        if (nativeBackoffs.containsKey(placementId)) {
            nativeBackoffs.put(placementId, 1);
        }
    }

    /**
     * Peeks at the cached ad that matches the placement's ad type from AdPlacementManager: 5 reads
     * the interstitial map, 2 the native map, 3 the rewarded map, 7 the app-open map, and 4 the
     * banner map. For type 4, when remote config shows native on banner placements, the result is
     * the higher-revenue of the banner and its native companion. Nothing is removed. An unknown
     * placement or any other type returns null.
     */
    public AdBase getAdByType(String placementId) {
        AdBase baseAd = null;
        PlacementEntity placementEntity = AdPlacementManager.getInstance().getPlacement(placementId);
        if (placementEntity != null) {
            int adType = placementEntity.getAdType();
            if (adType == 5) {
                baseAd = getInterstitialAd(placementId);
            } else if (adType == 2) {
                baseAd = getNativeAd(placementId);
            } else if (adType == 4) {
                boolean showNative = RemoteConfigManager.getInstance().isNativeShowOnBannerPlacement(placementId);
                if (showNative) {
                    //load banner ad and native ad,then show ad which has higher ecpm,
                    baseAd = chooseBestAd(placementId);
                } else {
                    baseAd = getBannerAd(placementId);
                }
            } else if (adType == 3) {
                baseAd = getRewardedVideoAd(placementId);

            } else if (adType == 7) {
                baseAd = getAppOpenAd(placementId);
            }
        }
        return baseAd;
    }

    /**
     * Peek at the cached banner; takeBannerAd and selectAd remove it.
     */
    private BannerAd getBannerAd(String placementId) {
        BannerAd adResp = null;
        if (banners.containsKey(placementId)) {
            adResp = banners.get(placementId);
        }
        return adResp;
    }

    /**
     * Rewarded backoff base reset, called from a successful loadRewardedVideoAd.
     */
    private void resetRewardBackoff(String placementId) {
        if (rewardBackoffs.containsKey(placementId)) {
            rewardBackoffs.put(placementId, 1);
        }
    }

    /**
     * Writes the raw flag. Whether it has any effect depends on the show-state setting checked in
     * isShowing.
     */
    private void setShowing(String placementId, boolean showing) {
        this.showing.put(placementId, showing);
    }

    /**
     * Last banner retry delay in ms for analytics; 0 and inserted when absent.
     */
    private long getBannerLoadDuration(String placementId) {
        long duration = 0;
        if (bannerLoadDurations.containsKey(placementId)) {
            duration = bannerLoadDurations.get(placementId);
        } else {
            bannerLoadDurations.put(placementId, duration);
        }
        return duration;
    }

    private void setAppOpenLoading(String placementId, Boolean status) {
        appOpenLoading.put(placementId, status);
    }

    private void setBannerLoading(String placementId, Boolean status) {
        bannerLoading.put(placementId, status);
    }

    /**
     * Creates the single instance on first use, with no locking; later calls return the same
     * object.
     */
    public static AdCacheManager getInstance() {
        if (instance == null) {
            instance = new AdCacheManager();
        }
        return instance;
    }

    private void setInterstitialLoading(String placementId, Boolean status) {
        interstitialLoading.put(placementId, status);
    }

    /**
     * Peek at the cached interstitial; takeInterstitialAd removes it.
     */
    private InterstitialAd2 getInterstitialAd(String placementId) {
        InterstitialAd2 adResp = null;
        if (interstitialAds.containsKey(placementId)) {
            adResp = interstitialAds.get(placementId);
        }
        return adResp;
    }

    private void setNativeLoading(String placementId, Boolean status) {
        nativeLoading.put(placementId, status);
    }

    /**
     * Last interstitial retry delay in ms, read by loadInterstitialAd for analytics; 0 and
     * inserted when absent.
     */
    private long getInterstitialLoadDuration(String placementId) {
        long duration = 0;
        if (interstitialLoadDurations.containsKey(placementId)) {
            duration = interstitialLoadDurations.get(placementId);
        } else {
            interstitialLoadDurations.put(placementId, duration);
        }
        return duration;
    }

    /**
     * The name stored here is read back by takeBannerAd and takeNativeAd to choose the network for
     * their reloads. Only the public cache and preload methods write it; retries do not.
     */
    private void setNetworkName(String placementId, String name) {
        AdConfigManager.getInstance().setNetworkName(placementId, name);
    }

    /**
     * Shows the cached app-open ad in this order: mark showing, take the ad (which empties the
     * slot), look up the adapter, start the timeout, call the adapter. Either early exit clears
     * showing and reports code -1, and the slot is left empty. The wrapper callback clears showing
     * and reloads on error and on close, and forwards each event to the caller's callback when
     * that callback is non-null.
     */
    public void showAppOpenAd(final String network, final String placementId, final OpenAdEventCallback callback) {
        setShowing(placementId, true);
        SdkLog.logSdk("[ThirdSpecialManagerHelper]work for pid:" + placementId + ",showAppOpenAd state:" + isShowing(placementId));
        AppOpenAd2 showAd = takeAppOpenAd(placementId);
        if (showAd == null) {
            setShowing(placementId, false);
            if (callback != null) {
                callback.onAdShowError(-1, "ad source is null");
            }
            return;
        }
        String mediationName = toMediationName(network);
        AbstractAdapter mediation = AdapterManager.getInstance().getAdapter(mediationName);
        // A missing adapter means the ad taken just before is dropped; the slot stays null until a
        // later cache or isAdAvailable call reloads it.
        if (mediation == null) {
            setShowing(placementId, false);
            if (callback != null) {
                callback.onAdShowError(-1, "network not support");
            }
            return;
        }
        try {
            // The timer starts before the adapter call, so a show that never reports close still
            // ends the showing state through onShowTimeout.
            startAppOpenTimer(placementId, network);
            mediation.showAdapterAppOpenAd(showAd, new OpenAdEventCallback() {
                @Override
                public void onAdShowError(int code, String message) {
                    setShowing(placementId, false);
                    // A show error immediately starts a new app-open load for the same placement
                    // and network.
                    preloadAppOpenAd(placementId, network, null);
                    SdkLog.logSdk("[ThirdSpecialManagerHelper] work for pid:" + placementId + ",appOpen onAppOpenAdsError code:" + code + ",message:" + message);
                    if (callback != null) {
                        callback.onAdShowError(code, message);
                    }
                }

                @Override
                public void onAdImpression() {
                    if (callback != null) {
                        callback.onAdImpression();
                    }
                }

                @Override
                public void onAdClicked() {
                    if (callback != null) {
                        callback.onAdClicked();
                    }
                }

                @Override
                public void onAdClosed() {
                    // On close the method clears showing and stops the timer first, then requests
                    // a prebid unless remote config asks for bidding to load before show, then
                    // reloads the slot, and finally tells the caller.
                    setShowing(placementId, false);
                    cancelAppOpenTimer();
                    if (!RemoteConfigManager.getInstance().isNoxBiddingLoadBeforeShow()) {
                        BiddingManager.getInstance().requestPrebidAsync(placementId, BiddingManager.getInstance().getAdSize(placementId));
                    }
                    preloadAppOpenAd(placementId, network, null);
                    SdkLog.logSdk("[ThirdSpecialManagerHelper] work for pid:" + placementId + ",appOpen onAppOpenAdClose");
                    if (callback != null) {
                        callback.onAdClosed();
                    }
                }
            });
        } catch (Error | Exception e) {
            // Both Errors and Exceptions thrown by the adapter call are caught and become code -1
            // "Adapter Exception", followed by a reload.
            e.printStackTrace();
            setShowing(placementId, false);
            preloadAppOpenAd(placementId, network, null);
            if (callback != null) {
                callback.onAdShowError(-1, "Adapter Exception");
            }
        }
    }

    /**
     * Interstitial version of showAppOpenAd with the same order and early exits. Its wrapper also
     * sends impression details, clicks and show errors to AnalyticsTracker, using the source ids
     * of the ad that was taken.
     */
    public void showInterstitialAd(final String network, final String placementId, final OnInterstitialShowListener showListener) {
        setShowing(placementId, true);
        SdkLog.logSdk("[ThirdSpecialManagerHelper]work for pid:" + placementId + ",showInterstitialAd state:" + isShowing(placementId));
        InterstitialAd2 showAd = takeInterstitialAd(placementId);
        if (showAd == null) {
            setShowing(placementId, false);
            if (showListener != null) {
                showListener.onInterstitialError(-1, "ad source is null");
            }
            return;
        }
        String mediationName = toMediationName(network);
        AbstractAdapter mediation = AdapterManager.getInstance().getAdapter(mediationName);
        if (mediation == null) {
            setShowing(placementId, false);
            if (showListener != null) {
                showListener.onInterstitialError(-1, "network not support");
            }
            return;
        }
        try {
            startInterstitialTimer(placementId, network);
            mediation.showAdapterInterstitialAd(showAd, new InterstitialShowListener() {
                @Override
                public void onInterstitialImpression() {
                    // showAd is captured by the callbacks, so analytics describe the ad that is
                    // actually being shown even after the slot has been reloaded.
                    AnalyticsTracker.getInstance().logRcThirdMediationShowDetail(placementId, showAd.getNetworkSourceName(), showAd.getSourceId(), showAd.getRealSourceName(), showAd.getRealSourceId());
                    SdkLog.logSdk("[ThirdSpecialManagerHelper] work for pid:" + placementId + ",interstitial onInterstitialImpression");
                    if (showListener != null) {
                        showListener.onInterstitialImpression();
                    }
                }

                @Override
                public void onInterstitialError(int code, String message) {
                    setShowing(placementId, false);
                    // The reload is requested before the caller hears of the error, so a fresh
                    // load may already be underway when the listener runs.
                    cacheInterstitialAd(placementId, network, null);
                    AnalyticsTracker.getInstance().logRcThirdMediationShowError(placementId, showAd.getSourceId(), code + message);
                    SdkLog.logSdk("[ThirdSpecialManagerHelper] work for pid:" + placementId + ",interstitial onInterstitialError code:" + code + ",message:" + message);
                    if (showListener != null) {
                        showListener.onInterstitialError(code, message);
                    }
                }

                @Override
                public void onInterstitialClose() {
                    // Clearing showing before cacheInterstitialAd matters when show state is
                    // enabled, because refreshInterstitialAd skips placements that are still
                    // showing.
                    setShowing(placementId, false);
                    cancelInterstitialTimer();

                    if (!RemoteConfigManager.getInstance().isNoxBiddingLoadBeforeShow()) {
                        BiddingManager.getInstance().requestPrebidAsync(placementId, BiddingManager.getInstance().getAdSize(placementId));
                    }
                    cacheInterstitialAd(placementId, network, null);
                    SdkLog.logSdk("[ThirdSpecialManagerHelper] work for pid:" + placementId + ",interstitial onInterstitialClose");
                    if (showListener != null) {
                        showListener.onInterstitialClose();
                    }
                }

                @Override
                public void onInterstitialClick() {
                    AnalyticsTracker.getInstance().logRcThirdMediationClick(placementId, showAd.getSourceId());
                    SdkLog.logSdk("[ThirdSpecialManagerHelper] work for pid:" + placementId + ",interstitial onInterstitialClick");
                    if (showListener != null) {
                        showListener.onInterstitialClick();
                    }
                }
            });
        } catch (Error | Exception e) {
            e.printStackTrace();
            setShowing(placementId, false);
            cacheInterstitialAd(placementId, network, null);
            if (showListener != null) {
                showListener.onInterstitialError(-1, "Adapter Exception");
            }
        }
    }

    /**
     * Rewarded version of showAppOpenAd. Show start, click and error are logged to analytics, and
     * a reward is also reported to the rewarded context kept in ContextRegistry.
     */
    public void showRewardedVideoAd(final String network, final String placementId, final OnRewardedVideoShowListener showListener) {
        setShowing(placementId, true);
        SdkLog.logSdk("[ThirdSpecialManagerHelper]work for pid:" + placementId + ",showRewardedVideoAd state:" + isShowing(placementId));
        RewardedVideoAd showAd = takeRewardedVideoAd(placementId);
        if (showAd == null) {
            setShowing(placementId, false);
            if (showListener != null) {
                showListener.onRewardedVideoError(-1, "ad source is null");
            }
            return;
        }
        String mediationName = toMediationName(network);
        AbstractAdapter mediation = AdapterManager.getInstance().getAdapter(mediationName);
        if (mediation == null) {
            setShowing(placementId, false);
            if (showListener != null) {
                showListener.onRewardedVideoError(-1, "network not support");
            }
            return;
        }
        try {
            startRewardTimer(placementId, network);
            mediation.showAdapterRewardedVideo(showAd, new VideoAdCallback() {
                @Override
                public void onVideoStart() {
                    SdkLog.logSdk("[ThirdSpecialManagerHelper]work for pid:" + placementId + ",mediation reward start");
                    AnalyticsTracker.getInstance().logRcThirdMediationShow(placementId, showAd.getSourceId());
                    if (showListener != null) {
                        showListener.onRewardedVideoStart();
                    }
                }

                @Override
                public void onVideoError(int error, String message) {
                    setShowing(placementId, false);
                    // The reload starts before the caller is told of the error; the timer is not
                    // cancelled here.
                    cacheRewardedVideoAd(placementId, network, null);
                    AnalyticsTracker.getInstance().logRcThirdMediationShowError(placementId, showAd.getSourceId(), error + message);
                    SdkLog.logSdk("[ThirdSpecialManagerHelper]work for pid:" + placementId + ",mediation reward error,code:" + error + ",message:" + message);
                    if (showListener != null) {
                        showListener.onRewardedVideoError(error, message);
                    }
                }

                @Override
                public void onVideoClick() {
                    SdkLog.logSdk("[ThirdSpecialManagerHelper]work for pid:" + placementId + ",mediation reward click");
                    AnalyticsTracker.getInstance().logRcThirdMediationClick(placementId, showAd.getSourceId());
                    if (showListener != null) {
                        showListener.onRewardedVideoClick();
                    }
                }

                // The rewardName and placementId parameters come from the adapter. This
                // placementId shadows the show's own id, so the log line and markRewarded use the
                // id the adapter supplied.
                @Override
                public void onVideoAdEvent(String rewardName, String placementId) {
                    SdkLog.logSdk("[ThirdSpecialManagerHelper]work for pid:" + placementId + ",mediation reward rewarded");
                    // The rewarded context is looked up by string key; when it is absent, only the
                    // caller's listener learns of the reward.
                    RewardedContext rewardContext = (RewardedContext) ContextRegistry.get("aiad_rewarded_context");
                    if (rewardContext != null) {
                        rewardContext.markRewarded(placementId);
                    }
                    if (showListener != null) {
                        showListener.onRewardedVideoRewarded(rewardName);
                    }
                }

                @Override
                public void onVideoClose() {
                    // Close clears showing and cancels the timer before reloading, so the reload
                    // is not skipped by isShowing and the timer cannot later reset the adapter for
                    // this show.
                    setShowing(placementId, false);
                    cancelRewardTimer();
                    cacheRewardedVideoAd(placementId, network, null);
                    SdkLog.logSdk("[ThirdSpecialManagerHelper]work for pid:" + placementId + ",mediation reward close");
                    if (showListener != null) {
                        showListener.onRewardedVideoClose();
                    }
                }

                @Override
                public void onVideoFinish() {
                    SdkLog.logSdk("[ThirdSpecialManagerHelper]work for pid:" + placementId + ",mediation reward finish");
                    if (showListener != null) {
                        showListener.onRewardedVideoFinish();
                    }
                }

                @Override
                public void onVideoPlaying() {
                    SdkLog.logSdk("[ThirdSpecialManagerHelper]work for pid:" + placementId + ",mediation reward playing");
                    if (showListener != null) {
                        showListener.onRewardedVideoPlaying();
                    }
                }
            });
        } catch (Error | Exception e) {
            e.printStackTrace();
            setShowing(placementId, false);
            cacheRewardedVideoAd(placementId, network, null);
            if (showListener != null) {
                showListener.onRewardedVideoError(-1, "Adapter Exception");
            }
        }
    }

    /**
     * 125 * 1000 = 125000 ms in total. The 60000 ms tick interval does nothing, because onTick is
     * empty. Each format has one timer field, replaced on every show once the earlier timer is
     * cancelled, so a timer left by an earlier show cannot end a later one.
     */
    public void startAppOpenTimer(String placementId, String network) {
        cancelAppOpenTimer();
        appOpenTimer = new ShowTimeoutTimer(125 * 1000, 60 * 1000, placementId, network);
        appOpenTimer.start();
    }

    /**
     * Interstitial version of startAppOpenTimer, with the same cancel-then-replace order.
     */
    public void startInterstitialTimer(String placementId, String network) {
        cancelInterstitialTimer();
        interstitialTimer = new ShowTimeoutTimer(125 * 1000, 60 * 1000, placementId, network);
        interstitialTimer.start();
    }

    /**
     * Rewarded version of startAppOpenTimer, with the same cancel-then-replace order.
     */
    public void startRewardTimer(String placementId, String network) {
        cancelRewardTimer();
        rewardTimer = new ShowTimeoutTimer(125 * 1000, 60 * 1000, placementId, network);
        rewardTimer.start();
    }

    /**
     * Reports whether a usable ad is cached and, whenever the answer is false for types 2, 3, 4, 5
     * or 7, empties any stale slot and calls the matching refresh, which may itself skip. Empty
     * ids, unknown placements and other ad types return false without a reload. The placement is
     * read from AdConfigManager, not from AdPlacementManager as in getAdByType.
     */
    public boolean isAdAvailable(String network, String placementId) {
        boolean available = false;
        if (TextUtils.isEmpty(placementId) || TextUtils.isEmpty(network)) {
            return available;
        }
        PlacementEntity placementEntity = AdConfigManager.getInstance().getPlacement(placementId);
        if (placementEntity == null) {
            return false;
        }
        int adType = placementEntity.getAdType();
        if (adType == 2) {
            NativeAd2 nativeAd = getNativeAd(placementId);
            if (nativeAd != null) {
                // A missing adapter leaves available false, so the cached native ad is discarded
                // as though it were invalid.
                AbstractAdapter adapter = AdapterManager.getInstance().getAdapter(toMediationName(network));
                if (adapter != null) {
                    available = adapter.isAdapterNativeAdValid(nativeAd);
                }
                if (!available) {
                    nativeAds.put(placementId, null);
                    refreshNativeAd(network, placementId);
                }
            } else {
                refreshNativeAd(network, placementId);
            }
        } else if (adType == 4) {
            // Banners are not checked with an adapter. A non-empty ad id counts as usable, subject
            // only to the optional expiry check; with expiry disabled, any banner with an id is
            // available.
            BannerAd bannerAd = getBannerAd(placementId);
            if (bannerAd != null) {
                String cachedId = bannerAd.getAdId();
                if (!TextUtils.isEmpty(cachedId)) {
                    if (RemoteConfigManager.getInstance().isAdExpireEnable(placementId)) {
                        available = !isBannerExpired(bannerAd);
                        if (!available) {
                            banners.put(placementId, null);
                            refreshBannerAd(network, placementId);
                        }

                    } else {
                        available = true;
                    }
                } else {
                    banners.put(placementId, null);
                    refreshBannerAd(network, placementId);
                }

            } else {
                refreshBannerAd(network, placementId);
            }
        } else if (adType == 3) {
            RewardedVideoAd rewardedVideoAd = getRewardedVideoAd(placementId);
            if (rewardedVideoAd != null) {
                String cachedId = rewardedVideoAd.getAdId();
                if (!TextUtils.isEmpty(cachedId)) {
                    // For rewarded video, the adapter decides from the cached ad id and the
                    // placement id. An empty id is treated like an invalid ad: the slot is cleared
                    // and reloaded.
                    AbstractAdapter adapter = AdapterManager.getInstance().getAdapter(toMediationName(network));
                    if (adapter != null) {
                        available = adapter.isAdapterRewardedVideoAvailable(cachedId, placementId);
                    }
                    if (!available) {
                        rewardedVideoAds.put(placementId, null);
                        refreshRewardedVideoAd(network, placementId);
                    }

                } else {
                    rewardedVideoAds.put(placementId, null);
                    refreshRewardedVideoAd(network, placementId);
                }
            } else {
                refreshRewardedVideoAd(network, placementId);
            }
        } else if (adType == 5) {
            InterstitialAd2 interstitialAd = getInterstitialAd(placementId);
            if (interstitialAd != null) {
                String cachedId = interstitialAd.getAdId();
                if (!TextUtils.isEmpty(cachedId)) {
                    // Same adapter-based check for interstitials. A false answer nulls the slot
                    // before refreshInterstitialAd, which is skipped while the placement is
                    // showing.
                    AbstractAdapter adapter = AdapterManager.getInstance().getAdapter(toMediationName(network));
                    if (adapter != null) {
                        available = adapter.isAdapterInterstitialAvailable(cachedId, placementId);
                    }
                    if (!available) {
                        interstitialAds.put(placementId, null);
                        refreshInterstitialAd(network, placementId);
                    }

                } else {
                    interstitialAds.put(placementId, null);
                    refreshInterstitialAd(network, placementId);
                }
            } else {
                refreshInterstitialAd(network, placementId);
            }
        } else if (adType == 7) {
            AppOpenAd2 appOpenAd = getAppOpenAd(placementId);
            if (appOpenAd != null) {
                String cachedId = appOpenAd.getAdId();
                if (!TextUtils.isEmpty(cachedId)) {
                    // App-open validity is asked with the ad id alone, without the placement id.
                    AbstractAdapter adapter = AdapterManager.getInstance().getAdapter(toMediationName(network));
                    if (adapter != null) {
                        available = adapter.isAdapterAppOpenAdAvailable(cachedId);
                    }
                    if (!available) {
                        appOpenAds.put(placementId, null);
                        refreshAppOpenAd(network, placementId);
                    }
                } else {
                    appOpenAds.put(placementId, null);
                    refreshAppOpenAd(network, placementId);
                }
            } else {
                refreshAppOpenAd(network, placementId);
            }
        }
        SdkLog.logSdk("[ThirdSpecialManagerHelper] work for pid:" + placementId + ",has available,adType:" + adType + ",result:" + available);
        return available;
    }

    /**
     * Cancelling a finished or already cancelled CountDownTimer has no effect. The field keeps the
     * old timer until the next start replaces it.
     */
    public void cancelAppOpenTimer() {
        if (appOpenTimer != null) {
            appOpenTimer.cancel();
        }
    }

    public void cancelInterstitialTimer() {
        if (interstitialTimer != null) {
            interstitialTimer.cancel();
        }
    }

    public void cancelRewardTimer() {
        if (rewardTimer != null) {
            rewardTimer.cancel();
        }
    }

    /**
     * Public app-open entry. It records the network name for the placement, then requests as a
     * first attempt (not a retry).
     */
    public void preloadAppOpenAd(final String placementId, final String network, final OnAdCacheStartListener cacheCallback) {
        setNetworkName(placementId, network);
        requestAppOpenAd(placementId, network, cacheCallback, false);
    }

    /**
     * Public because the app-open retry runnables and preloadAppOpenAd both come through here. The
     * loading flag set here makes overlapping calls return until the load finishes or a retry
     * clears it.
     */
    public void requestAppOpenAd(final String placementId, final String network, final OnAdCacheStartListener cacheCallback, final boolean isCacheRetry) {
        if (isAppOpenLoading(placementId)) {
            SdkLog.logSdk("[ThirdSpecialManagerHelper] work for pid:" + placementId + ",third appOpen loading,return");
            return;
        }
        setAppOpenLoading(placementId, true);

        BidManager.getInstance().requestBid(3, network, placementId, null, new BidCallback() {
            @Override
            public void onBidSuccess(SDKBidResponseEntity bidResponse) {
                loadAppOpenAd(placementId, network, bidResponse, cacheCallback, isCacheRetry);

            }

            @Override
            public void onBidFailed(SDKBidResponseEntity bidResponse, int errorCode, String errorMessage) {
                loadAppOpenAd(placementId, network, bidResponse, cacheCallback, isCacheRetry);
            }
        });
    }

    /**
     * Public banner entry: records the network name, then requests as a first attempt with the
     * given size and native type.
     */
    public void cacheBannerAd(final String placementId, final String network, final AdSize bannerSize,
                              final int nativeAdType, final OnAdCacheStartListener cacheCallback) {
        setNetworkName(placementId, network);
        requestBannerAd(placementId, network, bannerSize, nativeAdType, cacheCallback, false);
    }

    /**
     * The banner size is also sent with the bid request, unlike the interstitial, rewarded and
     * app-open requests, which pass null.
     */
    public void requestBannerAd(final String placementId, final String network, final AdSize bannerSize, final int nativeAdType,
                                final OnAdCacheStartListener cacheCallback, final boolean isCacheRetry) {
        if (isBannerLoading(placementId)) {
            SdkLog.logSdk("[ThirdSpecialManagerHelper] work for pid:" + placementId + ",third banner loading,return");
            return;
        }
        setBannerLoading(placementId, true);

        BidManager.getInstance().requestBid(1, network, placementId, bannerSize, new BidCallback() {
            @Override
            public void onBidSuccess(SDKBidResponseEntity bidResponse) {
                loadBannerAd(placementId, network, bannerSize, bidResponse, nativeAdType, cacheCallback, isCacheRetry);
            }

            @Override
            public void onBidFailed(SDKBidResponseEntity bidResponse, int errorCode, String errorMessage) {
                loadBannerAd(placementId, network, bannerSize, bidResponse, nativeAdType, cacheCallback, isCacheRetry);
            }
        });

    }

    /**
     * Removes the cached banner and returns a clone of it, leaving null in the slot. It then
     * reloads from the saved request config unless the stored network name is null or is the one
     * name excluded. When native is shown on banner placements, the native companion is reloaded
     * too, with native type -1. An empty slot returns null and reloads nothing.
     */
    public BannerAd takeBannerAd(String placementId) {
        BannerAd showAd = null;
        if (banners.containsKey(placementId)) {
            BannerAd cache = banners.get(placementId);

            if (cache != null) {
                showAd = (BannerAd) cache.clone();
                banners.put(placementId, null);
                String network = AdConfigManager.getInstance().getNetworkName(placementId);
Log.e("test","pullBannerAd branch:"+network);
                if (network != null) {
                    if (!network.equals("TradPlus")) {
                        // cache again after the ad is taken, except for TradPlus
                        ConfigRequestTempEntity bannerRequest = AdConfigManager.getInstance().getRequestConfig(placementId);
                        if (bannerRequest != null) {
                            // The reload uses the placement id saved in the request config rather
                            // than the argument.
                            cacheBannerAd(bannerRequest.getPlacementId(), network, bannerRequest.getAdSize(), bannerRequest.getNativeType(), null);
                            boolean showNative = RemoteConfigManager.getInstance().isNativeShowOnBannerPlacement(placementId);
                            if (showNative) {
                                String nativePlacementId = AdPlacementManager.getInstance().buildNativeBannerKey(placementId);
                                cacheNativeAd(nativePlacementId, network, bannerRequest.getAdSize(), -1, null);
                            }
                        }

                    }
                }
            }
        }
        return showAd;
    }

    /**
     * Banner load with the same analytics and retry handling as loadAppOpenAd. It also writes the
     * requested size onto the loaded ad before caching it. On failure, the banner show listener
     * registered in MainContext is told before the cache listener.
     */
    public void loadBannerAd(final String placementId, final String network, final AdSize bannerSize, SDKBidResponseEntity bidResponse,
                             final int nativeAdType, final OnAdCacheStartListener cacheCallback, final boolean isReqRetry) {
        SdkLog.logSdk("[ThirdSpecialManagerHelper] work for pid:" + placementId + ",third banner load start");
        int retryCount = 0;
        long retryLoadDuration = 0;
        if (isReqRetry) {
            retryCount = getBannerRetryCount(placementId);
            retryLoadDuration = getBannerLoadDuration(placementId);
        }
        AdUnitEntity adUnitEntity = AdConfigManager.getInstance().getAdUnit(placementId, network);
        String adUnitId = "";
        if (adUnitEntity != null) {
            adUnitId = adUnitEntity.getAdUnitId();
        }
        AnalyticsTracker.getInstance().logRcThirdMediationRequest(placementId, adUnitId, -1, isReqRetry, retryCount, retryLoadDuration, 0, "");

        final long startTime = System.currentTimeMillis();
        final int retryTime = retryCount;
        final long loadDuration = retryLoadDuration;
        final String adUnitIdCopy = adUnitId;
        MediationLoader bannerLoad = new MediationLoader();
        bannerLoad.requestBanner(network, bannerSize, placementId, bidResponse, isReqRetry, new LoadCallback<BannerAd>() {
            @Override
            public void onSuccess(BannerAd bannerAd) {
                SdkLog.logSdk("[ThirdSpecialManagerHelper] work for pid:" + placementId + ",third load success -- banner:" + bannerAd);
                if (bannerAd != null) {
                    long consumeTime = System.currentTimeMillis() - startTime;
                    AnalyticsTracker.getInstance().logRcThirdMediationRequest(placementId, adUnitIdCopy, 1, isReqRetry, retryTime, loadDuration, consumeTime, "");

                    bannerAd.setAdSize(bannerSize);
                    banners.put(placementId, bannerAd);
                    bannerRetryCounts.put(placementId, 0);
                    setBannerLoading(placementId, false);
                    resetBannerBackoff(placementId);
                    if (cacheCallback != null) {
                        cacheCallback.startSuccess();
                    }
                    // Banner success also notifies the wait listener; the banner show listener is
                    // used only on the failure path.
                    notifyWaitBack(placementId);
                } else {
                    long consumeTime = System.currentTimeMillis() - startTime;
                    AnalyticsTracker.getInstance().logRcThirdMediationRequest(placementId, adUnitIdCopy, 0, isReqRetry, retryTime, loadDuration, consumeTime, "-1" + "adEntity is null");
                    dispatchBannerRetry(placementId, network, bannerSize, nativeAdType);
                }
            }

            @Override
            public void onFailed(int errorCode, String errorMessage) {
                SdkLog.logSdk("[ThirdSpecialManagerHelper] work for pid:" + placementId + ",third load banner error, code:" + errorCode + ",message:" + errorMessage);
                long consumeTime = System.currentTimeMillis() - startTime;
                AnalyticsTracker.getInstance().logRcThirdMediationRequest(placementId, adUnitIdCopy, 0, isReqRetry, retryTime, loadDuration, consumeTime, errorCode + errorMessage);
                //error back first
                MainContext mainContext = (MainContext) ContextRegistry.getMainContext();
                if (mainContext != null) {
                    OnBannerShowListener bannerListener = mainContext.getBannerListener(placementId);
                    if (bannerListener != null) {
                        bannerListener.onBannerError(errorCode, errorMessage);
                    }
                }

                if (cacheCallback != null) {
                    cacheCallback.startFailed(errorCode, errorMessage);
                }
                dispatchBannerRetry(placementId, network, bannerSize, nativeAdType);
            }
        });
    }

    /**
     * Removes the cached native ad, returns a clone of it, and reloads the slot from the request
     * config with native type -1 instead of the configured type. When native is shown on banner
     * placements, it also reloads a banner for placementId.substring(14), which throws unless the
     * id has at least 14 characters. The network comes from the stored name and may be null.
     */
    public NativeAd2 takeNativeAd(String placementId) {
        NativeAd2 ad = null;
        if (nativeAds.containsKey(placementId)) {
            NativeAd2 cache = nativeAds.get(placementId);
            if (cache != null) {
                ad = (NativeAd2) cache.clone();
                nativeAds.put(placementId, null);
                //cache native ad again
                ConfigRequestTempEntity nativeRequest = AdConfigManager.getInstance().getRequestConfig(placementId);
                String network = AdConfigManager.getInstance().getNetworkName(placementId);
                if (nativeRequest != null) {
                    cacheNativeAd(nativeRequest.getPlacementId(), network, nativeRequest.getAdSize(), -1, null);
                    boolean showNative = RemoteConfigManager.getInstance().isNativeShowOnBannerPlacement(placementId);
                    if (showNative) {
                        String bannerPlacementId = placementId.substring(14);
                        cacheBannerAd(bannerPlacementId, network, nativeRequest.getAdSize(), -1, null);
                    }
                }
            }
        }
        return ad;
    }

    /**
     * Public interstitial entry: records the network name, then requests as a first attempt.
     */
    public void cacheInterstitialAd(final String placementId, final String network, final OnAdCacheStartListener cacheCallback) {
        setNetworkName(placementId, network);
        requestInterstitialAd(placementId, network, cacheCallback, false);
    }

    /**
     * Interstitial requests go through the same guard-then-bid path as the other formats; a failed
     * bid still continues to loadInterstitialAd.
     */
    public void requestInterstitialAd(final String placementId, final String network, final OnAdCacheStartListener cacheCallback, final boolean isCacheRetry) {
        if (isInterstitialLoading(placementId)) {
            SdkLog.logSdk("[ThirdSpecialManagerHelper] work for pid:" + placementId + ",third interstitial loading,return");
            return;
        }
        setInterstitialLoading(placementId, true);

        BidManager.getInstance().requestBid(3, network, placementId, null, new BidCallback() {
            @Override
            public void onBidSuccess(SDKBidResponseEntity bidResponse) {
                loadInterstitialAd(placementId, network, bidResponse, cacheCallback, isCacheRetry);
            }

            @Override
            public void onBidFailed(SDKBidResponseEntity bidResponse, int errorCode, String errorMessage) {
                loadInterstitialAd(placementId, network, bidResponse, cacheCallback, isCacheRetry);
            }
        });
    }

    /**
     * Takes the ad to display for a banner placement. With native shown on banner placements, the
     * type recorded by the last chooseBestAd decides: 2 takes the native companion and discards
     * the banner, anything else does the reverse. Both takes empty their slots and start reloads.
     * Without that setting only the banner is taken. chooseBestAd, reached through getAdByType,
     * must have run for the placement first.
     */
    public AdBase selectAd(String placementId) {
        AdBase ad = null;
        boolean showNative = RemoteConfigManager.getInstance().isNativeShowOnBannerPlacement(placementId);
        if (showNative) {
            int priority = preferredAdTypes.get(placementId);
            String nativePlacementId = AdPlacementManager.getInstance().buildNativeBannerKey(placementId);
            if (priority == 2) {// native
                takeBannerAd(placementId);
                ad = takeNativeAd(nativePlacementId);
            } else {
                takeNativeAd(nativePlacementId);
                ad = takeBannerAd(placementId);
            }
        } else {
            ad = takeBannerAd(placementId);
        }
        return ad;
    }

    /**
     * Public native entry: records the network name, then requests as a first attempt with the
     * given size and native type.
     */
    public void cacheNativeAd(final String placementId, final String network, final AdSize adSize,
                              final int nativeType, final OnAdCacheStartListener cacheCallback) {
        setNetworkName(placementId, network);
        requestNativeAd(placementId, network, adSize, nativeType, cacheCallback, false);
    }

    /**
     * The native request is guarded by its own loading flag, so a banner load and its native
     * companion can run at the same time under their different keys.
     */
    private void requestNativeAd(final String placementId, final String network, final AdSize adSize,
                                final int nativeType, final OnAdCacheStartListener cacheCallback, final boolean isCacheRetry) {
        if (isNativeLoading(placementId)) {
            SdkLog.logSdk("[ThirdSpecialManagerHelper] work for pid:" + placementId + ",third native loading,return");
            return;
        }
        setNativeLoading(placementId, true);

        BidManager.getInstance().requestBid(4, network, placementId, adSize, new BidCallback() {
            @Override
            public void onBidSuccess(SDKBidResponseEntity bidResponse) {
                loadNativeAd(placementId, network, adSize, nativeType, bidResponse, cacheCallback, isCacheRetry);
            }

            @Override
            public void onBidFailed(SDKBidResponseEntity bidResponse, int errorCode, String errorMessage) {
                loadNativeAd(placementId, network, adSize, nativeType, bidResponse, cacheCallback, isCacheRetry);
            }
        });
    }

    /**
     * Native load with the same analytics and retry handling as loadAppOpenAd. On failure, the
     * native show listener from MainContext gets onTemplateError before the cache listener hears
     * of it.
     */
    private void loadNativeAd(final String placementId, final String network, final AdSize adSize, final int nativeType,
                             SDKBidResponseEntity bidResponse, final OnAdCacheStartListener cacheCallback, final boolean isReqRetry) {
        SdkLog.logSdk("[ThirdSpecialManagerHelper] work for pid:" + placementId + ",third native load start");
        int retryCount = 0;
        long retryLoadDuration = 0;
        if (isReqRetry) {
            retryCount = getNativeRetryCount(placementId);
            retryLoadDuration = getNativeLoadDuration(placementId);
        }
        AdUnitEntity adUnitEntity = AdConfigManager.getInstance().getAdUnit(placementId, network);
        String adUnitId = "";
        if (adUnitEntity != null) {
            adUnitId = adUnitEntity.getAdUnitId();
        }
        AnalyticsTracker.getInstance().logRcThirdMediationRequest(placementId, adUnitId, -1, isReqRetry, retryCount, retryLoadDuration, 0, "");

        final long startTime = System.currentTimeMillis();
        final int retryTime = retryCount;
        final long loadDuration = retryLoadDuration;
        final String adUnitIdCopy = adUnitId;
        MediationLoader nativeLoad = new MediationLoader();

        nativeLoad.requestNativeAd(network, nativeType, adSize, placementId, bidResponse, isReqRetry, new LoadCallback<NativeAd2>() {
            @Override
            public void onSuccess(NativeAd2 nativeAd) {
                SdkLog.logSdk("[ThirdSpecialManagerHelper] work for pid:" + placementId + ",third load success -- native:" + nativeAd);
                if (nativeAd != null) {
                    long consumeTime = System.currentTimeMillis() - startTime;
                    AnalyticsTracker.getInstance().logRcThirdMediationRequest(placementId, adUnitIdCopy, 1, isReqRetry, retryTime, loadDuration, consumeTime, "");
                    nativeAds.put(placementId, nativeAd);
                    nativeRetryCounts.put(placementId, 0);
                    setNativeLoading(placementId, false);
                    resetNativeBackoff(placementId);
                    if (cacheCallback != null) {
                        cacheCallback.startSuccess();
                    }
                    notifyWaitBack(placementId);
                } else {
                    long consumeTime = System.currentTimeMillis() - startTime;
                    AnalyticsTracker.getInstance().logRcThirdMediationRequest(placementId, adUnitIdCopy, 0, isReqRetry, retryTime, loadDuration, consumeTime, "-1" + "adEntity is null");
                    dispatchNativeRetry(placementId, network, adSize, nativeType);
                }
            }

            @Override
            public void onFailed(int errorCode, String errorMessage) {
                SdkLog.logSdk("[ThirdSpecialManagerHelper] work for pid:" + placementId + ",third load native error, code:" + errorCode + ",message:" + errorMessage);
                long consumeTime = System.currentTimeMillis() - startTime;
                AnalyticsTracker.getInstance().logRcThirdMediationRequest(placementId, adUnitIdCopy, 0, isReqRetry, retryTime, loadDuration, consumeTime, errorCode + errorMessage);
                //template listener back
                MainContext mainContext = (MainContext) ContextRegistry.getMainContext();
                if (mainContext != null) {
                    OnNativeShowListener nativeListener = mainContext.getNativeListener(placementId);
                    if (nativeListener != null) {
                        nativeListener.onTemplateError(errorCode, errorMessage);
                    }
                }

                if (cacheCallback != null) {
                    cacheCallback.startFailed(errorCode, errorMessage);
                }
                dispatchNativeRetry(placementId, network, adSize, nativeType);
            }
        });
    }

    /**
     * Public rewarded entry, also used by the rewarded show callbacks to refill the slot after a
     * show.
     */
    public void cacheRewardedVideoAd(final String placementId, final String network, final OnAdCacheStartListener cacheCallback) {
        setNetworkName(placementId, network);
        requestRewardedVideoAd(placementId, network, cacheCallback, false);
    }

    /**
     * Same flow as loadAppOpenAd.
     */
    private void loadInterstitialAd(final String placementId, final String network, SDKBidResponseEntity bidResponse,
                                    OnAdCacheStartListener cacheCallback, final boolean isReqRetry) {
        SdkLog.logSdk("[ThirdSpecialManagerHelper] work for pid:" + placementId + ",third interstitial load start");
        int retryCount = 0;
        long retryLoadDuration = 0;
        if (isReqRetry) {
            retryCount = getInterstitialRetryCount(placementId);
            retryLoadDuration = getInterstitialLoadDuration(placementId);
        }
        AdUnitEntity adUnitEntity = AdConfigManager.getInstance().getAdUnit(placementId, network);
        String adUnitId = "";
        if (adUnitEntity != null) {
            adUnitId = adUnitEntity.getAdUnitId();
        }
        AnalyticsTracker.getInstance().logRcThirdMediationRequest(placementId, adUnitId, -1, isReqRetry, retryCount, retryLoadDuration, 0, "");

        final long loadTime = System.currentTimeMillis();
        final int retryTime = retryCount;
        final long loadDuration = retryLoadDuration;
        final String adUnitIdCopy = adUnitId;

        MediationLoader interLoad = new MediationLoader();
        interLoad.requestInterstitial(network, placementId, bidResponse, isReqRetry, new LoadCallback<InterstitialAd2>() {
            @Override
            public void onSuccess(InterstitialAd2 interstitialAd2) {
                SdkLog.logSdk("[ThirdSpecialManagerHelper] work for pid:" + placementId + ",third load success -- interstitial:" + interstitialAd2);

                if (interstitialAd2 != null) {
                    long consumeTime = System.currentTimeMillis() - loadTime;
                    AnalyticsTracker.getInstance().logRcThirdMediationRequest(placementId, adUnitIdCopy, 1, isReqRetry, retryTime, loadDuration, consumeTime, "");
                    interstitialAds.put(placementId, interstitialAd2);
                    setInterstitialLoading(placementId, false);
                    interstitialRetryCounts.put(placementId, 0);
                    // Resetting the base to 1 after success means a later failure starts back at a
                    // 2 s delay instead of continuing to double.
                    resetInterstitialBackoff(placementId);
                    if (cacheCallback != null) {
                        cacheCallback.startSuccess();
                    }
                    notifyWaitBack(placementId);
                } else {
                    long consumeTime = System.currentTimeMillis() - loadTime;
                    AnalyticsTracker.getInstance().logRcThirdMediationRequest(placementId, adUnitIdCopy, 0, isReqRetry, retryTime, loadDuration, consumeTime, "-1" + "adEntity is null");
                    dispatchInterstitialRetry(placementId, network);
                }
            }

            @Override
            public void onFailed(int code, String errorMessage) {
                SdkLog.logSdk("[ThirdSpecialManagerHelper] work for pid:" + placementId + ",third load interstitial fail -- code:" + code + ",message:" + errorMessage);
                long consumeTime = System.currentTimeMillis() - loadTime;
                AnalyticsTracker.getInstance().logRcThirdMediationRequest(placementId, adUnitIdCopy, 0, isReqRetry, retryTime, loadDuration, consumeTime, code + errorMessage);
                if (cacheCallback != null) {
                    cacheCallback.startFailed(code, errorMessage);
                }
                dispatchInterstitialRetry(placementId, network);
            }
        });
    }

    /**
     * Removes the cached rewarded ad and returns a clone, without starting a reload;
     * showRewardedVideoAd reloads from its close and error callbacks.
     */
    private RewardedVideoAd takeRewardedVideoAd(String placementId) {
        RewardedVideoAd showAd = null;
        if (rewardedVideoAds.containsKey(placementId)) {
            RewardedVideoAd cache = rewardedVideoAds.get(placementId);
            if (cache != null) {
                showAd = (RewardedVideoAd) cache.clone();
                rewardedVideoAds.put(placementId, null);
            }
        }
        return showAd;
    }

    /**
     * Removes the cached interstitial and returns a clone, with no reload; the show callbacks call
     * cacheInterstitialAd.
     */
    private InterstitialAd2 takeInterstitialAd(String placementId) {
        InterstitialAd2 showAd = null;
        if (interstitialAds.containsKey(placementId)) {
            InterstitialAd2 cache = interstitialAds.get(placementId);
            if (cache != null) {
                showAd = (InterstitialAd2) cache.clone();
                interstitialAds.put(placementId, null);
            }
        }
        return showAd;
    }

    /**
     * Removes the cached app-open ad and returns a clone. If clone throws AssertionError, null is
     * returned and the slot is still cleared, so showAppOpenAd reports "ad source is null".
     */
    private AppOpenAd2 takeAppOpenAd(String placementId) {
        AppOpenAd2 showAd = null;
        if (appOpenAds.containsKey(placementId)) {
            AppOpenAd2 cache = appOpenAds.get(placementId);
            if (cache != null) {
                try {
                    showAd = (AppOpenAd2) cache.clone();
                } catch (AssertionError e) {
                    e.printStackTrace();
                    showAd = null;
                }
                appOpenAds.put(placementId, null);
            }
        }
        return showAd;
    }

    /**
     * Holds the placement and network of the show it guards, so onShowTimeout acts on that show
     * even after the format's timer field has been replaced.
     */
    class ShowTimeoutTimer extends CountDownTimer {
        private String placementId;
        private String network;

        public ShowTimeoutTimer(long millisInFuture, long countDownInterval, String placementId, String network) {
            super(millisInFuture, countDownInterval);
            this.placementId = placementId;
            this.network = network;
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            // Runs only if the timer was not cancelled by a close callback or by a newer show of
            // the same format.
            onShowTimeout(placementId, network);
        }
    }

}
