/*
 * saveEcpm writes a per-placement eCPM to preferences, and getAdUnitId later reads it back to pick
 * an ad unit id from RemoteConfigManager. The boundaries are tried from the top down, and the
 * first one the eCPM reaches wins; parse turns each boundary string into a double. Reading needs a
 * Context, which getAdUnitId takes from the registered MainContext.
 */
package com.talvirio.sdk.core;

import android.content.Context;
import android.text.TextUtils;

import com.talvirio.sdk.base.context.AdBase;
import com.talvirio.sdk.cache2.RemoteConfigManager;
import com.talvirio.sdk.context.registry.ContextRegistry;
import com.talvirio.sdk.utils.PreferenceUtils;

/**
 * User layering: keeps the last eCPM the user's ads earned per placement and picks the ad unit of
 * the layer that eCPM falls in (top, high, middle or low, by the remote-config boundaries). The
 * common layer's unit is used when the chosen layer has none.
 */
public class AdUnitIdProvider {
    private static final String ECPM_KEY_PREFIX = "user_layer_ecpm_";
    /**
     * volatile makes the double-checked lock in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile AdUnitIdProvider instance;

    public static AdUnitIdProvider getInstance() {
        if (instance == null) {
            synchronized (AdUnitIdProvider.class) {
                if (instance == null) {
                    instance = new AdUnitIdProvider();
                }
            }
        }
        return instance;
    }

    public void saveEcpm(Context context, String placementId, double ecpm) {
        if (context == null || TextUtils.isEmpty(placementId)) {
            return;
        }
        // Stored as a float, so precision beyond about seven significant digits is lost. The key
        // is the prefix followed by the placement id.
        PreferenceUtils.putFloat(context, ECPM_KEY_PREFIX + placementId, (float) ecpm);
    }

    public String getAdUnitId(String placementId) {
        RemoteConfigManager config = RemoteConfigManager.getInstance();
        double ecpm = 0;
        AdBase mainContext = ContextRegistry.getMainContext();
        // Without a registered MainContext or its Context, the eCPM stays 0, which lands in the
        // low layer unless a boundary is 0 or below.
        if (mainContext != null && mainContext.getContext() != null) {
            ecpm = PreferenceUtils.getFloat(mainContext.getContext(), ECPM_KEY_PREFIX + placementId, 0);
        }
        String adUnitId;
        // Example: with boundaries top 5, high 2 and middle 0.5, a stored eCPM of 3 misses top,
        // meets high and picks the high layer's unit. An eCPM of 0.1 falls through to the low
        // layer.
        if (ecpm >= parse(config.getTopBoundary(placementId))) {
            adUnitId = config.getTopLayerAdUnitId(placementId);
        } else if (ecpm >= parse(config.getHighBoundary(placementId))) {
            adUnitId = config.getHighLayerAdUnitId(placementId);
        } else if (ecpm >= parse(config.getMiddleBoundary(placementId))) {
            adUnitId = config.getMiddleLayerAdUnitId(placementId);
        } else {
            adUnitId = config.getLowLayerAdUnitId(placementId);
        }
        // An empty layer unit falls back to the common layer, whose value may itself be empty or
        // null.
        if (TextUtils.isEmpty(adUnitId)) {
            adUnitId = config.getCommonLayerAdUnitId(placementId);
        }
        return adUnitId;
    }

    /**
     * A missing or unreadable boundary never matches.
     */
    private static double parse(String boundary) {
        if (TextUtils.isEmpty(boundary)) {
            return Double.MAX_VALUE;
        }
        try {
            return Double.parseDouble(boundary);
        } catch (NumberFormatException e) {
            return Double.MAX_VALUE;
        }
    }
}
