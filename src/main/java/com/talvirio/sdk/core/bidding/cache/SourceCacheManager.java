/*
 * Process-wide registry of cached bids and prebid tokens, both keyed by placement id in two
 * independent maps, so removing an entry leaves the placement's token in place. Every method is
 * synchronized on the single lazily created instance, so reads and writes of both maps are
 * serialized. refreshEntry can call getEntry while holding the same reentrant lock.
 */
package com.talvirio.sdk.core.bidding.cache;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the cached DSP bid per placement and the request id (token) of its latest prebid.
 */
public class SourceCacheManager {
    private static SourceCacheManager instance;

    private final Map<String, CachedSourceEntry> entries = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();

    public static synchronized SourceCacheManager getInstance() {
        if (instance == null) {
            instance = new SourceCacheManager();
        }
        return instance;
    }

    /**
     * Records the request id of the prebid just started for the placement.
     */
    public synchronized void putToken(String pid, String requestId) {
        tokens.put(pid, requestId);
    }

    public synchronized String getToken(String pid) {
        return tokens.get(pid);
    }

    public synchronized boolean hasEntry(String pid) {
        // A null id is answered false, and putEntry never stores under null either.
        return pid != null && entries.get(pid) != null;
    }

    public synchronized CachedSourceEntry getEntry(String pid) {
        return pid == null ? null : entries.get(pid);
    }

    /**
     * Replaces the placement's entry and stamps its cache time.
     */
    public synchronized void putEntry(String pid, CachedSourceEntry entry) {
        if (pid == null || entry == null) {
            return;
        }
        // Stamping here changes the caller's own object, so an entry put twice carries the later
        // time.
        entry.setCacheTime(System.currentTimeMillis());
        entries.put(pid, entry);
    }

    public synchronized void removeEntry(String pid) {
        entries.remove(pid);
    }

    /**
     * Re-stamps the cache time of the placement's entry, when it has one, as it takes part in a
     * new show decision.
     */
    public synchronized void refreshEntry(String pid) {
        CachedSourceEntry entry = getEntry(pid);
        if (entry != null) {
            entry.setCacheTime(System.currentTimeMillis());
        }
    }
}
