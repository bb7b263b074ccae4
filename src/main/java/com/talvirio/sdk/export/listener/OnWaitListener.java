/*
 * Single callback that passes back the id of the placement that was waited on.
 */
package com.talvirio.sdk.export.listener;

/**
 * Called back once the waited placement has an ad in its cache.
 */
public interface OnWaitListener {
    void waitBack(String placementId);
}
