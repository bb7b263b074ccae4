/*
 * Declares the public ad SDK contract. It covers one-time setup with an app token and key, and
 * readiness checks. Show calls for interstitial, rewarded video, native and banner formats each
 * take a placement id and a format-specific listener. It also covers impression and click
 * reporting for an ad object, waiting on a placement, revenue listening, and lifecycle hooks that
 * take a Context.
 */
package com.talvirio.sdk;

import android.content.Context;

import com.talvirio.sdk.core.ad.AdBase;
import com.talvirio.sdk.core.listener.AudioAdListener2;
import com.talvirio.sdk.export.listener.OnAdRevenueListener;
import com.talvirio.sdk.export.listener.OnBannerShowListener;
import com.talvirio.sdk.export.listener.OnInterstitialShowListener;
import com.talvirio.sdk.export.listener.OnNativeShowListener;
import com.talvirio.sdk.export.listener.OnRewardedVideoShowListener;
import com.talvirio.sdk.export.listener.OnWaitListener;

public interface AdSdkApi {


    /**
     * init takes no callback, so callers check isReady to learn that setup has finished.
     */
    void init(String appToken, String appKey);


    /**
     * 获取广告资源是否就绪
     *
     * @param pid
     * @return
     */
    boolean isAdReady(String pid);

    /**
     * whether the SDK has finished initialization
     */
    boolean isReady();

    void showInterstitial(String pid, OnInterstitialShowListener listener);

    void showRewardedVideo(String pid, OnRewardedVideoShowListener listener);

    void showNative(String pid, OnNativeShowListener listener);

    void showBanner(String pid, OnBannerShowListener listener);

    void hideBanner(String pid);

    void destroyAd(String pid);

    boolean isInitialized();

    void destroy();

    void resume(Context context);

    /**
     * 获取sdk版本
     *
     * @return
     */
    String getVersion();

    void reportImpression(AdBase adBase);

    void reportClick(AdBase adBase);

    /**
     * 等待广告回调
     *
     * @param pid
     * @param onWaitListener
     */
    void waitForAd(String pid, OnWaitListener onWaitListener);

    /**
     * 取消广告回调
     *
     * @param pid
     */
    void cancelWait(String pid);

    void cancelAd(String pid);

    /**
     * Load listeners are set per placement id, while setRevenueListener below takes a single
     * listener with no placement.
     */
    void setLoadListener(String placementId, AudioAdListener2 loadListener);

    /**
     * 收益监听器
     *
     * @param onAdRevenueListener
     */
    void setRevenueListener(OnAdRevenueListener onAdRevenueListener);

    void setAdTag(String tag);

    void pause(Context context);
}
