/*
 * Keeps a set of network names that have finished initialising and a list of deferred loads, each
 * tagged with the network it waits for. A caller builds a task with createLoadTask and parks it
 * with addLoadTask; markAdapterInitialized later records the network and runs that network's
 * parked tasks. Both collections are guarded by the tracker's own monitor, while the tasks run
 * outside it. A task reads its placement and request config only when it runs, so it uses the
 * state at that moment, not the state when it was parked.
 */
package com.talvirio.sdk.cache;

import com.talvirio.sdk.ads.configration.AdPlacementManager;
import com.talvirio.sdk.config.manager.AdConfigManager;
import com.talvirio.sdk.crazycache.entity.ConfigRequestTempEntity;
import com.talvirio.sdk.entity.PlacementEntity;
import com.talvirio.sdk.entity.SDKBidResponseEntity;
import com.talvirio.sdk.export.entity.AdSize;
import com.talvirio.sdk.log.SdkLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Remembers which mediation networks have initialised and keeps the loads whose adapter init
 * failed. When a network is marked initialised, its waiting loads run again with their original
 * callback.
 */
public class MediationTaskTracker {
    private static MediationTaskTracker instance;

    /**
     * Names are only ever added and nothing here removes one, so isAdapterInitialized stays true
     * for a network once it has been marked.
     */
    private final Set<String> initializedNetworks = new HashSet<>();
    /**
     * A task leaves this list only through markAdapterInitialized for its own network, so a task
     * whose network is null is never released. A task added after its network was marked waits for
     * the next mark of that network.
     */
    private final List<LoadTask> pendingTasks = new ArrayList<>();

    public static synchronized MediationTaskTracker getInstance() {
        if (instance == null) {
            instance = new MediationTaskTracker();
        }
        return instance;
    }

    public synchronized boolean isAdapterInitialized(String network) {
        return initializedNetworks.contains(network);
    }

    /**
     * Marks the network initialised and re-runs every load waiting on it.
     */
    public void markAdapterInitialized(String network) {
        // Matching tasks are collected under the lock and run after it is released, so the loads
        // they start do not hold the tracker's monitor.
        List<LoadTask> ready = new ArrayList<>();
        synchronized (this) {
            initializedNetworks.add(network);
            // Iterates over a copy because tasks are removed from pendingTasks inside the loop,
            // and removing from the list being iterated would throw
            // ConcurrentModificationException.
            for (LoadTask task : new ArrayList<>(pendingTasks)) {
                if (network != null && network.equals(task.network)) {
                    pendingTasks.remove(task);
                    ready.add(task);
                }
            }
        }
        for (LoadTask task : ready) {
            task.run();
        }
    }

    /**
     * Only builds the task; it is not parked until it is passed to addLoadTask.
     */
    public LoadTask createLoadTask(String network, String placementId, SDKBidResponseEntity bidResponse, LoadCallback callback) {
        return new LoadTask(network, placementId, bidResponse, callback);
    }

    /**
     * A null task is ignored. The same task added twice is kept twice and runs twice when its
     * network is marked.
     */
    public synchronized void addLoadTask(LoadTask task) {
        if (task != null) {
            pendingTasks.add(task);
        }
    }

    /**
     * A load to repeat: its format, size and native type come from the placement and the stored
     * request config when it runs.
     */
    public static class LoadTask {
        private final String network;
        private final String placementId;
        private final SDKBidResponseEntity bidResponse;
        private final LoadCallback callback;

        LoadTask(String network, String placementId, SDKBidResponseEntity bidResponse, LoadCallback callback) {
            this.network = network;
            this.placementId = placementId;
            this.bidResponse = bidResponse;
            this.callback = callback;
        }

        @SuppressWarnings("unchecked")
        public void run() {
            PlacementEntity placement = AdPlacementManager.getInstance().getPlacement(placementId);
            // A missing placement, or one without an ad type, fails the callback with -1 instead
            // of loading.
            if (placement == null || placement.getAdType() == null) {
                if (callback != null) callback.onFailed(-1, "placement not available");
                return;
            }
            ConfigRequestTempEntity request = AdConfigManager.getInstance().getRequestConfig(placementId);
            // Without a stored request config, the size is null and the native type is -1, the
            // same values full-screen loads send.
            AdSize adSize = request != null ? request.getAdSize() : null;
            int nativeType = request != null ? request.getNativeType() : -1;
            SdkLog.logSdk("[MediationTaskTracker]work for pid:" + placementId + ",rerun load on " + network);
            MediationLoader loader = new MediationLoader();
            // The placement's current ad type picks the loader call: 2 native, 4 banner, 5
            // interstitial, 3 rewarded video and 7 app open; any other value fails the callback
            // with -1. Every branch passes the parked bid response and false.
            switch (placement.getAdType()) {
                case 2:
                    loader.requestNativeAd(network, nativeType, adSize, placementId, bidResponse, false, callback);
                    break;
                case 4:
                    loader.requestBanner(network, adSize, placementId, bidResponse, false, callback);
                    break;
                case 5:
                    loader.requestInterstitial(network, placementId, bidResponse, false, callback);
                    break;
                case 3:
                    loader.requestRewardedVideo(network, placementId, bidResponse, false, callback);
                    break;
                case 7:
                    loader.requestAppOpen(network, placementId, bidResponse, false, callback);
                    break;
                default:
                    if (callback != null) callback.onFailed(-1, "ad type not support");
            }
        }
    }
}
