/*
 * Caches AdMob app-open, interstitial and rewarded ads per adId and serves them to the mediation
 * layer. Each load method calls the AdMob static loader. On success it stores the returned ad in
 * its map under adId and then notifies the load listener with null. Availability checks read those
 * maps, and app-open ads also expire four hours after their recorded load time. Show methods take
 * the cached ad, attach a full-screen callback that forwards AdMob events to the SDK listener, and
 * remove the entry on dismissal or show failure, so a new load is needed after each display. When
 * the adapter name contains "Mediation", a paid-event listener also turns AdMob revenue into an
 * AdRevenueEntity.
 */
package com.talvirio.sdk.ads.adapters.tool;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.talvirio.sdk.ads.mediation.AbstractAdapter;
import com.talvirio.sdk.ads.mediation.VideoAdCallback;
import com.talvirio.sdk.ads.mediation.capability.AppOpenAdCapable;
import com.talvirio.sdk.ads.mediation.capability.InterstitialAdCapable;
import com.talvirio.sdk.ads.mediation.capability.RewardedVideoAdCapable;
import com.talvirio.sdk.ads.openads.callback.BaseAdCallback;
import com.talvirio.sdk.ads.openads.callback.OpenAdLoadCallback;
import com.talvirio.sdk.ads.openads.callback.OpenAdEventCallback;
import com.talvirio.sdk.entity.AdRevenueEntity;
import com.talvirio.sdk.entity.AdUnitEntity;
import com.talvirio.sdk.export.entity.AdSize;
import com.talvirio.sdk.core.listener.InterstitialLoadListener;
import com.talvirio.sdk.core.listener.InterstitialShowListener;
import com.talvirio.sdk.core.listener.RewardedVideoLoadListener;
import com.talvirio.sdk.core.ad.AppOpenAd2;
import com.talvirio.sdk.core.ad.InterstitialAd2;
import com.talvirio.sdk.core.ad.RewardedVideoAd;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.util.HashMap;
import java.util.Map;

public abstract class BaseAdMobAdapter extends AbstractAdapter implements AppOpenAdCapable, InterstitialAdCapable, RewardedVideoAdCapable {
    /**
     * Each map holds one ad per adId. A later successful load for the same adId overwrites the
     * earlier ad.
     */
    private Map<String, RewardedAd> rewardedAds = new HashMap<>();
    private Map<String, InterstitialAd> interstitialAds = new HashMap<>();
    private Map<String , AppOpenAd> appOpenAds = new HashMap<>();
    /**
     * Written only by loadAppOpenAds and removed together with appOpenAds in clearShowedAppOpenAd,
     * so both maps stay in step.
     */
    private Map<String, Long> adLoadedTimeMap = new HashMap<>();  //cache the time of app open ads loaded

    public BaseAdMobAdapter(String adapterName) {
        super(adapterName);
    }

    /**
     * Removing both entries makes isAppOpenAdAvailable return false for this adId until the next
     * successful load.
     */
    public void clearShowedAppOpenAd(String adId) {
        appOpenAds.remove(adId);
        adLoadedTimeMap.remove(adId);
    }

    public void initAppOpenAds(Application application, String appId, BaseAdCallback baseAdCallback) {

    }

    protected void clearShowedInterstitial(String adId) {
        interstitialAds.remove(adId);
    }

    public void clearShowedReward(String adId) {
        rewardedAds.remove(adId);
    }

    /**
     * Forwards an AdMob click. The first argument only tags the log line, and the cache is left
     * alone because the ad is still on screen.
     */
    protected void deliveryAdMobInterstitialClick(String appId, String adId, InterstitialShowListener showListener) {
        errorLog(appId,"showInterstitialAd onAdClosed");
        if (showListener != null) {
            showListener.onInterstitialClick();
        }
    }

    /**
     * Close is reported before the cached ad is removed, so a listener that checks
     * isInterstitialAvailable inside onInterstitialClose still gets true.
     */
    protected void deliveryAdMobInterstitialClose(String appId, String adId, InterstitialShowListener showListener) {
        errorLog(appId,"showInterstitialAd onAdClosed");
        if (showListener != null) {
            showListener.onInterstitialClose();
        }
        clearShowedInterstitial(adId);
    }

    protected void deliveryAdMobInterstitialImpression(String appId, String adId, InterstitialShowListener showListener) {
        errorLog(appId,"showInterstitialAd onAdImpression");
        if (showListener != null) {
            showListener.onInterstitialImpression();
        }
    }

    protected void deliveryAdMobInterstitialLoadFailed(String appId, int errorCode, String errorMsg, InterstitialLoadListener loadListener) {
        errorLog(appId,"interstitial  onAdFailedToLoad new---code:" + errorCode + ",message:" + errorMsg);
        if (loadListener != null) {
            loadListener.onInterstitialLoadFailed(errorCode, errorMsg);
        }
    }

    protected void deliveryAdMobInterstitialLoaded(String appId, InterstitialLoadListener loadListener) {
        errorLog(appId,"interstitial  onAdLoaded");
        if (loadListener != null) {
            loadListener.onInterstitialLoadSuccess(null);
        }
    }

    /**
     * A show failure also drops the cached ad, so later show attempts for this adId report an
     * error until a new load succeeds.
     */
    protected void deliveryAdMobInterstitialShowError(String appId, String adId, int errorCode, String errorMsg, InterstitialShowListener showListener) {
        errorLog(appId,"showInterstitialAd show error,callback error");
        if (showListener != null) {
            showListener.onInterstitialError(errorCode, errorMsg);
        }
        clearShowedInterstitial(adId);
    }

    /**
     * These private helpers are used by loadAdMobReward. The success path passes null rather than
     * an ad object.
     */
    private void deliveryRewardedLoadFailed(String appId, int errorCode, String errorMsg, RewardedVideoLoadListener loadListener) {
        errorLog(appId,"reward onRewardedVideoAdFailedToLoad new---code:" + errorCode + ",message:" + errorMsg);
        if (loadListener != null) {
            loadListener.onLoadFailed(errorCode, errorMsg);
        }
    }

    private void deliveryRewardedLoadSuccess(String appId, RewardedVideoLoadListener loadListener) {
        errorLog(appId,"reward onRewardedAdLoaded");
        if (loadListener != null) {
            loadListener.onLoadSuccess(null);
        }
    }


    /**
     * Returns true only when the map holds a non-null RewardedAd for adId. An absent key and a
     * null value both give false.
     */
    protected boolean isAdMobRewardAvailable(String adId) {
        boolean isRewardAvailable = false;
        if (rewardedAds.containsKey(adId)) {
            RewardedAd rewardedAd =  rewardedAds.get(adId);
            errorLog("isRewardedVideoAvailable adId:" + adId);
            isRewardAvailable = rewardedAd != null;
        }
        return isRewardAvailable;
    }

    @Override
    public boolean isAppOpenAdAvailable(String adId) {
        boolean isAppOpenAvailable = false;
        // Besides a cached ad, availability needs a fresh load time. For example, an ad loaded at
        // time t counts as available through t + 14,400,000 ms.
        if (appOpenAds.containsKey(adId)) {
            AppOpenAd appOpenAd =  appOpenAds.get(adId);
            errorLog("isInterstitialAvailable adId:" + adId + ",available:" + (appOpenAd != null));
            isAppOpenAvailable = appOpenAd != null && (!isAdExpire(adId));
        }
        return isAppOpenAvailable;
    }

    @Override
    public boolean isInterstitialAvailable(String adId) {
        boolean isInterstitialAvailable = false;
        if (interstitialAds.containsKey(adId)) {
            InterstitialAd interstitialAd =  interstitialAds.get(adId);
            errorLog("isInterstitialAvailable adId:" + adId+",available:"+(interstitialAd!=null));
            isInterstitialAvailable = interstitialAd != null;
        }
        return isInterstitialAvailable;
    }

    @Override
    public boolean isRewardedVideoAvailable(String adId) {
        return isAdMobRewardAvailable(adId);
    }

    /**
     * A missing or null timestamp counts as expired, so an app-open ad without a recorded load
     * time is never reported available.
     */
    private boolean isAdExpire(String adId) {
        if (!adLoadedTimeMap.containsKey(adId)){
            return true;
        }
        Long loadTime = adLoadedTimeMap.get(adId);
        if (loadTime == null){
            return true;
        }

        // 4 * 3600 * 1000 is 14,400,000 ms (four hours). It is computed in int without overflow
        // and widened when added to the Long. With loadTime 1,000,000 the ad expires once the
        // clock passes 15,400,000. The comparison is strict, so at exactly 15,400,000 the ad is
        // still valid.
        return loadTime + 4 * 3600 * 1000 < System.currentTimeMillis();
    }

    @Override
    public void loadInterstitialAd(Context context, String appId, String placementId, String adId, AdUnitEntity adUnitEntity, InterstitialLoadListener loadListener) {
        // Both public loaders use a default AdRequest. Subclasses can call the protected loaders
        // directly to pass their own request.
        AdRequest adRequest = new AdRequest.Builder().build();
        loadAdMobInterstitial(context, appId, placementId, adId, adUnitEntity, adRequest, loadListener);
    }

    @Override
    public void loadRewardedVideo(Context context, String appId, String placementId, String adId, AdUnitEntity adUnitEntity, RewardedVideoLoadListener loadListener) {
        AdRequest adRequest = new AdRequest.Builder().build();
        loadAdMobReward(context, appId, placementId, adId, adUnitEntity, adRequest, loadListener);
    }

    @Override
    public void loadAppOpenAds(Context context, String appId, String placementId, String adId, AdUnitEntity adUnitEntity, AdSize adSize, OpenAdLoadCallback loadListener) {
       AdRequest adRequest = new AdRequest.Builder().build();
       errorLog(appId,"appopen load start");
        // Loads with the given placementId as is. Unlike the interstitial and rewarded paths,
        // debug mode swaps in no test unit here, and the orientation is fixed to portrait.
        AppOpenAd.load(context, placementId, adRequest, AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT, new AppOpenAd.AppOpenAdLoadCallback() {
            @Override
            public void onAdLoaded(AppOpenAd ad) {
                super.onAdLoaded(ad);
                appOpenAds.put(adId,ad);
                // isAdExpire measures against this timestamp, so it must be recorded together with
                // the map entry.
                adLoadedTimeMap.put(adId, System.currentTimeMillis());
                errorLog(appId,"appopen  onAdLoaded");
                if(loadListener!=null) loadListener.onAdLoaded(null);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                errorLog(appId,"appopen  onAdFailedToLoad new---code:" + loadAdError.getCode() + ",message:" + loadAdError.getMessage());
                Log.w("AppOpenDemo","Ad failed to load. Error Code "+ loadAdError.getCode()+",Msg "+loadAdError.getMessage());
                if(loadListener!=null) loadListener.onAdLoadFailed(loadAdError.getCode(), loadAdError.getMessage());
            }
        });
    }

    protected void loadAdMobInterstitial(Context context, String appId, String placementId, String adId, AdUnitEntity adUnitEntity,AdRequest adRequest, InterstitialLoadListener loadListener) {
        // In debug mode the placement is replaced by a fixed test unit before the final copy is
        // taken, so the load below uses the test unit.
        if(isDebug()){
            placementId = TEST_INTERSTITIAL;
        }
        final String appIdChecked = appId;
        final String placementIdChecked = placementId;
        final String adIdChecked = adId;
        errorLog(appId,"interstitial load start");
        InterstitialAd.load(context, placementIdChecked, adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd ad) {
                super.onAdLoaded(ad);
                // The ad is stored under adId, not placementId, because show and availability look
                // ads up by adId.
                interstitialAds.put(adIdChecked, ad);
                errorLog(appIdChecked,"interstitial  onAdLoaded");
                if(loadListener!=null)loadListener.onInterstitialLoadSuccess(null);
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                errorLog(appIdChecked,"interstitial  onAdFailedToLoad new---code:" + loadAdError.getCode() + ",message:" + loadAdError.getMessage());
                if(loadListener!=null)loadListener.onInterstitialLoadFailed(loadAdError.getCode(), loadAdError.getMessage());
            }
        });
    }

    /**************************TEST ID**********************************/
    private static final String  TEST_BANNER = "ca-app-pub-3940256099942544/6300978111";
    private static final String  TEST_INTERSTITIAL = "ca-app-pub-3940256099942544/1033173712";
    private static final String  TEST_REWARDED = "ca-app-pub-3940256099942544/5224354917";
    private static final String  TEST_NATIVE = "ca-app-pub-3940256099942544/2247696110";


    /**
     * load admob reward
     *
     * @param appId          appid
     * @param placementId    placementId
     * @param adId           adId
     * @param adUnitEntity   adunit
     * @param loadListener   loadListener
     */
    protected void loadAdMobReward(Context context, String appId, String placementId, String adId, AdUnitEntity adUnitEntity, AdRequest adRequest, RewardedVideoLoadListener loadListener) {

        final String appIdChecked = appId;
        final String placementIdChecked = placementId;
        final String adIdChecked = adId;
        errorLog(appIdChecked,"reward load start");

        //---demo id
        if(isDebug()){
            // The swap comes after placementIdChecked was captured, but the load call reads
            // placementId, so debug mode still loads from the test unit.
            placementId = TEST_REWARDED;
        }

        RewardedAd.load(context, placementId, adRequest, new RewardedAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull RewardedAd rewardedAd) {
                super.onAdLoaded(rewardedAd);
                rewardedAds.put(adIdChecked, rewardedAd);
                deliveryRewardedLoadSuccess(appIdChecked, loadListener);
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError adError) {
                super.onAdFailedToLoad(adError);
                // availableListener is inherited. When it is set, it is told that this app id has
                // no video, before the load listener receives the failure.
                if (availableListener != null) {
                    availableListener.onVideoPlacementAvailableListener(appIdChecked, false);
                }
                deliveryRewardedLoadFailed(appIdChecked, adError.getCode(), adError.getMessage(), loadListener);
                // Removing adId here also discards any ad cached by an earlier successful load
                // under the same adId.
                clearShowedReward(adIdChecked);
            }
        });
    }

    /**
     * context must be an Activity because it is cast for AdMob's show, and any other context
     * throws ClassCastException. The ad stays cached while on screen; the callback clears it on
     * dismissal or show failure.
     */
    protected void showAdMobInterstitial(Context context, InterstitialAd2 interstitialAd, InterstitialShowListener showListener) {
        final String adId = interstitialAd.getAdId();
        final String placementId = interstitialAd.getPlacementId();
        final InterstitialAd interstitialSource = interstitialAds.get(adId);
        if (null != interstitialSource) {
            errorLog(placementId,"interstitial show");
            // Revenue reporting is attached only when the adapter name contains "Mediation". Other
            // adapters show the ad without a paid-event listener.
            if (null != getAdapterName() && getAdapterName().contains("Mediation")) {
                interstitialSource.setOnPaidEventListener(new OnPaidEventListener() {
                    @Override
                    public void onPaidEvent(@NonNull AdValue adValue) {
                        errorLog(placementId,"interstitial onPaidEvent :" + adValue.getValueMicros() + ",currency:" + adValue.getCurrencyCode() + ",precision:" + adValue.getPrecisionType());
                        // AdMob reports value in micros, so 1,250,000 becomes 1.25. This value is
                        // passed as a string along with the currency and the numeric precision
                        // type.
                        double price = adValue.getValueMicros() / 1E6;
                        AdRevenueEntity adRevenueEntity = createAdRevenueEntity(interstitialAd, String.valueOf(price), adValue.getCurrencyCode(), String.valueOf(adValue.getPrecisionType()), null, null);
                        interstitialAd.getAdPaidListener().onAdRevenue(adRevenueEntity);
                    }
                });
            }

            interstitialSource.setFullScreenContentCallback(new AdMobFullScreenContentCallback(placementId, adId, showListener));
            interstitialSource.show((Activity) context);
        } else {
            // A missing ad yields code -1 and a removal call, which changes nothing since no entry
            // exists.
            deliveryAdMobInterstitialShowError(placementId, adId, -1, "third source error", showListener);
        }
    }

    /**
     * A non-static inner class, so each event can reach the enclosing adapter's delivery methods
     * and its interstitial cache. The placementId it holds goes into the appId position of those
     * methods, where it only tags log lines.
     */
    public class AdMobFullScreenContentCallback extends FullScreenContentCallback{
        private InterstitialShowListener listener;
        private String adId;
        private String placementId;
        public AdMobFullScreenContentCallback(String placementId,String adId, InterstitialShowListener showListener){
            this.placementId = placementId;
            this.adId = adId;
            this.listener = showListener;
        }
        @Override
        public void onAdDismissedFullScreenContent() {
            super.onAdDismissedFullScreenContent();
            deliveryAdMobInterstitialClose(placementId, adId, listener);
        }

        @Override
        public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
            super.onAdFailedToShowFullScreenContent(adError);
            deliveryAdMobInterstitialShowError(placementId, adId, adError.getCode(), adError.getMessage(), listener);
        }

        @Override
        public void onAdClicked() {
            super.onAdClicked();
            deliveryAdMobInterstitialClick(placementId, adId, listener);
        }

        /**
         * The SDK impression is raised when full-screen content appears. onAdImpression below only
         * logs.
         */
        @Override
        public void onAdShowedFullScreenContent() {
            super.onAdShowedFullScreenContent();
            deliveryAdMobInterstitialImpression(placementId, adId, listener);
        }

        @Override
        public void onAdImpression() {
            super.onAdImpression();
            errorLog(placementId,"interstitial  onAdOpened");
        }
    }

    /**
     * Works like showAdMobInterstitial, with the same Activity cast and the same "Mediation"
     * revenue hook, but reports through VideoAdCallback and also delivers the earned reward.
     */
    public void showAdMobReward(Context context, RewardedVideoAd rewardedVideoAd, VideoAdCallback listener) {

        final String adId = rewardedVideoAd.getAdId();
        final String placementId = rewardedVideoAd.getPlacementId();

        final RewardedAd rewardSource = rewardedAds.get(adId);
        errorLog(placementId,"showRewardedVideo ready to show adId:" + adId);
        if (null != rewardSource) {
            errorLog(placementId,"showRewardedVideo start");
            if (null != getAdapterName() && getAdapterName().contains("Mediation")) {
                rewardSource.setOnPaidEventListener(new OnPaidEventListener() {
                    @Override
                    public void onPaidEvent(@NonNull AdValue adValue) {
                        errorLog(placementId,"reward onPaidEvent :" + adValue.getValueMicros() + ",currency:" + adValue.getCurrencyCode() + ",precision:" + adValue.getPrecisionType() );
                        double price = adValue.getValueMicros() / 1E6;
                        AdRevenueEntity adRevenueEntity = createAdRevenueEntity(rewardedVideoAd, String.valueOf(price), adValue.getCurrencyCode(), String.valueOf(adValue.getPrecisionType()), null, null);
                        rewardedVideoAd.getAdPaidListener().onAdRevenue(adRevenueEntity);
                    }
                });
            }

            // Events map to onVideoError, onVideoStart, onVideoClose and onVideoClick.
            // onAdImpression does nothing beyond the base call.
            rewardSource.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                    super.onAdFailedToShowFullScreenContent(adError);
                    errorLog(placementId,"showRewardedVideo onRewardedAdFailedToShow code:" + adError.getCode() + ",message:" + adError.getMessage());
                    // The ad cannot be shown again, so it leaves the cache as on dismissal.
                    clearShowedReward(adId);
                    if (null != listener) {
                        listener.onVideoError(adError.getCode(), adError.getMessage());
                    }
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    super.onAdShowedFullScreenContent();
                    errorLog(placementId,"showRewardedVideo  onRewardedVideoAdOpened");
                    if (null != listener) {
                        listener.onVideoStart();
                    }
                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    super.onAdDismissedFullScreenContent();
                    errorLog(placementId,"showRewardedVideo close adId:" + adId);
                    // The cache is cleared before onVideoClose, so unlike the interstitial path a
                    // listener already sees the reward as unavailable during the close callback.
                    clearShowedReward(adId);
                    if (null != listener) {
                        listener.onVideoClose();
                    }
                }

                @Override
                public void onAdClicked() {
                    super.onAdClicked();
                    errorLog(placementId,"showRewardedVideo onAdClicked");
                    if (null != listener) {
                        listener.onVideoClick();
                    }
                }

                @Override
                public void onAdImpression() {
                    super.onAdImpression();
                }
            });

            rewardSource.show((Activity) context, new OnUserEarnedRewardListener() {
                @Override
                public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                    errorLog(placementId,"showRewardedVideo  onRewarded");
                    if (null != listener) {
                        // The amount defaults to 0 when no reward item arrives. An item with
                        // amount 10 is sent as "10" together with the placement id.
                        int amount = 0;
                        if (null != rewardItem) {
                            amount = rewardItem.getAmount();
                        }
                        listener.onVideoAdEvent(String.valueOf(amount), placementId);
                    }
                }
            });
        } else {
            errorLog(placementId,"showRewardedVideo show error,callback error");
            // Here the available listener receives the placement id, while the load-failure path
            // passes the app id.
            if (null != availableListener) {
                availableListener.onVideoPlacementAvailableListener(placementId, false);
            }
            if (null != listener) {
                listener.onVideoError(-1, "third source not ready");
            }
            clearShowedReward(adId);
        }
    }

    @Override
    public void showInterstitialAd(Context context, InterstitialAd2 interstitialAd, InterstitialShowListener showListener) {
        showAdMobInterstitial(context, interstitialAd, showListener);
    }

    @Override
    public void showRewardedVideo(Context context, RewardedVideoAd rewardedVideoAd, VideoAdCallback callback) {
        showAdMobReward(context, rewardedVideoAd, callback);
    }

    @Override
    public void showAppOpenAds(Context context, AppOpenAd2 appOpenAd, OpenAdEventCallback showListener){
        final String adId = appOpenAd.getAdId();
        final String placementId = appOpenAd.getPlacementId();
        // This is a plain lookup. Expiry is enforced by isAppOpenAdAvailable, not here, so an ad
        // older than four hours is still shown if this is called directly.
        final AppOpenAd appOpenSource = appOpenAds.get(adId);
        if(appOpenSource!=null){
            if (null != getAdapterName() && getAdapterName().contains("Mediation")) {
                appOpenSource.setOnPaidEventListener(new OnPaidEventListener() {
                    @Override
                    public void onPaidEvent(@NonNull AdValue adValue) {
                        errorLog(placementId,"interstitial onPaidEvent :" + adValue.getValueMicros() + ",currency:" + adValue.getCurrencyCode() + ",precision:" + adValue.getPrecisionType());
                        double price = adValue.getValueMicros() / 1E6;
                        AdRevenueEntity adRevenueEntity = createAdRevenueEntity(appOpenAd, String.valueOf(price), adValue.getCurrencyCode(), String.valueOf(adValue.getPrecisionType()), null, null);
                        appOpenAd.getAdPaidListener().onAdRevenue(adRevenueEntity);
                    }
                });
            }

            appOpenSource.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    super.onAdDismissedFullScreenContent();
                    errorLog(placementId,"showAppOpenAds onAdClosed");
                    if(showListener!=null){
                        showListener.onAdClosed();
                    }
                    clearShowedAppOpenAd(adId);
                }

                @Override
                public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                    // AdMob's own code and message are replaced by -1 and a fixed message, and the
                    // ad is dropped so it cannot be shown again.
                    super.onAdFailedToShowFullScreenContent(adError);
                    errorLog(placementId,"showAppOpenAds onAdFailedToShowFullScreenContent");
                    if(showListener!=null){
                        showListener.onAdShowError(-1,"third source not ready");
                    }
                    clearShowedAppOpenAd(adId);
                }

                @Override
                public void onAdImpression() {
                    super.onAdImpression();
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    super.onAdShowedFullScreenContent();
                    errorLog(placementId,"showAppOpenAds onAdImpression");
                    // As with interstitials, the impression comes from the showed-content
                    // callback, not from onAdImpression.
                    if(showListener!=null){
                        showListener.onAdImpression();
                    }
                }
            });
            appOpenSource.show((Activity) context);
        }else {
            // With no cached ad the error is reported and nothing is cleared.
            errorLog(placementId,"showAppOpenAds show error : no ads");
            if(showListener!=null){
                showListener.onAdShowError(-1,"ad source is null");
            }
        }
    }
}
