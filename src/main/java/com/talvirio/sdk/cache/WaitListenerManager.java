/*
 * Keeps at most one waiting listener per placement id, in a map guarded by the manager's monitor.
 * A listener is either answered at once from addWaitListener, or stored until notifyWaiting
 * removes and calls it.
 */
package com.talvirio.sdk.cache;

import android.text.TextUtils;

import com.talvirio.sdk.core.bidding.cache.SourceCacheManager;
import com.talvirio.sdk.export.listener.OnWaitListener;

import java.util.HashMap;
import java.util.Map;

/**
 * One OnWaitListener per placement, woken once when an ad of the placement is cached. A
 * placement that already holds an ad in either pipeline, or a DSP bid, is answered at once.
 */
public class WaitListenerManager {
    private static WaitListenerManager instance;

    private final Map<String, OnWaitListener> listeners = new HashMap<>();

    public static synchronized WaitListenerManager getInstance() {
        if (instance == null) {
            instance = new WaitListenerManager();
        }
        return instance;
    }

    /**
     * Replaces any earlier listener of the placement. When an ad is already cached, the listener
     * is called back at once and not kept.
     */
    public void addWaitListener(String placementId, OnWaitListener listener) {
        if (TextUtils.isEmpty(placementId) || listener == null) {
            return;
        }
        // The cache check runs before the lock is taken. An already-cached placement is answered
        // on the caller's thread, and any listener stored earlier for it stays in place.
        if (isCached(placementId)) {
            listener.waitBack(placementId);
            return;
        }
        synchronized (this) {
            listeners.put(placementId, listener);
        }
    }

    public synchronized void removeWaitListener(String placementId) {
        listeners.remove(placementId);
    }

    public synchronized OnWaitListener getListener(String placementId) {
        return placementId == null ? null : listeners.get(placementId);
    }

    public void removeListener(String placementId) {
        removeWaitListener(placementId);
    }

    /**
     * Calls back the placement's listener, if any, then removes it, so it fires once.
     */
    public void notifyWaiting(String placementId) {
        OnWaitListener listener;
        synchronized (this) {
            // The listener is removed under the lock and called after it, so waitBack runs without
            // the monitor held and a second notify for the same id finds nothing.
            listener = listeners.remove(placementId);
        }
        if (listener != null) {
            listener.waitBack(placementId);
        }
    }

    private boolean isCached(String placementId) {
        // Checked in order and short-circuited: first the count in this package's AdCacheManager,
        // then an ad of the placement's type in the cache2 AdCacheManager, then an entry in
        // SourceCacheManager.
        return AdCacheManager.getInstance().countCachedAds(placementId) > 0
                || com.talvirio.sdk.cache2.AdCacheManager.getInstance().getAdByType(placementId) != null
                || SourceCacheManager.getInstance().hasEntry(placementId);
    }
}
