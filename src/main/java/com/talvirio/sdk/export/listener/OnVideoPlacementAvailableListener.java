/*
 * Single callback carrying the placement id and its new availability flag.
 */
package com.talvirio.sdk.export.listener;

/**
 * Told when a placement's video becomes available or unavailable.
 */
public interface OnVideoPlacementAvailableListener {
    void onVideoPlacementAvailableListener(String placementId, boolean available);
}
