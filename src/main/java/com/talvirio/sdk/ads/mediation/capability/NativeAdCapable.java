/*
 * Contract for native ads: load reports through AdListLoadCallback, show binds one NativeAd2 into
 * a NoxNativeView, and the validity check and destroy work by ad id.
 */
package com.talvirio.sdk.ads.mediation.capability;

import android.content.Context;

import com.talvirio.sdk.ads.mediation.AdListLoadCallback;
import com.talvirio.sdk.ads.nativead.ui.NoxNativeView;
import com.talvirio.sdk.core.entity.NativeAd2;
import com.talvirio.sdk.entity.AdUnitEntity;
import com.talvirio.sdk.export.entity.AdSize;
import com.talvirio.sdk.export.listener.OnNativeShowListener;

/**
 * An adapter that loads and shows native ads (AbstractAdapter tests it as native support).
 */
public interface NativeAdCapable {

    void loadNativeAd(Context context, String placementId, String sourceId, String adId, AdUnitEntity adUnit, AdSize adSize, AdListLoadCallback callback);

    void showNativeAd(NoxNativeView nativeView, NativeAd2 nativeAd, OnNativeShowListener listener);

    /**
     * Destroys by id, not by the NativeAd2 object that was shown.
     */
    void destroyNativeAd(String adId);

    boolean isNativeAdValid(String adId);
}
