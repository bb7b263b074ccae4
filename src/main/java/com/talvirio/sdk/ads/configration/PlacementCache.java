/*
 * Keeps its own map of placements by id and forwards each put to AdPlacementManager, which stores
 * the same entity and sorts it by ad type.
 */
package com.talvirio.sdk.ads.configration;

import com.talvirio.sdk.entity.PlacementEntity;

import java.util.HashMap;
import java.util.Map;

public class PlacementCache {

    private static PlacementCache instance;

    private Map<String, PlacementEntity> placementMap = new HashMap<>();

    public PlacementCache() {
    }

    public static PlacementCache getInstance() {
        if (instance == null) {
            instance = new PlacementCache();
        }
        return instance;
    }

    public String getNullString() {
        return null;
    }

    /**
     * A later put for the same id replaces the entry in both stores.
     */
    public void putPlacement(String placementId, PlacementEntity placement) {
        placementMap.put(placementId, placement);
        AdPlacementManager.getInstance().addPlacement(placementId, placement);
    }
}
