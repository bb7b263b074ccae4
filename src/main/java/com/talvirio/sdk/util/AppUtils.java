/*
 * Opens ad click-through links on Android and also offers small queries about the package, screen
 * and keyguard. resolveAndOpen asks AdPlacementManager for an ad's click URL, picking the source
 * by the placement's ad type, and passes that URL to openLink. openTrackedLink follows the same
 * route and also logs each step to AnalyticsTracker. A URL that is not an app link, is a market
 * URL, or has no handler on the device is first resolved by ResourceLoader's redirect following.
 * That result comes back on the main thread through OpenLinkCallback or TrackedOpenCallback and
 * goes on to openUri/openFallback or their tracked twins. The open methods return nothing, so
 * outcomes reach callers only through DeepLinkCallback's openSuccess or openFailed with a numeric
 * code.
 */
package com.talvirio.sdk.util;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.text.TextUtils;

import com.talvirio.sdk.ads.configration.AdPlacementManager;
import com.talvirio.sdk.analytics.AnalyticsTracker;
import com.talvirio.sdk.common.util.Logger;
import com.talvirio.sdk.core.listener.DeepLinkCallback;
import com.talvirio.sdk.core.listener.OpenCallback;
import com.talvirio.sdk.core.ad.AdBase;
import com.talvirio.sdk.core.model.AdInfo2;
import com.talvirio.sdk.core.model.AdMaterial;
import com.talvirio.sdk.core.ad.BannerAd;
import com.talvirio.sdk.core.ad.InterstitialAd2;
import com.talvirio.sdk.core.entity.NativeAd2;
import com.talvirio.sdk.core.ad.RewardedVideoAd;
import com.talvirio.sdk.entity.KSAdEntity;
import com.talvirio.sdk.entity.PlacementEntity;
import com.talvirio.sdk.export.AiadMessage;
import com.talvirio.sdk.log.SdkLog;
import com.talvirio.sdk.market.MarketOpener;
import com.talvirio.sdk.network.response.ResponseWrapper;
import com.talvirio.sdk.utils.ProgressUtils;
import com.talvirio.sdk.utils.ResourceLoader;

import java.util.List;

public class AppUtils {

    /**
     * Shared by OpenLinkCallback and TrackedOpenCallback, which create it on first use, bound to
     * the main looper, so resolved links are opened on the main thread.
     */
    static Handler mainHandler = null;

    /**
     * Looks up this app's own package and returns null if the lookup throws NameNotFoundException,
     * so callers must handle null.
     */
    public static PackageInfo getPackageInfo(Context context, int flags) {
        PackageInfo info = null;
        PackageManager pm = context.getPackageManager();
        try {
            info = pm.getPackageInfo(context.getPackageName(), flags);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return info;
    }

    public static String getAppName(Context context) {
        try {
            PackageInfo packageInfo = getPackageInfo(context, 0);

            // A null PackageInfo surfaces here as a NullPointerException, which the catch turns
            // into an empty name, as it does with any other failure.
            return packageInfo.applicationInfo.loadLabel(context.getPackageManager()).toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Builds a store details URL from the intent's target package. With no package set it is null,
     * which the store opener reports as a failure.
     */
    private static String buildMarketUrl(Intent intent) {
        return intent.getPackage() == null ? null : "market://details?id=" + intent.getPackage();
    }


    /**
     * The loading indicator is shown on the caller's thread. Resolution then runs on the
     * TaskExecutor pool with a timeout of 10 seconds.
     */
    public static void openAsync(Context context, final AdBase ad, final DeepLinkCallback callback) {
        ProgressUtils.showLoading(context);
        Runnable task = new Runnable() {
            @Override
            public void run() {
                resolveAndOpen(context, ad, callback, 10);
            }
        };

        // Returns at once; the outcome arrives only through the callback, either on the pool
        // thread for early failures or later from the redirect or store callbacks.
        TaskExecutor.getBackgroundExecutor().submit(task);
    }


    /**
     * When called from openAsync this runs on the pool thread, so the failure callbacks below
     * arrive on that thread.
     */
    public static void resolveAndOpen(Context context, AdBase ad, DeepLinkCallback callback, int timeout) {
        // A missing ad or empty placement id fails with -1 before any lookup. Here and below, the
        // loading indicator is hidden only when a callback is present.
        if (ad == null || TextUtils.isEmpty(ad.getPlacementId())) {
            if (callback != null) {
                ProgressUtils.hideLoading();
                callback.openFailed(-1, "placement info error");
            }
            return;
        }

        String placementId = ad.getPlacementId();
        PlacementEntity placementEntity = AdPlacementManager.getInstance().getPlacement(placementId);
        // A placement unknown to AdPlacementManager fails with 2002, the same code used later for
        // a missing ad id.
        if (placementEntity == null) {
            if (callback != null) {
                ProgressUtils.hideLoading();
                callback.openFailed(2002, AiadMessage.getMsg(context, 2002));
            }
            return;
        }

        // Each ad type keeps its click URL in a different source
        String clickUrl = null;
        // Type 1 is the only type looked up by placement id; every other branch looks up by the
        // ad's own id.
        if (placementEntity.getAdType() == 1) {
            AdInfo2 adSource = AdPlacementManager.getInstance().getRewardedSource(placementId);
            if (adSource != null && adSource.getMaterial() != null) {
                AdMaterial material = adSource.getMaterial();
                clickUrl = material.getClickUrl();
            }
        } else if (placementEntity.getAdType() == 4) {
            // Banners are stored by ad id (addBannerSource), like types 2, 3 and 5.
            // A native loaded under a banner placement is stored as a native (addNativeSource).
            BannerAd adSource = AdPlacementManager.getInstance().getCurrentBanner(ad.getAdId());
            NativeAd2 nativeSource = AdPlacementManager.getInstance().getCurrentNative(ad.getAdId());
            // When both a banner and a native are stored under the same ad id, the banner's
            // click-through wins; the native link is used only when no banner exists.
            if (adSource != null) {
                clickUrl = adSource.getClickThrough();
            } else if (nativeSource != null) {
                clickUrl = nativeSource.getLinkUrl();
            }
        } else if (placementEntity.getAdType() == 3) {
            RewardedVideoAd adSource = AdPlacementManager.getInstance().getRewardedVideoAdSource(ad.getAdId());
            if (adSource != null && adSource.getMaterial() != null) {
                AdMaterial material = adSource.getMaterial();
                clickUrl = material.getClickUrl();
            }
        } else if (placementEntity.getAdType() == 2) {
            // Types 2 and 5 require an ad id and fail with 2002 without one, while types 3 and 4
            // pass an empty id straight to the lookup.
            if (TextUtils.isEmpty(ad.getAdId())) {
                if (callback != null) {
                    ProgressUtils.hideLoading();
                    callback.openFailed(2002, AiadMessage.getMsg(context, 2002));
                }

                return;
            }

            NativeAd2 adSource = AdPlacementManager.getInstance().getCurrentNative(ad.getAdId());
            if (adSource != null) {
                clickUrl = adSource.getLinkUrl();
            }
        } else if (placementEntity.getAdType() == 5) {
            if (TextUtils.isEmpty(ad.getAdId())) {
                if (callback != null) {
                    ProgressUtils.hideLoading();
                    callback.openFailed(2002, AiadMessage.getMsg(context, 2002));
                }

                return;
            }

            InterstitialAd2 adSource = AdPlacementManager.getInstance().getVideoSource(ad.getAdId());
            if (adSource != null) {
                // An interstitial that has no material takes the link of its native ad instead.
                if (adSource.getMaterial() != null) {
                    AdMaterial material = adSource.getMaterial();
                    clickUrl = material.getClickUrl();
                } else {
                    clickUrl = adSource.getNativeAd().getLinkUrl();
                }
            }
        }

        // clickUrl is still null when no branch matched the ad type or no source was stored, and
        // it is passed on unchanged.
        openLink(context, callback, timeout, clickUrl);
    }

    public static void openLink(final Context context, final DeepLinkCallback callback, int timeout, final String url) {
        try {
            Logger.log("BannerContext", "Start Tracker Link : " + url);
            // Only an app link that is not a market URL, and that some activity can handle, is
            // opened directly. Every other URL goes through ResourceLoader.followRedirects, and
            // OpenLinkCallback later reopens the final URL on the main thread.
            if (!ResourceLoader.isAppLink(url) || ResourceLoader.isMarketUrl(url)) {
                ResourceLoader.followRedirects(url, timeout, new OpenLinkCallback(context, callback));
                return;
            }

            Uri uri = Uri.parse(url);
            Intent it = null;
            // From API 22 the URL is parsed as an android-app: intent URI and narrowed by
            // restrictToBrowsable; older releases use a plain VIEW intent on the URI.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                it = restrictToBrowsable(Intent.parseUri(uri.toString(), Intent.URI_ANDROID_APP_SCHEME));
            } else {
                it = new Intent(Intent.ACTION_VIEW, uri);
            }
            if (canResolveIntent(context, it)) {
                startIntent(context, url, it, callback);
            } else {
                // An app link with no handler on the device still gets a redirect pass, so the
                // final URL may turn out to be a deep link, a market URL or a web page.
                ResourceLoader.followRedirects(url, timeout, new OpenLinkCallback(context, callback));
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null) {
                ProgressUtils.hideLoading();
                callback.openFailed(2022, AiadMessage.getMsg(context, 2022));
            }
        }
    }

    /**
     * NEW_TASK is needed because the context may not be an Activity. The loading indicator is
     * hidden on either outcome.
     */
    private static void startIntent(Context context, String url, Intent it, DeepLinkCallback callback) {
        ProgressUtils.hideLoading();
        try {
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(it);
            if (callback != null) {
                callback.openSuccess();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null) {
                // Every start failure is reported as -1 with the same message, whatever the
                // exception type.
                callback.openFailed(-1, "activity not found");
            }
        }
    }

    public static void openUri(Context context, String gpUrl, DeepLinkCallback callback) {
        try {
            Uri uri = Uri.parse(gpUrl);
            // The resolved URL is parsed with the intent: scheme, so extras such as
            // browser_fallback_url are read from the URI itself before the resolve check.
            Intent intent = restrictToBrowsable(Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME));
            if (canResolveIntent(context, intent)) {
                // 设备上安装了去处理 deeplink 的应用，直接打开即可
                startIntent(context, gpUrl, intent, callback);
            } else {
                // 未安装去处理当前 deeplink 的应用，尝试 fallback 或 market
                String fallback = intent.getStringExtra("browser_fallback_url");
                // An empty fallback means the store is tried for the package named inside the
                // parsed intent rather than a browser page.
                if (TextUtils.isEmpty(fallback)) {
                    // 直接跳转到 market
                    openMarket(context, buildMarketUrl(intent), callback);
                } else {
                    // 跳转到 fallback
                    openFallback(context, fallback, callback);
                }
            }
        } catch (Exception e) {
            // Any exception, not only a syntax error, ends with -1 and the same message.
            e.printStackTrace();

            if (callback != null) {
                callback.openFailed(-1, "uri syntax exception");
            }
        }
    }

    public static void openTrackedLink(Context context, String adUnitId, String placementId, boolean linkTest, final DeepLinkCallback callback, int timeout, String url) {
        try {
            Logger.log("BannerContext", "Start Tracker Link : " + url);

            // Status -1 is logged before any attempt, marking the start. Later steps log 1 for an
            // opened link or 0 for a failure, under the same placement and ad unit.
            AnalyticsTracker.getInstance().logUrlOpenStatus(linkTest, placementId, adUnitId, -1, url, "unknown", "");

            // Same routing as openLink, but redirect results go to TrackedOpenCallback, which also
            // logs the outcome against the original url.
            if (!ResourceLoader.isAppLink(url) || ResourceLoader.isMarketUrl(url)) {
                ResourceLoader.followRedirectsTracked(url, adUnitId, placementId, linkTest, timeout,
                        new TrackedOpenCallback(context, linkTest, placementId, adUnitId, callback, url));
                return;
            }

            Uri uri = Uri.parse(url);
            Intent it = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                it = restrictToBrowsable(Intent.parseUri(uri.toString(), Intent.URI_ANDROID_APP_SCHEME));
            } else {
                it = new Intent(Intent.ACTION_VIEW, uri);
            }
            if (canResolveIntent(context, it)) {
                // startDeepLink logs status 1 or 0 itself, so no log is written here.
                startDeepLink(context, linkTest, placementId, adUnitId, url, it, callback);
            } else {
                ResourceLoader.followRedirectsTracked(url, adUnitId, placementId, linkTest, timeout,
                        new TrackedOpenCallback(context, linkTest, placementId, adUnitId, callback, url));
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null) {
                ProgressUtils.hideLoading();
                callback.openFailed(2022, AiadMessage.getMsg(context, 2022));
            }

            // The failure is logged after the callback, with the exception text as its detail.
            AnalyticsTracker.getInstance().logUrlOpenStatus(linkTest, placementId, adUnitId, 0, url, "unknown", e.toString());
        }
    }

    /**
     * Status 1 is logged only after startActivity returns; if it throws, 0 is logged with the
     * exception text. The loading indicator is hidden on either outcome.
     */
    private static void startDeepLink(Context context, boolean linkTest, String placementId, String adUnitId, String url, Intent it, DeepLinkCallback callback) {
        ProgressUtils.hideLoading();
        try {
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(it);
            AnalyticsTracker.getInstance().logUrlOpenStatus(linkTest, placementId, adUnitId, 1, url, "deeplink", "");
            if (callback != null) {
                callback.openSuccess();
            }
        } catch (Exception e) {
            e.printStackTrace();
            AnalyticsTracker.getInstance().logUrlOpenStatus(linkTest, placementId, adUnitId, 0, url, "deeplink", e.toString());
            if (callback != null) {
                callback.openFailed(-1, "activity not found");
            }
        }
    }

    public static void openDeepLinkTracked(Context context, boolean linkTest, String placementId, String adUnitId, String gpUrl, final DeepLinkCallback callback) {
        try {
            Uri uri = Uri.parse(gpUrl);
            // Parsed with the intent: scheme and narrowed by restrictToBrowsable before the
            // resolve check, as in openUri.
            Intent intent = restrictToBrowsable(Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME));
            if (canResolveIntent(context, intent)) {
                // 设备上安装了去处理 deeplink 的应用，直接打开即可
                startDeepLink(context, linkTest, placementId, adUnitId, gpUrl, intent, callback);
            } else {
                // 未安装去处理当前 deeplink 的应用，尝试 fallback 或 market
                String fallback = intent.getStringExtra("browser_fallback_url");
                if (TextUtils.isEmpty(fallback)) {
                    // 直接跳转到 market
                    AnalyticsTracker.getInstance().logUrlOpenStatus(linkTest, placementId, adUnitId, 1, gpUrl, "http", "market");
                    openMarket(context, buildMarketUrl(intent), callback);
                } else {
                    // 跳转到 fallback
                    openBrowserTracked(context, linkTest, placementId, adUnitId, fallback, callback);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Exceptions are logged as deeplink failures with status 0 and reported to the caller
            // as -1.
            AnalyticsTracker.getInstance().logUrlOpenStatus(linkTest, placementId, adUnitId, 0, gpUrl, "deeplink", e.toString());
            if (callback != null) {
                callback.openFailed(-1, "uri syntax exception");
            }
        }
    }

    /**
     * Adds the browsable category and clears any explicit component and selector carried in the
     * parsed URI, so resolution and launch go through intent filters that accept browsable
     * intents. setSelector exists only from API 15, hence the version check.
     */
    private static Intent restrictToBrowsable(Intent intent) {
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setComponent(null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            intent.setSelector(null);
        }
        return intent;
    }

    /**
     * True when at least one activity matches; an empty list or any exception from the package
     * manager gives false.
     */
    private static boolean canResolveIntent(Context context, Intent intent) {
        try {
            PackageManager packageManager = context.getPackageManager();
            List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);
            return !list.isEmpty();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * True when the package manager finds the package; NameNotFoundException or any other
     * exception gives false. The GET_UNINSTALLED_PACKAGES flag also matches packages uninstalled
     * with their data kept.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            PackageManager packageManager = context.getPackageManager();
            packageManager.getPackageInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Null or empty counts as blank; otherwise only the part before the query string is checked
     * for the 404.html or 505.html page names.
     */
    private static boolean isBlankOrErrorPage(String url) {
        if (TextUtils.isEmpty(url)) {
            return true;
        }
        // The cut happens at the first '?' only when it is not at index 0. A path ending in
        // 404.html followed by ?x=1 matches, while a page whose query alone names 404.html does
        // not.
        int index = url.indexOf("?");
        if (index > 0) {
            url = url.substring(0, index);
        }
        return url.trim().contains("404.html") || url.trim().contains("505.html");
    }

    /**
     * Returns null instead of throwing if getPackageName fails.
     */
    public static String getPackageNameOf(Context context) {
        try {
            return context.getPackageName();
        } catch (Exception e) {
            return null;
        }
    }

    public static void openFallback(Context context, String fallback, DeepLinkCallback callback) {
        // Empty URLs and 404/505 error pages fail with 2003 before any intent is built.
        if (AppUtils.isBlankOrErrorPage(fallback)) {
            if (callback != null) {
                ProgressUtils.hideLoading();
                callback.openFailed(2003, AiadMessage.getMsg(context, 2003));
            }
            return;
        }

        // A market URL goes to openMarket, which hides the indicator and reports the store result
        // itself; any other URL is opened with a VIEW intent.
        if (ResourceLoader.isMarketUrl(fallback)) {
            AppUtils.openMarket(context, fallback, callback);
        } else {
            boolean result = AppUtils.openWithIntent(context, fallback);

            ProgressUtils.hideLoading();
            if (result) {
                if (callback != null) {
                    callback.openSuccess();
                }
            } else {
                if (callback != null) {
                    callback.openFailed(2022, AiadMessage.getMsg(context, 2022));
                }
            }
        }
    }


    public static void openBrowserTracked(Context context, boolean linkTest, String placementId, String adUnitId, String url, final DeepLinkCallback callback) {
        // Same checks and outcomes as openFallback, with each branch also logged to
        // AnalyticsTracker: 0 for a bad URL or a failed browser start, 1 for a market hand-off or
        // a browser start.
        if (AppUtils.isBlankOrErrorPage(url)) {
            if (callback != null) {
                ProgressUtils.hideLoading();
                callback.openFailed(2003, AiadMessage.getMsg(context, 2003));
            }

            AnalyticsTracker.getInstance().logUrlOpenStatus(linkTest, placementId, adUnitId, 0, url, "http", "bad url");
            return;
        }

        if (ResourceLoader.isMarketUrl(url)) {
            // As in openDeepLinkTracked, 1 is logged before the store result is known.
            AnalyticsTracker.getInstance().logUrlOpenStatus(linkTest, placementId, adUnitId, 1, url, "unknown", "market");
            AppUtils.openMarket(context, url, callback);
        } else {
            boolean result = openWithIntent(context, url);

            ProgressUtils.hideLoading();
            if (result) {
                AnalyticsTracker.getInstance().logUrlOpenStatus(linkTest, placementId, adUnitId, 1, url, "unknown", "browser");
                if (callback != null) {
                    callback.openSuccess();
                }
            } else {
                AnalyticsTracker.getInstance().logUrlOpenStatus(linkTest, placementId, adUnitId, 0, url, "unknown", "open browser failed");
                if (callback != null) {
                    callback.openFailed(2022, AiadMessage.getMsg(context, 2022));
                }
            }
        }
    }

    /**
     * No resolve check comes before the start, so a missing handler shows up as an exception from
     * startActivity, which yields false; true means only that startActivity returned.
     */
    public static boolean openWithIntent(Context context, String fallback) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(fallback));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        boolean result = false;
        try {
            SdkLog.logSdk("open google play url:" + fallback);
            context.startActivity(intent);
            result = true;
        } catch (Exception ex) {
            result = false;
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * Null when the package lookup fails, as with getPackageInfo.
     */
    public static String getVersionName(Context context) {
        String version = null;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    private static void openMarket(final Context context, final String gpUrl, final DeepLinkCallback callback) {
        Logger.logDebug("AppUtils", "doOpenMarket");
        MarketOpener.getInstance().openStore(context, gpUrl, new OpenCallback() {
            @Override
            public void onResult(ResponseWrapper<KSAdEntity> response) {
                // Hidden on every store result, before the caller's callback runs.
                ProgressUtils.hideLoading();
                // 2031 is the only store result treated as success; 2032 and any other code are
                // both reported to the caller as 2022.
                if (response.getCode() == 2031) {
                    if (callback != null) {
                        callback.openSuccess();
                    }
                } else if (response.getCode() == 2032) {
                    if (callback != null) {
                        callback.openFailed(2022, AiadMessage.getMsg(context, 2022));
                    }
                } else {
                    if (callback != null) {
                        callback.openFailed(2022, AiadMessage.getMsg(context, 2022));
                    }
                }
            }
        });
    }

    /**
     * Uses inKeyguardRestrictedInputMode; a missing service or any exception is treated as
     * unlocked and gives false.
     */
    public static boolean isKeyguardLocked(Context context) {
        try {
            KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            return km.inKeyguardRestrictedInputMode();
        } catch (Exception ex) {
            return false;
        }

    }

    /**
     * Defaults to true when the power service is missing or throws, the opposite default to
     * isKeyguardLocked.
     */
    public static boolean isScreenOn(Context context) {
        try {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            return pm.isScreenOn();
        } catch (Exception ex) {
            return true;
        }
    }
}
