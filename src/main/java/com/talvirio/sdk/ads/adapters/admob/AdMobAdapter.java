/*
 * Connects the SDK's mediation layer to Google Mobile Ads for banner, native and
 * rewarded-interstitial formats. Each load method sends a request for the third-party placement
 * id. On success it stores the returned Google object in a map keyed by the SDK's adId and then
 * notifies the SDK listener. The show, query and destroy methods later find that object by the
 * same adId, so they only act after a successful load for that adId. Native ads are copied from a
 * cached map into an impression map whenever they are looked up, and removal clears both maps;
 * rewarded interstitials leave their map when dismissed or when showing fails.
 */
package com.talvirio.sdk.ads.adapters.admob;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.talvirio.sdk.ads.adapters.tool.BaseAdMobAdapter;
import com.talvirio.sdk.ads.banner.ui.NoxBannerView;
import com.talvirio.sdk.ads.configration.ConfigCheckHelper;
import com.talvirio.sdk.ads.mediation.AdListLoadCallback;
import com.talvirio.sdk.ads.mediation.capability.BannerAdCapable;
import com.talvirio.sdk.ads.mediation.capability.NativeAdCapable;
import com.talvirio.sdk.ads.mediation.capability.RewardedInterstitialAdCapable;
import com.talvirio.sdk.ads.nativead.custom.CustomNoxNativeView;
import com.talvirio.sdk.ads.nativead.custom.ui.NoxMediaView;
import com.talvirio.sdk.ads.nativead.ui.NoxNativeView;
import com.talvirio.sdk.entity.AdUnitEntity;
import com.talvirio.sdk.export.entity.AdSize;
import com.talvirio.sdk.export.listener.OnBannerShowListener;
import com.talvirio.sdk.export.listener.OnNativeShowListener;
import com.talvirio.sdk.export.listener.OnRewardedInterstititalShowListener;
import com.talvirio.sdk.export.listener.OnVideoPlacementAvailableListener;
import com.talvirio.sdk.core.listener.MediaShowListener;
import com.talvirio.sdk.core.listener.BannerAdListener;
import com.talvirio.sdk.core.listener.NativeStateListener;
import com.talvirio.sdk.core.listener.RewardedInterstitialListener;
import com.talvirio.sdk.core.ad.BannerAd;
import com.talvirio.sdk.core.entity.NativeAd2;
import com.talvirio.sdk.core.ad.RewardedAdEntity;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback;

import java.util.HashMap;
import java.util.Map;

public class AdMobAdapter extends BaseAdMobAdapter implements BannerAdCapable, NativeAdCapable, RewardedInterstitialAdCapable {

    /**
     * Native ads stored by saveAdmobAppInstallSource after a successful load, keyed by adId;
     * entries stay until removeAdmobAppInstallSource.
     */
    private Map<String, NativeAd> nativeAdmobAppInstallCachedSources = new HashMap<>();
    /**
     * Native ads that have passed through getAdmobAppInstallImpressionSource; every lookup answers
     * from this map, and removal clears it together with the cached map.
     */
    private Map<String, NativeAd> nativeAdmobAppInstallImpressionSources = new HashMap<>();

    /**
     * Loaded banner views keyed by adId; an entry is added only on the first onAdLoaded for that
     * adId and removed by destroyBannerAd.
     */
    private Map<String, AdView> admobBannerViews = new HashMap<>();

    /**
     * Loaded rewarded interstitials keyed by adId; the presence of a key is exactly what
     * isRewardedInterstitialAdAvailable reports.
     */
    private Map<String, RewardedInterstitialAd> rewardedInterstitialAdMap = new HashMap<>();
    /**
     * Marks adIds whose banner load has already been reported, so repeated onAdLoaded callbacks
     * for the same adId neither re-save the view nor notify the listener again.
     */
    private Map<String, Boolean> bannerLoad = new HashMap<>();

    public AdMobAdapter(String id) {
        super(id);
    }

    /**
     * Reports a banner impression at most once per BannerAd through the entity's own flag; the
     * flag is set even when the listener is null, so a later call with a listener reports nothing.
     */
    private void deliveryBannerImpression(BannerAd bannerAd, OnBannerShowListener bannerShowListener) {
        if (bannerAd.isImpressionDelivered()) {
            return;
        }
        bannerAd.setImpressionDelivered(true);
        if (bannerShowListener != null) {
            bannerShowListener.onBannerImpression();
        }
    }

    private void deliveryNativeLoadFailed(int code, String message, AdListLoadCallback adsLoadListener) {
        if (adsLoadListener != null) {
            adsLoadListener.onLoadFailed(code, message);
        }
    }

    /**
     * Returns null when the adId never loaded a banner or its view was already destroyed.
     */
    private AdView getAdmobBannerView(String adId) {
        if (admobBannerViews.containsKey(adId)) {
            return admobBannerViews.get(adId);
        }
        return null;
    }

    private void removeAdmobBannerView(String adId) {
        admobBannerViews.remove(adId);
    }

    private void saveAdmobBannerViewByAdId(String adId, AdView adView) {
        admobBannerViews.put(adId, adView);
    }

    /**
     * Maps the SDK width/height pair to a fixed Google size: 320x50 gives BANNER, 320x100 gives
     * LARGE_BANNER and 300x250 gives MEDIUM_RECTANGLE; any other pair, for example 728x90, falls
     * through to SMART_BANNER. adSize must not be null because its getters are called
     * unconditionally.
     */
    private void setAdSize(AdSize adSize, AdView adView) {
        com.google.android.gms.ads.AdSize adsize = null;
        if (adSize.getWidth() == 320 && adSize.getHeight() == 50) {
            adsize = com.google.android.gms.ads.AdSize.BANNER;
        } else if (adSize.getWidth() == 320 && adSize.getHeight() == 100) {
            adsize = com.google.android.gms.ads.AdSize.LARGE_BANNER;
        } else if (adSize.getWidth() == 300 && adSize.getHeight() == 250) {
            adsize = com.google.android.gms.ads.AdSize.MEDIUM_RECTANGLE;
        } else {
            adsize = com.google.android.gms.ads.AdSize.SMART_BANNER;
        }
        adView.setAdSize(adsize);
    }

    /**
     * Returns an adapter only when ConfigCheckHelper's check on the MobileAds class name passes;
     * otherwise it returns null, so callers must handle a null adapter.
     */
    public static AdMobAdapter setupAdapter(String id) {
        if (ConfigCheckHelper.checkIfPackageMainClass("com.google.android.gms.ads.MobileAds")) {
            return new AdMobAdapter(id);
        }
        return null;
    }

    @Override
    public void destroyBannerAd(BannerAd bannerAd) {
        String adId = bannerAd.getAdId();
        AdView adView = getAdmobBannerView(adId);
        errorLog("destroyBannerAd adId:" + adId);
        // The listener is cleared before destroy so that the discarded view sends no more
        // callbacks into this adapter; the map entry is removed even when no view was stored.
        if (adView != null) {
            adView.setAdListener(null);
            adView.destroy();
        }
        removeAdmobBannerView(adId);
    }

    @Override
    public void destroyNativeAd(String adId) {
        errorLog("destroy native ad, adId:" + adId);
        // This lookup goes through the impression getter, so an ad still held only in the cached
        // map is found and destroyed too; both maps are then cleared.
        NativeAd admobAppInstallSource = getAdmobAppInstallImpressionSource(adId);
        if (admobAppInstallSource != null) {
            admobAppInstallSource.destroy();
        }
        removeAdmobAppInstallSource(adId);
    }

    @Override
    public void fillNoxMediaView(NoxMediaView noxMediaView, NativeAd2 noxAdEntity, MediaShowListener mediaShowListener) {
        if (noxMediaView == null) {
            return;
        }
        // A fresh Google MediaView replaces whatever noxMediaView held and fills it; no ad content
        // is bound here, and noxAdEntity and mediaShowListener are not read.
        MediaView mediaView = new MediaView(noxMediaView.getContext());
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        noxMediaView.removeAllViews();
        noxMediaView.addView(mediaView, layoutParams);
    }

    @Override
    public String getAdapterVersion() {
        // Reports the VERSION_NAME of this build's BuildConfig, here 21.4.0.1.
        return BuildConfig.VERSION_NAME;
    }

    public NativeAd getAdmobAppInstallImpressionSource(String adId) {
        // A null or empty adId yields null without touching either map.
        if (TextUtils.isEmpty(adId)) {
            return null;
        } else {
            // Each lookup copies a cached ad into the impression map, overwriting any earlier
            // entry, and then reads from the impression map. For example, after
            // saveAdmobAppInstallSource("a", ad) the first call stores ad under "a" in both maps
            // and returns it. The result is null only when neither map holds adId.
            NativeAd cachedNativeSource = nativeAdmobAppInstallCachedSources.get(adId);
            if (cachedNativeSource != null) {
                nativeAdmobAppInstallImpressionSources.put(adId, cachedNativeSource);
            }
            return nativeAdmobAppInstallImpressionSources.get(adId);
        }
    }

    @Override
    public String getNativeAdTitle(NativeAd2 noxAdEntity) {
        if (noxAdEntity == null) {
            return null;
        }
        // Returns the Google headline, or null when the entity is null or no ad is stored for its
        // adId.
        NativeAd admobAppInstallImpressionSource = getAdmobAppInstallImpressionSource(noxAdEntity.getAdId());
        if (admobAppInstallImpressionSource != null) {
            return admobAppInstallImpressionSource.getHeadline();
        }
        return null;
    }

    @Override
    protected void init(Context context, AdUnitEntity adUnitEntity, OnVideoPlacementAvailableListener videoPlacementAvailableListener) {
        // The SDK is initialised first, then the mute flag from the base class is applied globally
        // to Google ads.
        MobileAds.initialize(context);
        MobileAds.setAppMuted(isMuted());
    }

    @Override
    public boolean isNativeAdValid(String adId) {
        // A native ad counts as valid whenever one is stored for adId; as a side effect, this call
        // copies a cached ad into the impression map.
        NativeAd admobAppInstallSource = getAdmobAppInstallImpressionSource(adId);
        return admobAppInstallSource != null;
    }

    @Override
    public boolean isRewardedInterstitialAdAvailable(String adId) {
        // True only after a successful load for adId and before that ad is dismissed or fails to
        // show.
        if (TextUtils.isEmpty(adId)) {
            return false;
        } else {
            return rewardedInterstitialAdMap.containsKey(adId);
        }
    }

    @Override
    public void loadBannerAd(Context context, String placementId, String thirdPlacementId, String adId, AdUnitEntity adUnitEntity, AdSize adSize, BannerAdListener bannerAdListener) {
        // Every call builds a new AdView; showBannerAd can only reach it after onAdLoaded has
        // saved it under adId.
        AdView adView = new AdView(context);
        adView.setAdUnitId(thirdPlacementId);
        setAdSize(adSize, adView);

        AdListener adListener = new AdListener() {
            @Override
            public void onAdClicked() {
                errorLog(placementId, "loadBannerAd onAdClicked");
                super.onAdClicked();
                if (bannerAdListener != null) {
                    bannerAdListener.onAdClick();
                }
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                // When Google passes no error object, the listener receives code -1 and message
                // "unknown".
                int code = -1;
                String msg = "unknown";
                if (loadAdError != null) {
                    code = loadAdError.getCode();
                    msg = loadAdError.getMessage();
                }

                errorLog(placementId, "loadBannerAd onAdFailedToLoad new code:" + code + ",message:" + msg);
                if (bannerAdListener != null) {
                    bannerAdListener.onAdError(code, msg);
                }
            }

            @Override
            public void onAdImpression() {
                errorLog(placementId, "loadBannerAd onAdImpression");
                super.onAdImpression();
                if (bannerAdListener != null) {
                    bannerAdListener.onAdImpression();
                }

            }

            @Override
            public void onAdLoaded() {
                errorLog(placementId, "loadBannerAd onAdLoaded");
                super.onAdLoaded();
                // Only the first load per adId is kept. A later loadBannerAd with the same adId
                // does not replace the stored view or notify again, even when it loads.
                if (!bannerLoad.containsKey(adId)) { // Filter multiple callbacks
                    bannerLoad.put(adId, true);
                    saveAdmobBannerViewByAdId(adId, adView);
                    if (bannerAdListener != null) {
                        // Banners report success with a null payload; the view itself is fetched
                        // later by adId in showBannerAd.
                        bannerAdListener.onAdLoaded(null);
                    }
                }
            }

            @Override
            public void onAdOpened() {
                errorLog(placementId, "loadBannerAd onAdOpened");
                // Opening the ad is only logged and is not forwarded to the SDK listener.
                super.onAdOpened();
            }
        };
        adView.setAdListener(adListener);
        errorLog(placementId, "banner load start");
        adView.loadAd(new AdRequest.Builder().build());
    }

    @Override
    public void loadNativeAd(Context context, String placementId, String thirdPlacementId, String adId, AdUnitEntity adUnitEntity, AdSize adSize, AdListLoadCallback adListLoadCallback) {
        // The builder uses the base class's getContext() rather than the context parameter.
        AdLoader.Builder adLoaderBuilder = new AdLoader.Builder(getContext(), thirdPlacementId);
        errorLog(placementId, "loadNativeAd");
        AdLoader nativeLoad = adLoaderBuilder.forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
            @Override
            public void onNativeAdLoaded(NativeAd unifiedNativeAd) { // ad loader success.
                errorLog(placementId, "loadNativeAd onUnifiedNativeAdLoaded");
                // A success callback that carries no ad is reported as a failure with code -1.
                if (unifiedNativeAd != null) { // when success
                    // The ad goes into the cached map only; the first lookup copies it into the
                    // impression map.
                    saveAdmobAppInstallSource(adId, unifiedNativeAd);
                    if (adListLoadCallback != null) {
                        adListLoadCallback.onAdsLoaded(null);
                    }
                } else {
                    if (adListLoadCallback != null) {
                        adListLoadCallback.onLoadFailed(-1, "success but null");
                    }
                }
            }
        }).withAdListener(new AdListener() {
            @Override
            public void onAdClicked() {
                errorLog(placementId, "loadNativeAd onAdClicked");
                super.onAdClicked();
                // Click and impression events go to the template listener registered for
                // placementId, not for adId, so every ad on a placement shares one listener.
                NativeStateListener nativeStateListener = templateListeners.get(placementId);
                if (nativeStateListener != null) {
                    nativeStateListener.onTemplateClick();
                }
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                errorLog(placementId, "loadNativeAd onAdFailedToLoad new code:" + loadAdError.getCode() + ",message:" + loadAdError.getMessage());
                // Load failures pass Google's code and message straight to the SDK callback.
                deliveryNativeLoadFailed(loadAdError.getCode(), loadAdError.getMessage(), adListLoadCallback);
            }

            @Override
            public void onAdImpression() {
                errorLog(placementId, "loadNativeAd onAdImpression");
                super.onAdImpression();
                NativeStateListener nativeStateListener = templateListeners.get(placementId);
                if (nativeStateListener != null) {
                    nativeStateListener.onTemplateImpression();
                }
            }
        }).withNativeAdOptions(new NativeAdOptions.Builder().setMediaAspectRatio(NativeAdOptions.NATIVE_MEDIA_ASPECT_RATIO_LANDSCAPE).build()).build();
        errorLog(placementId, "loadNativeAd start");
        nativeLoad.loadAd(new AdRequest.Builder().build());
    }

    @Override
    public void loadRewardedInterstitialAd(Context context, String placementId, String thirdPlacementId, String adId, AdUnitEntity adUnitEntity, RewardedInterstitialListener adsLoadListener) {
        errorLog(placementId, "RewardedInterstitialAd load start");
        // On success the ad is stored under adId and replaces any earlier ad for that adId; a
        // failure is only logged and forwarded.
        RewardedInterstitialAd.load(context, thirdPlacementId, new AdRequest.Builder().build(), new RewardedInterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(RewardedInterstitialAd ad) {
                errorLog(placementId, "RewardedInterstitialAd load success");
                rewardedInterstitialAdMap.put(adId, ad);
                if (adsLoadListener != null) {
                    adsLoadListener.onLoadSuccess(null);
                }
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                errorLog(placementId, "RewardedInterstitialAd load failed code:" + loadAdError.getCode() + " msg:" + loadAdError.getMessage());
                if (adsLoadListener != null) {
                    adsLoadListener.onLoadFailed(loadAdError.getCode(), loadAdError.getMessage());
                }
            }
        });
    }

    public void removeAdmobAppInstallSource(String adId) {
        // An empty adId is ignored; otherwise both maps drop the entry, so isNativeAdValid returns
        // false afterwards.
        if (TextUtils.isEmpty(adId)) {
            return;
        }
        nativeAdmobAppInstallImpressionSources.remove(adId);
        nativeAdmobAppInstallCachedSources.remove(adId);
    }

    public void saveAdmobAppInstallSource(String adId, NativeAd unifiedNativeAd) {
        // This replaces any earlier cached ad for adId.
        nativeAdmobAppInstallCachedSources.put(adId, unifiedNativeAd);
    }

    @Override
    public void showBannerAd(NoxBannerView parentContainer, BannerAd bannerAd, OnBannerShowListener bannerShowListener) {
        // A banner view that is not stored leads to error code -1 when a listener is present;
        // success itself is not reported through bannerShowListener here.
        ViewGroup adView = getAdmobBannerView(bannerAd.getAdId());
        if (adView != null) {
            errorLog(bannerAd.getPlacementId(), "showBannerAd start");
            // A view can have only one parent, so it is detached first; the cast assumes the
            // parent is a NoxBannerView, the container this method attaches it to, and any other
            // parent type makes the cast throw.
            if (adView.getParent() != null) {
                NoxBannerView bannerView = (NoxBannerView) adView.getParent();
                bannerView.removeView(adView);
            }
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            // The container is emptied, then the banner is added at wrap_content size and centered
            // horizontally.
            parentContainer.removeAllViews();
            parentContainer.addView(adView, layoutParams);
        } else if (bannerShowListener != null) {
            bannerShowListener.onBannerError(-1, "third source error, not ready.");
        }
    }

    @Override
    public void showNativeAd(NoxNativeView noxNativeView, NativeAd2 noxAdEntity, OnNativeShowListener nativeShowListener) {
        int noxTemplateType = noxAdEntity.getTemplateType();
        // Looking up the ad here also copies it into the impression map; it may be null, and the
        // filler handles that case.
        NativeAd admobAppInstallImpressionSource = getAdmobAppInstallImpressionSource(noxAdEntity.getAdId());
        errorLog(noxAdEntity.getPlacementId(), "showNativeAd start");
        // -1 marks a custom (non-template) native layout
        if (noxTemplateType == -1) {
            if (noxNativeView instanceof CustomNoxNativeView) {
                CustomNoxNativeView customNoxNativeView = (CustomNoxNativeView) noxNativeView;
                AdMobCustomNativeViewFiller.fillAdmobNative(customNoxNativeView, noxAdEntity, admobAppInstallImpressionSource, nativeShowListener);
            } else {
                if (nativeShowListener != null) {
                    nativeShowListener.onTemplateError(-1, "not support");
                }
            }
        } else {
            if (nativeShowListener != null) {
                nativeShowListener.onTemplateError(-1, "not support fixed template.");
            }
        }
    }

    @Override
    public void showRewardedInterstitialAd(Context context, RewardedAdEntity rewardedInterstitialAdEntity, OnRewardedInterstititalShowListener rewardedInterstititalShowListener) {
        String currentPid = rewardedInterstitialAdEntity.getPlacementId();
        String adId = rewardedInterstitialAdEntity.getAdId();

        // An empty adId or placement id, or a missing loaded ad, returns silently without any
        // listener callback.
        if (TextUtils.isEmpty(adId) || TextUtils.isEmpty(currentPid)) {
            return;
        } else {
            RewardedInterstitialAd rewardedInterstitialAd = rewardedInterstitialAdMap.get(adId);
            if (rewardedInterstitialAd == null) {
                return;
            }

            // The callback is set before show() so that every full-screen event of this display
            // reaches the listener.
            rewardedInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdClicked() {
                    super.onAdClicked();
                    errorLog(currentPid, "RewardedInterstitial click");

                    if (rewardedInterstititalShowListener != null) {
                        rewardedInterstititalShowListener.onRewardedInterstitialClick();
                    }
                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    super.onAdDismissedFullScreenContent();
                    errorLog(currentPid, "RewardedInterstitial closed");

                    // Removing the ad on dismissal makes isRewardedInterstitialAdAvailable false,
                    // so a new load is needed before the next show.
                    rewardedInterstitialAdMap.remove(adId);
                    if (rewardedInterstititalShowListener != null) {
                        rewardedInterstititalShowListener.onRewardedInterstitialClose();
                    }
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    super.onAdFailedToShowFullScreenContent(adError);
                    errorLog(currentPid, "RewardedInterstitial show error");

                    // The failed ad is also dropped, so a retry needs a fresh load.
                    rewardedInterstitialAdMap.remove(adId);
                    if (rewardedInterstititalShowListener != null) {
                        rewardedInterstititalShowListener.onRewardedInterstitialError(adError.getCode(), adError.getMessage());
                    }
                }

                @Override
                public void onAdImpression() {
                    super.onAdImpression();

                    errorLog(currentPid, "RewardedInterstitial playing");

                    if (rewardedInterstititalShowListener != null) {
                        // A single Google impression is reported as both start and playing, in
                        // that order.
                        rewardedInterstititalShowListener.onRewardedInterstitialStart();
                        rewardedInterstititalShowListener.onRewardedInterstitialPlaying();
                    }
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    super.onAdShowedFullScreenContent();

                    // Google's shown-full-screen event is forwarded as the SDK's finish event.
                    errorLog(currentPid, "RewardedInterstitial finish");
                    if (rewardedInterstititalShowListener != null) {
                        rewardedInterstititalShowListener.onRewardedInterstitialFinish();
                    }
                }
            });

            // context must be an Activity, otherwise this cast throws.
            rewardedInterstitialAd.show((Activity) context, new OnUserEarnedRewardListener() {
                @Override
                public void onUserEarnedReward(RewardItem rewardItem) {
                    errorLog(currentPid, "RewardedInterstitial rewarded");
                    if (rewardedInterstititalShowListener != null) {
                        // Only the reward amount is forwarded, as a string; the reward type is not
                        // passed on.
                        rewardedInterstititalShowListener.onRewardedInterstitialRewarded(String.valueOf(rewardItem.getAmount()));
                    }
                }
            });
        }
    }
}
