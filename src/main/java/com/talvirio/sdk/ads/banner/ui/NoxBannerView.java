/*
 * Hosts one banner slot. It picks an ad for a placement from several caches and sources, renders
 * it through a mediation adapter, a bidding or offline manager, or a native template, reports
 * impressions, clicks and errors, and can refresh itself on a timer. refreshBanner starts the
 * chain: loadAd clears the source flags and wraps the caller's listener, showAd asks fetchAd for
 * an ad, and fetchAd sets the flags that later choose the render path and the analytics calls.
 * Each fetched ad stays in adList until destroyAds releases it with its adapter objects, child
 * views and timer. The flags, currentAd and the refresh timer are shared fields, so each new load
 * overwrites what the previous one set.
 */
package com.talvirio.sdk.ads.banner.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.talvirio.sdk.AdSdkFacade;
import com.talvirio.sdk.R;
import com.talvirio.sdk.SdkCore;
import com.talvirio.sdk.ads.configration.AdPlacementManager;
import com.talvirio.sdk.ads.configration.AdapterManager;
import com.talvirio.sdk.ads.mediation.AbstractAdapter;
import com.talvirio.sdk.ads.nativead.custom.CustomNoxNativeView;
import com.talvirio.sdk.ads.nativead.ui.NoxNativeView;
import com.talvirio.sdk.ads.offline.OfflineAdManager;
import com.talvirio.sdk.ads.offline.SpecialOfflineAdManager;
import com.talvirio.sdk.ads.offline.OfflineAdSession;
import com.talvirio.sdk.ads.offline.OfflineHtmlWebView;
import com.talvirio.sdk.ads.offline.local.LocalOfflineAdManager;
import com.talvirio.sdk.ads.web.BaseWebView;
import com.talvirio.sdk.analytics.AnalyticsTracker;
import com.talvirio.sdk.cache.AdCacheManager;
import com.talvirio.sdk.cache2.AdLoader2;
import com.talvirio.sdk.cache2.RemoteConfigManager;
import com.talvirio.sdk.util.AppUtils;
import com.talvirio.sdk.util.DensityUtils;
import com.talvirio.sdk.util.HashUtils;
import com.talvirio.sdk.common.util.Logger;
import com.talvirio.sdk.util.NetworkUtils;
import com.talvirio.sdk.config.manager.AdConfigManager;
import com.talvirio.sdk.bidding.BiddingManager;
import com.talvirio.sdk.core.bidding.cache.CachedSourceEntry;
import com.talvirio.sdk.core.bidding.cache.SourceCacheManager;
import com.talvirio.sdk.core.bidding.record.AdRecord;
import com.talvirio.sdk.core.ad.AdBase;
import com.talvirio.sdk.core.ad.BannerAd;
import com.talvirio.sdk.core.entity.NativeAd2;
import com.talvirio.sdk.crazycache.entity.ConfigRequestTempEntity;
import com.talvirio.sdk.entity.SDKBidResponseEntity;
import com.talvirio.sdk.export.AdSource;
import com.talvirio.sdk.export.entity.AdSize;
import com.talvirio.sdk.export.listener.OnBannerShowListener;
import com.talvirio.sdk.export.listener.OnNativeShowListener;
import com.talvirio.sdk.log.SdkLog;
import com.talvirio.sdk.report.EventLogReporter;
import com.talvirio.sdk.actionlog.ActionLogManager;
import com.talvirio.sdk.utils.KeyValueStore;
import com.ralrilor.utils.viewer.ViewerManager;
import com.ralrilor.utils.viewer.ads.adinfo.AdInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 展示的视图类型BannerView和NativeView
 */
public class NoxBannerView extends RelativeLayout {

    /**
     * Size code handed to the local offline manager when that path shows; stays -1 until setAdSize
     * is called.
     */
    private int bannerSize = -1;

    /**
     * The ad the latest showAd fetched. The report methods read its ids, and the visibility
     * callbacks read its placement id.
     */
    private AdBase currentAd = null;

    /**
     * Every ad fetched by showAd is appended here, even one that then fails the id checks.
     * destroyAds empties it, and loadNoxAd looks up ids in it so the show-start log is skipped for
     * an ad this view already holds.
     */
    private List<AdBase> adList = new ArrayList<>();

    /**
     * When true, addCloseButton adds nothing and the native template is told to hide its close
     * control.
     */
    private boolean closeHidden = false;

    /**
     * Wrapper built anew by each loadAd; it reports to analytics before calling the caller's
     * listener.
     */
    private OnBannerShowListener showListener = null;

    /**
     * Hash made in loadAd and passed with the impression log, so that log can be tied to one load.
     */
    private String traceId = "";

    /**
     * Template the native path renders into; it comes from setCustomNativeView or is created in
     * showNativeAdapter.
     */
    private NoxNativeView nativeAdView;// 布局中产生的View

    /**
     * For this and the next three style values, 0 counts as unset and is never passed to the
     * template.
     */
    private int nativeBackgroundDrawable = 0;// 背景图片

    private int nativeBackgroundColor = 0;   // 背景颜色

    private int nativeHeadlineTextColor = 0;  //标题颜色

    private int nativeBodyTextColor = 0;   //内容颜色

    /**
     * Source flags: resetAdFlags clears all of them at the start of each load, fetchAd sets the
     * one that matches where the ad came from, and showAd, scheduleAutoRefresh and the report
     * methods branch on them.
     */
    private boolean isDspAd = false;

    private boolean isOfflineHtml = false;

    private boolean isOfflineAd = false;

    private boolean isLocalOffline = false;

    private boolean isCachedOnline = false;

    /**
     * Bidding result carried by the winner record on the DSP path; when present, showAd shows from
     * it directly instead of leaving the lookup to the bidding manager.
     */
    private CachedSourceEntry dspEntry;

    /**
     * Native callbacks keyed by ad id, filled in showNativeAdapter and cleared in releaseAd.
     */
    private Map<String, OnNativeShowListener> nativeListeners =
            new HashMap<String, OnNativeShowListener>();

    /**
     * True while an offline manager renders the ad; the impression callback then asks for a new
     * offline banner.
     */
    private boolean offlineShowing = false;

    public NoxBannerView(Context context) {
        this(context, null);
    }

    public NoxBannerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NoxBannerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public int getBannerSize() {
        return bannerSize;
    }

    public AdBase getNoxAd() {
        return currentAd;
    }

    public void setAdSize(int bannerSize) {
        this.bannerSize = bannerSize;
    }

    /**
     * 如果使用Native样式
     */
    public void setCustomNativeView(CustomNoxNativeView customNativeView) {
        // The view is used for the next native show unless the ad has a template index other than
        // -1 or the adapter is the one given a fixed 300 by 250 template; in both cases a new
        // template replaces it.
        this.nativeAdView = customNativeView;
    }

    /**
     * 设置用户自定义背景
     */
    public void setBackgroundForNative(int backgroundForNative) {
        this.nativeBackgroundDrawable = backgroundForNative;
    }

    public void setBackgroundColorForNative(int backgroundColorForNative) {
        this.nativeBackgroundColor = backgroundColorForNative;
    }

    public void setNativeHeadlineTextColor(int nativeHeadlineTextColor) {
        this.nativeHeadlineTextColor = nativeHeadlineTextColor;
    }

    public void setNativeBodyTextColor(int nativeBodyTextColor) {
        this.nativeBodyTextColor = nativeBodyTextColor;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Only when the view is hosted in an Activity does detaching mark the offline session as
        // dismissable.
        if (getContext() instanceof Activity) {
            OfflineAdSession.getInstance().setDismissable(true);
        }
    }

    @Override
    public void onVisibilityAggregated(boolean isVisible) {
        // Same resume step as onVisibilityChanged: a local offline ad is told it is visible again,
        // and an HTML offline ad's web view, taken as the first child, resumes for the current
        // placement.
        super.onVisibilityAggregated(isVisible);
        android.util.Log.e("NoxBannerView","onVisibilityAggregated:"+isVisible);
        if (isVisible) {
            if (isLocalOffline) {
                LocalOfflineAdManager.getInstance().onVisible(getContext(), currentAd.getPlacementId());
            } else if (isOfflineHtml) {
                // The cast relies on the HTML offline path having put its web view in as the first
                // child.
                OfflineHtmlWebView webView = (OfflineHtmlWebView) getChildAt(0);
                if (webView != null) {
                    webView.handleResume(getContext(), currentAd.getPlacementId());
                }
            }
        }

    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        android.util.Log.e("NoxBannerView", "onVisibilityChanged:" + visibility);
        // Only VISIBLE triggers anything; hiding the view sends no call.
        if (visibility == VISIBLE) {
            if (isLocalOffline) {
                LocalOfflineAdManager.getInstance().onVisible(getContext(), currentAd.getPlacementId());
            } else if (isOfflineHtml) {
                OfflineHtmlWebView webView = (OfflineHtmlWebView) getChildAt(0);
                if (webView != null) {
                    webView.handleResume(getContext(), currentAd.getPlacementId());
                }
            }
        }

    }

    /**
     * 销毁已展示过的广告并取消自动刷新
     */
    public void destroyAds() {
        try {
            Logger.logDebug("NoxBannerView", "destroy ad");
            // Cancelled first, so the timer cannot start a refresh while ads are released. It is
            // also cancelled when the list is already empty.
            cancelAutoRefresh();
            if (null == adList || adList.size() == 0) {
                return;
            }
            // Removing shifts later ads down by one, so i is stepped back to read the same index
            // again. With three ads, index 0 is read three times and the list ends empty; null
            // entries are left in place.
            for (int i = 0; i < adList.size(); i++) {
                AdBase ad = adList.get(i);
                if (ad != null) {
                    adList.remove(ad);
                    i--;
                    releaseAd(ad);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 释放广告
     */
    private void releaseAd(AdBase ad) {
        cancelAutoRefresh();
        if (null == ad) return;
        String type = ad.getNetworkSourceName();
        String adId = ad.getAdId();
        String placementId = ad.getPlacementId();
        // An ad missing its source name, ad id or placement id returns here. Its views, the
        // facade's entry and the native callbacks are then left as they are.
        if (TextUtils.isEmpty(type) || TextUtils.isEmpty(adId) || TextUtils.isEmpty(placementId)) {
            return;
        }
        AbstractAdapter adapter = AdapterManager.getInstance().getAdapter(type);
        if (adapter != null) {
            // Both destroy calls are tried, each in its own try. The cast that does not match the
            // ad's class throws and is caught, so only a matching call reaches the adapter.
            try {
                adapter.destroyAdapterNativeAd((NativeAd2) ad);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                adapter.destroyAdapterBannerAd((BannerAd) ad);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        //动态视图本身的释放
        try {
            if (getChildAt(0) instanceof BaseWebView) {
                dspEntry = null;
                // The HTML web view (DSP or offline) is the first child. It is read from the view,
                // not the flags, which loadAd has already reset; it is stopped and its clients are
                // cleared before destroy.
                BaseWebView webView = (BaseWebView) getChildAt(0);
                webView.stopLoading();
                webView.setWebViewClient(null);
                webView.setWebChromeClient(null);
                webView.destroy();
            }
        } catch (Exception | Error e) {
            e.printStackTrace();
        }
        // Removes the web view or adapter container together with the close button.
        removeAllViews();

        // The facade cancels and drops what it holds for this placement, and the native callbacks
        // go too.
        AdSdkFacade.getInstance().cancelAd(placementId);
        AdSdkFacade.getInstance().removeAd(placementId);
        nativeListeners.clear();
        SdkLog.logSdk("banner destroy finished.");
    }

    private void showAd(AdBase ad, int featureValue, final OnBannerShowListener bannerShowListener) {
        try {
            // featureValue -1 marks a pull the caller started: old ads are destroyed first and
            // auto refresh is set up at the end.
            if (null == ad) {
                if (bannerShowListener != null) {
                    bannerShowListener.onBannerError(-1, "no source");
                }
                return;
            }
            //如果是主动发起拉取，就先销毁掉视图
            if (-1 == featureValue) {
                destroyAds();
            }
            //通过聚合方式取到广告
            currentAd = fetchAd(ad.getPlacementId(), featureValue);
            if (null == currentAd) {
                if (bannerShowListener != null) {
                    bannerShowListener.onBannerError(-1, "no cache source");
                }
                return;
            }
            String placementId = currentAd.getPlacementId();
            // Added before the checks below, so destroyAds later releases this ad even if it is
            // never shown.
            adList.add(currentAd);
            String adId = currentAd.getAdId();
            if (TextUtils.isEmpty(adId) || TextUtils.isEmpty(placementId)) {
                if (bannerShowListener != null) bannerShowListener.onBannerError(-1, "no cache source");
                return;
            }

            String type = currentAd.getNetworkSourceName();
            if (TextUtils.isEmpty(type)) {
                if (bannerShowListener != null) {
                    bannerShowListener.onBannerError(-1, "error source type");
                }
                return;
            }

            // adapter may be null here; only the native and banner adapter paths check it.
            AbstractAdapter adapter = AdapterManager.getInstance().getAdapter(type);
            // The order of checks picks the render path. An HTML offline ad the offline manager
            // marks ready comes before every flag, then DSP, then local offline, then the ad's
            // class. An ad from the special offline cache has no branch of its own and goes by its
            // class.
            if (OfflineAdManager.getInstance().isMarkedReady(placementId)) {
                offlineShowing = true;
                OfflineAdManager.getInstance().showBannerAd(placementId, this, bannerShowListener);
            } else if (isDspAd) {
                offlineShowing = false;
                if (dspEntry != null) {
                    BiddingManager.getInstance().showBannerWithResult(placementId, dspEntry, this, bannerShowListener);
                } else {
                    BiddingManager.getInstance().showBanner(placementId, this, bannerShowListener);
                }
            } else if (isLocalOffline) {
                offlineShowing = true;
                LocalOfflineAdManager.getInstance().showLocalBannerAd(placementId, getBannerSize(), this, bannerShowListener);
            } else if (currentAd instanceof NativeAd2) {
                offlineShowing = false;
                showNativeAdapter(bannerShowListener, adId, adapter);
            } else if (currentAd instanceof BannerAd) {
                offlineShowing = false;
                showBannerAdapter(bannerShowListener, adapter);
            } else {
                if (bannerShowListener != null) bannerShowListener.onBannerError(-1, "adapter error");
            }
            // 只有主动发起的拉取才开启自动刷新
            if (featureValue == -1) {
                scheduleAutoRefresh(placementId, bannerShowListener);
            }
        } catch (Exception | Error e) {
            e.printStackTrace();
            if (bannerShowListener != null) bannerShowListener.onBannerError(-1, "inner error");
        }
    }

    private void showBannerAdapter(OnBannerShowListener bannerShowListener, AbstractAdapter adapter) {
        String placementId = currentAd.getPlacementId();
        // The facade is told about the show before the adapter check, so it hears of it even when
        // no adapter is found.
        AdSdkFacade.getInstance().showBanner(placementId, bannerShowListener);
        if (adapter != null) {
            BannerAd ad = (BannerAd) currentAd;
            AdSize adSize = ad.getAdSize();
            // A fresh NoxBannerView serves only as a fixed-size container, centred horizontally,
            // that the adapter renders into. For example, an ad size of 320 by 50 dp at a density
            // of 2 gives 640 by 100 pixels.
            NoxBannerView noxBannerView = new NoxBannerView(getContext());
            LayoutParams noxLayoutParams = new LayoutParams((int) DensityUtils.dpToPx(getContext(), adSize.getWidth()),
                    (int) DensityUtils.dpToPx(getContext(), adSize.getHeight()));
            noxLayoutParams.addRule(CENTER_HORIZONTAL);
            this.removeAllViews();
            this.addView(noxBannerView, noxLayoutParams);
            adapter.showAdapterBannerAd(noxBannerView, ad, bannerShowListener);
            // The close button is added after the container, so it draws on top at the left edge.
            addCloseButton();
        }else {
            if (bannerShowListener != null) {
                bannerShowListener.onBannerError(-1, "adapter error");
            }
        }
    }

    private void showNativeAdapter(final OnBannerShowListener bannerShowListener, String adId, AbstractAdapter adapter) {
        LayoutParams adParams = null;
        // One adapter, picked by its name, always gets a new 300 by 250 dp template, centred; none
        // of the style settings below are applied to it.
        if (adapter != null && adapter.getAdapterName() != null && adapter.getAdapterName().equals("AppLovinMediation")){
            nativeAdView = new NoxNativeView(getContext());
            adParams = new LayoutParams((int) DensityUtils.dpToPx(getContext(), 300.0),
                    (int) DensityUtils.dpToPx(getContext(), 250.0));
            adParams.addRule(CENTER_HORIZONTAL);
        }else {
            // 没有视图，或广告指定了模板序号时，重新创建视图
            if (nativeAdView == null || (currentAd instanceof NativeAd2 && ((NativeAd2) currentAd).getIndex() != -1)) {
                nativeAdView = new NoxNativeView(getContext());
            }
            if (closeHidden == true) {
                nativeAdView.hideClose(closeHidden);
            }
            if (nativeBackgroundDrawable != 0) {
                nativeAdView.setNativeBackgroundDrawable(nativeBackgroundDrawable);
            }
            if (nativeBackgroundColor != 0) {
                nativeAdView.setNativeBackgoundColor(nativeBackgroundColor);
            }
            if (nativeHeadlineTextColor != 0) {
                nativeAdView.setNativeTitleColor(nativeHeadlineTextColor);
            }
            if (nativeBodyTextColor != 0) {
                nativeAdView.setNativeBodyTextColor(nativeBodyTextColor);
            }
            // Other templates fill the width and wrap their height.
            adParams = new LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        }
        // Runs before adding, so the template replaces a previous ad and its close button.
        this.removeAllViews();
        this.addView(nativeAdView, adParams);
        if (adapter != null ) {
            // Maps native template callbacks onto the banner listener: click, error and impression
            // one to one.
            OnNativeShowListener listener = new OnNativeShowListener() {
                @Override
                public void onTemplateClick() {
                    if (bannerShowListener != null) {
                        bannerShowListener.onBannerClick();
                    }
                }

                @Override
                public void onTemplateError(int errorCode, String errorReason) {
                    if (bannerShowListener != null) {
                        bannerShowListener.onBannerError(errorCode, errorReason);
                    }
                }

                @Override
                public void onTemplateImpression() {
                    if (bannerShowListener != null) {
                        bannerShowListener.onBannerImpression();
                    }
                }
            };
            // Stored by ad id and read straight back, so the adapter gets the same object the map
            // holds until releaseAd clears it.
            nativeListeners.put(adId, listener);
            adapter.showAdapterNativeAd(nativeAdView, (NativeAd2) currentAd, nativeListeners.get(adId));
        } else {
            if (bannerShowListener != null) {
                bannerShowListener.onBannerError(-1, "adapter error");
            }
        }
    }

    private void addCloseButton() {
        try {
            if (closeHidden) {
                return;
            }
            ImageView imageView = new ImageView(getContext());
            imageView.setBackground(getResources().getDrawable(R.drawable.banner_close));
            imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closing destroys every ad this view holds and stops auto refresh.
                    destroyAds();
                }
            });
            LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            addView(imageView, layoutParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void scheduleAutoRefresh(String placementId, OnBannerShowListener bannerShowListener) {
        // Auto refresh runs only when none of these four flags is set, so the Nox cache and DSP
        // paths can refresh. Cached online, HTML offline, special offline and local offline ads
        // schedule nothing.
        if (!isCachedOnline && !isOfflineHtml && !isOfflineAd && !isLocalOffline) {
            if (!AdSdkFacade.getInstance().getConfig().isAutoRefresh()) {
                Log.i("TelnoNoSDK", "banner auto refresh is turned off.");
                SdkLog.logSdk("banner auto refresh is turned off");
                return;
            }
            boolean autoRefresh = AdSdkFacade.getInstance().getConfig().isAutoRefresh();
            long refreshInterval = AdSdkFacade.getInstance().getConfig().getRefreshInterval();
            if (autoRefresh && refreshInterval > 0) {
                // The interval is in seconds, so 30 becomes 30000 ms. The timer ticks once a
                // second with an empty onTick, so only onFinish matters.
                long refreshMillis = refreshInterval * 1000;
                SdkLog.logSdk("Banner will refresh after " + refreshMillis + "ms.");
                refreshTimer = new RefreshCountDownTimer(refreshMillis, 1000L, placementId) {
                    @Override
                    public void onTick(long millisUntilFinished) {

                    }

                    @Override
                    public void onFinish() {
                        // When the view is hidden or no ad is ready, the same interval is waited
                        // again. The chain goes on until cancelAutoRefresh clears it.
                        if (isBannerVisible()) {
                            SdkLog.logSdk("banner is showing , ready to refresh.");
                            if (AdSdkFacade.getInstance().isAdReady(placementId)) {
                                // refreshBanner leads into showAd with -1. Its destroyAds cancels
                                // this timer, and its end schedules a new one.
                                refreshBanner(placementId, bannerShowListener);
                            } else {
                                SdkLog.logSdk("banner is not available , will refresh next chance.");
                                scheduleAutoRefresh(placementId, bannerShowListener);
                            }
                        } else {
                            SdkLog.logSdk("banner is hidden , will refresh next chance.");
                            scheduleAutoRefresh(placementId, bannerShowListener);
                        }
                    }
                };
                refreshTimer.start();
            } else {
                SdkLog.logSdk("banner auto refresh not support isAutoRefresh:"+autoRefresh+",refreshInterval:"+refreshInterval);
            }
        } else {
            SdkLog.logSdk("banner auto refresh is not support for third mediation.");
        }
    }

    /**
     * Countdown that remembers the placement it was started for, read only by the cancel log;
     * subclasses supply onTick and onFinish.
     */
    public static abstract class RefreshCountDownTimer extends CountDownTimer {

        private String placementId = null;

        public RefreshCountDownTimer(long millisInFuture, long countDownInterval, String placementId) {

            super(millisInFuture, countDownInterval);

            this.placementId = placementId;
        }

        public String getPlacementId() {
            return placementId;
        }
    }

    /**
     * Timer of the current refresh chain; cancelAutoRefresh stops it and sets it back to null.
     */
    private RefreshCountDownTimer refreshTimer = null;

    private void cancelAutoRefresh() {
        SdkLog.logSdk("ready to cancel banner auto refresh...");
        if (refreshTimer != null) {
            SdkLog.logSdk("work for pid : " + refreshTimer.getPlacementId() + ",cancel auto refresh");
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

    /**
     * Public entry for a load. The placement's cached source id from remote config becomes the
     * placement id of a bare stub ad, and the load runs as a caller-started pull with -1.
     */
    public void refreshBanner(String placementId, OnBannerShowListener bannerShowListener) {
        String sourceId = RemoteConfigManager.getInstance().getCachedSourceId(placementId);
        AdBase adBase = new AdBase();
        adBase.setPlacementId(sourceId);
        loadAd(adBase, -1, bannerShowListener);
    }

    private void loadAd(final AdBase ad, final int featureValue, final OnBannerShowListener bannerShowListener) {
        try {
            // Flags are cleared before fetchAd sets new ones, so nothing from the previous ad
            // carries into this load's branch choices and reports.
            resetAdFlags();
            AnalyticsTracker.getInstance().logBannerShowStart(ad.getPlacementId());
            // The placement id with the current milliseconds appended is hashed, so two loads of
            // one placement get different ids.
            traceId = HashUtils.hash(ad.getPlacementId() + System.currentTimeMillis());
            // Created for each load, so it reports this load's ad to this call's listener.
            {
                showListener = new OnBannerShowListener() {
                    @Override
                    public void onBannerImpression() {
                        // For one named network, half a second after the impression, the
                        // placement's stored request config is used on the main thread to cache
                        // the next banner for that network.
                        String branch = AdConfigManager.getInstance().getNetworkName(ad.getPlacementId());
                        if (branch != null && branch.equals("TradPlus")) {
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    ConfigRequestTempEntity entity = AdConfigManager.getInstance().getRequestConfig(ad.getPlacementId());
                                    android.util.Log.e("test", "pullBannerAd branch:" + branch);
                                    if (entity != null) {
                                        com.talvirio.sdk.cache2.AdCacheManager.getInstance().cacheBannerAd(entity.getPlacementId(),branch,entity.getAdSize(),entity.getNativeType(),null);
                                    }
                                }
                            },500);
                        }

                        // A native fetch sets no size.
                        AdSize requestSize = AdConfigManager.getInstance().getRequestConfig(ad.getPlacementId()).getAdSize();
                        // A null request size stays null; otherwise its fixed size is turned back
                        // into an AdSize.
                        AdSize adSize = requestSize == null ? null : AdSize.getAdSize(requestSize.getFixedSize());
                        // After an offline show, or on a placement configured to always request
                        // offline ads, each impression fetches a fresh offline banner.
                        if (offlineShowing || RemoteConfigManager.getInstance().isRequestOfflineAlways(ad.getPlacementId())) {
                            OfflineAdManager.getInstance().getOfflineAd(OfflineAdManager.AdFormat.BANNER, adSize, ad.getPlacementId());
                        }
                        // Analytics are reported first, then the caller's listener is called.
                        reportAdImpression();
                        if (bannerShowListener != null) {
                            bannerShowListener.onBannerImpression();
                        }
                    }

                    @Override
                    public void onBannerClick() {
                        reportAdClick();

                        if (bannerShowListener != null) {
                            bannerShowListener.onBannerClick();
                        }
                    }

                    @Override
                    public void onBannerError(int errorCode, String errorMessage) {
                        // Reporting runs first and catches its own exceptions, so the caller's
                        // listener is still reached.
                        reportBannerError(errorCode, errorMessage);

                        if (bannerShowListener != null) {
                            bannerShowListener.onBannerError(errorCode, errorMessage);
                        }
                    }
                };
            }
            // The wrapper, not the caller's listener, is what the render paths receive.
            showAd(ad, featureValue, showListener);
        } catch (Exception e) {
            // Exceptions here are not logged; the caller only gets an "inner error" callback.
            if (bannerShowListener != null) bannerShowListener.onBannerError(-1, "inner error");
        }
    }

    private boolean isBannerVisible() {
        // All six checks must pass: on screen in window and local coordinates, shown with all
        // ancestors, itself VISIBLE, screen on and keyguard not locked.
        return getGlobalVisibleRect(new Rect()) && getLocalVisibleRect(new Rect()) && isShown()
                && getVisibility() == View.VISIBLE && AppUtils.isScreenOn(getContext())
                && !AppUtils.isKeyguardLocked(getContext());
    }

    private void resetAdFlags() {
        isOfflineHtml = false;
        isOfflineAd = false;
        isDspAd = false;
        isCachedOnline = false;
        dspEntry = null;
        isLocalOffline = false;
    }

    private void reportAdClick() {
        try {
            if (currentAd != null) {
                String placementId = currentAd.getPlacementId();
                String adId = currentAd.getSourceId();
                String appId = currentAd.getAppId();
                String type = currentAd.getNetworkSourceName();
                String bidRequestId = currentAd.getBidRequestId();
                String sessionId = currentAd.getSessionId();
                AdRecord adRecord = BiddingManager.getInstance().getAdInfo(placementId);
                if (adRecord != null) {
                    // The winner record is reported with code 3 here and with code 2 in
                    // reportAdImpression.
                    adRecord.setEvent(3);
                    AnalyticsTracker.getInstance().logBiddingEvent(adRecord);
                    EventLogReporter.getInstance().reportEvent(adRecord);
                }
                // Branches mirror reportAdImpression: DSP, cached online split by whether the
                // placement is a DSP placement, HTML offline with a 1 or 0 network flag, and
                // otherwise the Nox path.
                if (isDspAd) {
                    AnalyticsTracker.getInstance().logAdjustClick();
                    AnalyticsTracker.getInstance().logBiddingClick(placementId, adId);
                } else if (isCachedOnline) {
                    AnalyticsTracker.getInstance().logAdjustClick();
                    if (AdLoader2.getInstance().isDspPlacement(placementId)) {
                        AnalyticsTracker.getInstance().logRcThirdMediationClick(placementId, adId);
                    } else {
                        AnalyticsTracker.getInstance().logThirdMediationClick(placementId, adId);
                    }
                } else if (isOfflineHtml) {
                    AnalyticsTracker.getInstance().logOfflineClick(placementId, NetworkUtils.isNetworkConnected(this.getContext()) ? 1 : 0);
                } else {
                    // Special and local offline clicks stop here, after the bidding record has
                    // already been reported.
                    if (isOfflineAd || isLocalOffline) return;
                    AnalyticsTracker.getInstance().logAdjustClick();
                    SdkCore.getInstance().onAdClick(placementId, type);
                    AnalyticsTracker.getInstance().logMediationClick(placementId, adId, appId, type);
                    ActionLogManager.getInstance().logAction(3003, AdSource.getAdSourceFlag(type), placementId, adId, appId, bidRequestId, sessionId);
                    AnalyticsTracker.getInstance().logHuaweiClickNew(placementId, type, appId, adId);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void reportAdImpression() {
        try {
            if (currentAd != null) {
                String adId = currentAd.getSourceId();
                String placementId = currentAd.getPlacementId();
                String type = currentAd.getNetworkSourceName();
                String bidRequestId = currentAd.getBidRequestId();
                String sessionId = currentAd.getSessionId();
                String appId = currentAd.getAppId();
                AdRecord adRecord = BiddingManager.getInstance().getAdInfo(placementId);
                try {
                    // If the viewer library reports a showing ad, its package name is added to the
                    // record.
                    AdInfo adInfo = ViewerManager.getShowingAdInfo();
                    if (adInfo != null) adRecord.setPackageName(adInfo.getPkgName());
                } catch (Exception | Error e) {
                    e.printStackTrace();
                }
                if (adRecord != null) {
                    adRecord.setEvent(2);
                    AnalyticsTracker.getInstance().logBiddingEvent(adRecord);
                    EventLogReporter.getInstance().reportEvent(adRecord);
                }
                if (isDspAd) {
                    AnalyticsTracker.getInstance().logBiddingShow(placementId, adId);
                } else if (isCachedOnline) {
                    if (AdLoader2.getInstance().isDspPlacement(placementId)) {
                        AnalyticsTracker.getInstance().logRcThirdMediationShow(placementId, adId);
                    } else {
                        AnalyticsTracker.getInstance().logThirdMediationShow(placementId, adId);
                    }
                } else if (isOfflineHtml) {
                    AnalyticsTracker.getInstance().logOfflineShow(placementId, NetworkUtils.isNetworkConnected(this.getContext()) ? 1 : 0);
                } else if (!isOfflineAd && !isLocalOffline) {
                    ActionLogManager.getInstance().logAction(3002, AdSource.getAdSourceFlag(type), placementId, adId, appId, bidRequestId, sessionId);
                    int cacheCount = AdCacheManager.getInstance().countCachedAds(placementId);
                    AnalyticsTracker.getInstance().logShow(placementId, adId, appId, type, cacheCount);
                    AnalyticsTracker.getInstance().logHuaweiShowNew(placementId, type, appId, adId, traceId);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void reportBannerError(int errorCode, String errorMessage) {
        try {
            String placementId = currentAd.getPlacementId();
            String adId = currentAd.getSourceId();
            String appId = currentAd.getAppId();
            String type = currentAd.getNetworkSourceName();
            // The error text is the code with the message appended: -1 and "no source" become
            // "-1no source".
            if (isDspAd) {
                AnalyticsTracker.getInstance().logBiddingShowError(placementId, adId, errorCode + errorMessage);
            } else if (isCachedOnline) {
                // For cached online ads, only DSP placements log the error.
                if (AdLoader2.getInstance().isDspPlacement(placementId)) {
                    AnalyticsTracker.getInstance().logRcThirdMediationShowError(placementId, adId, errorCode + errorMessage);
                }
            } else if (isOfflineHtml) {
                AnalyticsTracker.getInstance().logOfflineShowError(placementId, errorCode + errorMessage);
            } else if (!isOfflineAd && !isLocalOffline) {
                AnalyticsTracker.getInstance().logShowError(placementId, adId, appId, type, errorCode + errorMessage);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private AdBase loadNoxAd(String placementId, int featureValue) {
        AdBase noxAd = null;
        String version = AdConfigManager.getInstance().getVersion(placementId);
        if (!TextUtils.isEmpty(version) && "2.0.0".equals(version)) {
            // Only config version "2.0.0" reads from the Nox cache and sends a prebid request. For
            // any other version this returns null.
            // A native placement keeps its natives in the pools' native list.
            if (AdPlacementManager.getInstance().getAdType(placementId) == 2) {
                noxAd = AdCacheManager.getInstance().takeUnitAdByPosition(placementId, featureValue);
            } else {
                noxAd = AdCacheManager.getInstance().takeDrawAd(placementId, featureValue);
            }
            if (null != noxAd) {
                String sourceId = noxAd.getAdId();
                boolean exist = false;
                // Scans the whole list without stopping at a match; exist only says whether this
                // ad id is already held by this view.
                for (int i = 0; i < adList.size(); i++) {
                    AdBase elementAd = adList.get(i);
                    if (elementAd != null) {
                        String adId = elementAd.getAdId();
                        if (TextUtils.equals(sourceId, adId)) {
                            exist = true;
                        }
                    }
                }
                // 只对原生和横幅广告记录展示开始
                if (!exist && (noxAd instanceof NativeAd2 || noxAd instanceof BannerAd)){
                    String adId = noxAd.getSourceId();
                    String appId = noxAd.getAppId();
                    String type = noxAd.getNetworkSourceName();
                    AnalyticsTracker.getInstance().logShowStart(placementId, adId, appId, type, AdCacheManager.getInstance().countCachedAds(placementId));
                }
            }
            // The prebid is sent even when no ad was taken, to refill the placement.
            AdSize adSize = BiddingManager.getInstance().getAdSize(placementId);
            BiddingManager.getInstance().requestPrebidAsync(placementId, adSize);
        }
        return noxAd;
    }

    private AdBase loadCachedAd(String placementId) {
        // Show start is logged before the cache is read, even when no entry exists.
        AnalyticsTracker.getInstance().logBiddingShowStart(placementId);
        CachedSourceEntry entry = SourceCacheManager.getInstance().getEntry(placementId);
        if (null != entry && entry.getAd() != null) {
            // A banner entry is removed from the source cache and a new prebid is sent. A bid
            // response entry stays in the cache and becomes a type 4 "Telnono" stub that uses the
            // entry's ad id.
            if (entry.getAd() instanceof BannerAd) {
                BannerAd bannerAd = (BannerAd) entry.getAd();
                SourceCacheManager.getInstance().removeEntry(placementId);
                AdSize adSize = BiddingManager.getInstance().getAdSize(placementId);
                BiddingManager.getInstance().requestPrebidAsync(placementId, adSize);
                return bannerAd;
            }
            if (entry.getAd() instanceof SDKBidResponseEntity) {
                AdBase bidAd = new AdBase();
                bidAd.setAdType(4);
                bidAd.setPlacementId(placementId);
                bidAd.setNetworkSourceName("Telnono");
                bidAd.setSourceId(placementId);
                bidAd.setAdId(entry.getAdId());
                return bidAd;
            }
        }
        // A missing entry, an entry without an ad, or an ad of any other class gives null.
        return null;
    }

    public AdBase fetchAd(String placementId, int featureValue) {
        // The bidding winner decides the path. An empty winning platform means no bid won, and the
        // caches are then tried in a fixed order.
        AdRecord adRecord = BiddingManager.getInstance().getWinner(placementId);
        String network = adRecord.getWinPlatform();
        if (!TextUtils.isEmpty(network)) {
            AnalyticsTracker.getInstance().logBiddingEvent(adRecord);
            EventLogReporter.getInstance().reportEvent(adRecord);
            // The winning network picks the source. "Telnono" reads the Nox cache, "TelnonoDsp"
            // reads the bidding source cache, and any other name reads the mediation cache and
            // marks the ad as cached online.
            if ("Telnono".equals(network)) {
                return loadNoxAd(placementId, featureValue);
            } else if ("TelnonoDsp".equals(network)) {
                // Set before the cache lookup, so the flag stays set even when the lookup returns
                // null.
                isDspAd = true;
                if (adRecord.getPayload() instanceof CachedSourceEntry) {
                    dspEntry = (CachedSourceEntry) adRecord.getPayload();
                }
                return loadCachedAd(placementId);
            } else {
                // Set before the lookup, so a null ad still counts as cached online for the show
                // and report branches.
                isCachedOnline = true;
                AdBase ad = null;
                if (!RemoteConfigManager.getInstance().isNativeShowOnBannerPlacement(placementId)) {
                    ad = com.talvirio.sdk.cache2.AdCacheManager.getInstance().takeBannerAd(placementId);
                } else {
                    ad = com.talvirio.sdk.cache2.AdCacheManager.getInstance().selectAd(placementId);
                }
                AdSize adSize = BiddingManager.getInstance().getAdSize(placementId);
                BiddingManager.getInstance().requestPrebidAsync(placementId, adSize);
                return ad;
            }
        } else {
            //check online cache first
            AdBase ad = null;
            // Fallback order: online mediation cache, Nox cache, special offline, HTML offline,
            // then local offline.
            if (RemoteConfigManager.getInstance().isNativeShowOnBannerPlacement(placementId)) {
                 ad = com.talvirio.sdk.cache2.AdCacheManager.getInstance().selectAd(placementId);
            } else {
                ad = com.talvirio.sdk.cache2.AdCacheManager.getInstance().takeBannerAd(placementId);
            }
            if (ad != null) {
                isCachedOnline = true;
                network = ad.getNetworkSourceName();
            } else {
                // The counter caps fallback offline shows per placement. With times from 0 to 4 a
                // show is allowed and the stored value grows by one, so five shows pass and the
                // sixth finds 5.
                int times = KeyValueStore.getInstance(getContext()).getInt("mmkv_local_offlien_shown_times", placementId + "_local_offline_shown_times", 0);
                ad = loadNoxAd(placementId, featureValue);
                if (ad != null) {
                    network = "Telnono";
                } else if (SpecialOfflineAdManager.getInstance().isMarkedAvailable(placementId)) {
                    isOfflineAd = true;
                    AdBase offlineAd = SpecialOfflineAdManager.getInstance().takeBannerAd(placementId);
                    // Offline returns skip the winner record and the prebid below.
                    return offlineAd;
                }else if (OfflineAdManager.getInstance().isMarkedReady(placementId) && times < 5) {
                    isOfflineHtml = true;
                    KeyValueStore.getInstance(getContext()).putInt("mmkv_local_offlien_shown_times", placementId + "_local_offline_shown_times", times + 1);
                    return createOfflineFallbackAd(placementId);
                }else if (RemoteConfigManager.getInstance().hasOfflineLocalPid(placementId) && times < 5){
                    try {
                        // The counter is raised before the template check. A try whose template is
                        // not 3, or whose config is missing, still uses one of the five.
                        KeyValueStore.getInstance(getContext()).putInt("mmkv_local_offlien_shown_times", placementId + "_local_offline_shown_times", times + 1);
                        int adTemplateId = AdConfigManager.getInstance().getRequestConfig(placementId).getAdSize().getFixedSize();
                        if (adTemplateId == 3){
                            isLocalOffline = true;
                            // The floor placement id from remote config, not the requested one,
                            // goes into the stub.
                            return createOfflineFallbackAd(RemoteConfigManager.getInstance().getOfflineLocalPidFloor(placementId));
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
                // Reached when every fallback failed or the local template did not match. ad is
                // then null unless the online or Nox cache gave one.
                isOfflineHtml = false;
            }
            // Records the network that actually served, or null when nothing did, and reports it
            // before refilling through a prebid.
            adRecord.setWinPlatform(network);
            AnalyticsTracker.getInstance().logBiddingEvent(adRecord);
            EventLogReporter.getInstance().reportEvent(adRecord);
            AdSize adSize = BiddingManager.getInstance().getAdSize(placementId);
            BiddingManager.getInstance().requestPrebidAsync(placementId, adSize);
            return ad;
        }
    }

    private AdBase createOfflineFallbackAd(String placementId) {
        // The stub carries no creative: showAd reads only its placement id and non-empty fields,
        // and the offline managers draw the ad for that placement id.
        AdBase fallbackAd = new AdBase();
        fallbackAd.setAdType(4);
        fallbackAd.setPlacementId(placementId);
        fallbackAd.setNetworkSourceName("Telnono");
        fallbackAd.setSourceId(placementId);
        // A fixed ad id that is not empty, so the empty id check in showAd passes. The "Telnono"
        // source name passes its type check for the same reason.
        fallbackAd.setAdId("123");
        // Offline show start is logged each time a stub is made, before showAd decides whether it
        // can be shown.
        AnalyticsTracker.getInstance().logOfflineShowStart(placementId);
        return fallbackAd;
    }

}
