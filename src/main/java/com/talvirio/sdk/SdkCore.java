/*
 * Singleton that keeps two pieces of per-placement state behind one monitor: which sources were
 * clicked, and which placements had a load skipped. isPlacementPending and removePendingPlacement
 * read and clear the pending mark, releasePlacement clears the clicks, and init wipes both. The
 * two are cleared separately, so releasing a placement leaves its pending mark in place.
 */
package com.talvirio.sdk;

import android.content.Context;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Click guard of the own waterfall (cache): after a click on a source's ad for a placement, that
 * source is not loaded again for the placement until the placement's cached ad has been taken
 * (releasePlacement). A placement whose load was skipped is pending: its next show consumes the
 * pending mark instead of asking for a refill.
 */
public class SdkCore {
    /**
     * volatile makes the double-checked creation publish a fully built instance.
     */
    private static volatile SdkCore instance;
    /**
     * Maps a placement id to the sources clicked for it; an entry exists only after a click.
     */
    private final Map<String, Set<String>> clickedSources = new HashMap<>();
    private final Set<String> pendingPlacements = new HashSet<>();

    public static SdkCore getInstance() {
        if (instance == null) {
            synchronized (SdkCore.class) {
                if (instance == null) {
                    instance = new SdkCore();
                }
            }
        }
        return instance;
    }

    /**
     * Called at SDK init; a new init starts with no clicks and no pending placements.
     */
    public synchronized void init(Context context) {
        // Both collections are cleared under the lock, so no check can see a half-reset state.
        clickedSources.clear();
        pendingPlacements.clear();
    }

    public synchronized void onAdClick(String placementId, String adSource) {
        // Null ids are ignored, so they never enter the map.
        if (placementId == null || adSource == null) {
            return;
        }
        Set<String> sources = clickedSources.get(placementId);
        if (sources == null) {
            sources = new HashSet<>();
            clickedSources.put(placementId, sources);
        }
        // Because this is a set, repeat clicks on the same source change nothing.
        sources.add(adSource);
    }

    /**
     * True when the source was clicked for this placement since its ad was last taken; the
     * placement is then marked pending.
     */
    public synchronized boolean shouldSkipLoad(String placementId, String adSource) {
        Set<String> sources = clickedSources.get(placementId);
        // An unknown placement, an unclicked source or a null source all give false.
        if (sources != null && sources.contains(adSource)) {
            // Every skip sets the mark as a side effect. It stays until removePendingPlacement or
            // init; releasePlacement does not clear it.
            pendingPlacements.add(placementId);
            return true;
        }
        return false;
    }

    public synchronized boolean isPlacementPending(String placementId) {
        return pendingPlacements.contains(placementId);
    }

    public synchronized void removePendingPlacement(String placementId) {
        pendingPlacements.remove(placementId);
    }

    /**
     * The placement's cached ad was taken: its sources may load again.
     */
    public synchronized void releasePlacement(String placementId) {
        // Removes the whole click set of the placement, so every source becomes loadable again at
        // once.
        clickedSources.remove(placementId);
    }
}
