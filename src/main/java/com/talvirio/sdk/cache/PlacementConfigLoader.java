/*
 * Looks a placement up in AdConfigManager first, and falls back to AdPlacementManager only when
 * that returns null.
 */
package com.talvirio.sdk.cache;

import android.content.Context;
import android.text.TextUtils;

import com.talvirio.sdk.ads.configration.AdPlacementManager;
import com.talvirio.sdk.config.manager.AdConfigManager;
import com.talvirio.sdk.entity.PlacementEntity;

/**
 * Finds a placement config already known in this process, for a fetch whose config was not
 * persisted: first the configs received from the ad server, then the placements registered with
 * AdPlacementManager. Null when neither knows the placement.
 */
public class PlacementConfigLoader {

    public PlacementEntity loadPlacement(Context context, String placementId) {
        // A null or empty id returns null without querying either manager.
        if (TextUtils.isEmpty(placementId)) {
            return null;
        }
        // A config from AdConfigManager wins even when AdPlacementManager also knows the id.
        PlacementEntity placement = AdConfigManager.getInstance().getPlacement(placementId);
        if (placement == null) {
            placement = AdPlacementManager.getInstance().getPlacement(placementId);
        }
        return placement;
    }
}
