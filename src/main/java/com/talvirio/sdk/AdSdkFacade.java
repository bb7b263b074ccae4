/*
 * Exposes a process-wide entry point that forwards ad calls to a shared delegate set by init.
 * Until init runs, delegate is null and every forwarding call returns at once: void methods do
 * nothing, isAdReady and isSdkReady return false, and getAdInfo returns an empty string. Some
 * forwards catch and print exceptions, while the rest let them reach the caller. The AdConfig is
 * held separately and has no link to the delegate.
 */
package com.talvirio.sdk;

import android.content.Context;

import com.talvirio.sdk.ads.configration.AdConfig;
import com.talvirio.sdk.core.listener.AudioAdListener2;
import com.talvirio.sdk.core.ad.AdBase;
import com.talvirio.sdk.export.listener.OnAdRevenueListener;
import com.talvirio.sdk.export.listener.OnBannerShowListener;
import com.talvirio.sdk.export.listener.OnInterstitialShowListener;
import com.talvirio.sdk.export.listener.OnNativeShowListener;
import com.talvirio.sdk.export.listener.OnRewardedVideoShowListener;
import com.talvirio.sdk.export.listener.OnWaitListener;

public class AdSdkFacade {
    /**
     * Double-checked locking. volatile makes the instance published inside the synchronized block
     * visible to threads that skip the lock.
     */
    private static volatile AdSdkFacade instance;
    /**
     * Static, so every caller shares it, and each init call replaces it.
     */
    private static volatile AdSdkApi delegate;
    private AdConfig adConfig;

    public static AdSdkFacade getInstance() {
        if (instance == null) {
            synchronized (AdSdkFacade.class) {
                if (instance == null) {
                    instance = new AdSdkFacade();
                }
            }
        }
        return instance;
    }

    public void trackAdImpression(AdBase adBase) {
        if (delegate == null) {
            return;
        }
        delegate.reportImpression(adBase);
    }

    public void trackAdClose(AdBase adBase) {
        if (delegate == null) {
            return;
        }
        delegate.reportClick(adBase);
    }

    public AdConfig getConfig() {
        // When no config was set, a new default AdConfig is built on every call and never stored,
        // so changes made to it are lost.
        return adConfig == null ? new AdConfig.AdConfigBuilder().build() : adConfig;
    }

    public String getAdInfo() {
        // Returns the delegate's version string. It returns an empty string when the SDK is
        // uninitialized or when getVersion throws.
        try {
            if (delegate == null)
                return "";
            return delegate.getVersion();
        } catch (Exception e) {
            return "";
        }
    }

    public boolean isAdReady(String placementId) {
        if (delegate == null) {
            return false;
        }
        return delegate.isAdReady(placementId);
    }

    public void init(Context context, String appId, String key) {
        // On every init call, including the first, destroy runs on the obtained implementation
        // before init does.
        delegate = NoxSdkImpl.getInstance(context);
        delegate.destroy();
        delegate.init(appId, key);
    }

    public boolean isSdkReady() {
        if (delegate == null) {
            return false;
        }
        return delegate.isReady();
    }

    public void destroyAd(String placementId) {

        if (delegate == null)
            return;
        delegate.destroyAd(placementId);
    }

    public void setAdRevenueListener(OnAdRevenueListener listener) {
        // Delegate exceptions are printed and dropped here and in the methods that share this try
        // block. Forwards without a try block let exceptions propagate to the caller.
        try {
            if (delegate == null)
                return;
            delegate.setRevenueListener(listener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showBanner(String placementId, OnBannerShowListener listener) {
        try {
            if (delegate == null)
                return;
            delegate.showBanner(placementId, listener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showNative(String placementId, OnNativeShowListener listener) {
        try {
            if (delegate == null)
                return;
            delegate.showNative(placementId, listener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void cancelAd(String placementId) {
        try {
            if (delegate == null)
                return;
            delegate.destroyAd(placementId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void removeAd(String placementId) {
        try {
            if (delegate == null)
                return;
            delegate.hideBanner(placementId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void resumeAd(String placementId) {
        try {
            if (delegate == null)
                return;
            delegate.cancelWait(placementId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void preloadAd(String placementId) {
        if (delegate == null)
            return;
        delegate.setAdTag(placementId);

    }

    public void setAdConfig(AdConfig adConfig) {
        this.adConfig = adConfig;
    }

    public void setAdListener(String placementId, final AudioAdListener2 adListener) {

        if (delegate == null)
            return;
        delegate.setLoadListener(placementId, adListener);
    }

    public void showInterstitial(String placementId, OnInterstitialShowListener listener) {
        if (delegate == null)
            return;
        delegate.showInterstitial(placementId, listener);

    }

    public void showRewardedVideo(String placementId, OnRewardedVideoShowListener listener) {
        if (delegate == null)
            return;
        delegate.showRewardedVideo(placementId, listener);

    }

    public void waitForAd(String placementId, OnWaitListener listener) {
        if (delegate == null)
            return;
        delegate.waitForAd(placementId, listener);

    }
}
