/*
 * Adds to the AdMob adapter only a class-presence check and an init that reports its result.
 */
package com.talvirio.sdk.ads.adapters.admobmediation;

import android.content.Context;

import androidx.annotation.Keep;

import com.talvirio.sdk.ads.adapters.admob.AdMobAdapter;
import com.talvirio.sdk.ads.configration.ConfigCheckHelper;
import com.talvirio.sdk.ads.mediation.AdapterInitCallback;
import com.talvirio.sdk.entity.AdUnitEntity;

/**
 * AdMob as the mediation pipeline names it ("AdMobMediation"). It is the AdMob adapter under that
 * name, so BaseAdMobAdapter hands AdMob's paid events on as the ad's revenue.
 */
@Keep
public class AdMobMediationAdapter extends AdMobAdapter {

    public AdMobMediationAdapter(String id) {
        super(id);
    }

    /**
     * The mediation pipeline (MediationLoader) initialises through initAdapterForResult: AdMob is
     * initialised as in init, then reported ready.
     */
    @Override
    protected void initForResult(Context context, AdUnitEntity adUnitEntity, AdapterInitCallback callback) {
        // init gets no callback, and onInitSuccess follows its return unconditionally.
        init(context, adUnitEntity, null);
        if (callback != null) {
            callback.onInitSuccess();
        }
    }

    public static AdMobMediationAdapter setupAdapter(String id) {
        // Returns null unless ConfigCheckHelper finds the MobileAds class; callers must handle a
        // null adapter.
        if (ConfigCheckHelper.checkIfPackageMainClass("com.google.android.gms.ads.MobileAds")) {
            return new AdMobMediationAdapter(id);
        }
        return null;
    }
}
