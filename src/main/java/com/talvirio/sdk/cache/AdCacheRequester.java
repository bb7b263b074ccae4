/*
 * Fills the pools through waterfall rounds. requestCache stores the latest parameters, returns
 * while earlier executors are still loading, resolves the placement and the main context, and
 * starts one Round per pool. A Round launches up to the first unit's concurrent number of
 * AdRequestExecutor loads. Every load that reports back, loaded or failed, is untracked and
 * triggers the next launch, so the round keeps that width until its units run out or the pool
 * count plus loads in flight reach the limit. The executors map, guarded by the requester's lock,
 * tells a new request whether loading is still under way.
 */
package com.talvirio.sdk.cache;

import android.text.TextUtils;

import com.talvirio.sdk.ads.configration.AdPlacementManager;
import com.talvirio.sdk.config.manager.AdConfigManager;
import com.talvirio.sdk.context.registry.ContextRegistry;
import com.talvirio.sdk.core.MainContext;
import com.talvirio.sdk.crazycache.entity.AdRequestTempEntity;
import com.talvirio.sdk.entity.AdUnitEntity;
import com.talvirio.sdk.entity.PlacementEntity;
import com.talvirio.sdk.export.entity.AdSize;
import com.talvirio.sdk.log.SdkLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fills the two pools of a placement along its waterfall. Each pool (primary: cache pool flag 1,
 * backup: flag 0) walks its units in sort order, up to the unit's concurrent number at a time,
 * until the pool holds its limit or every unit was tried. The parameters of the last request are
 * kept per placement so a take can replay them.
 */
public class AdCacheRequester {
    private static AdCacheRequester instance;

    /**
     * Replaced on every requestCache, even one that then returns early, so it always holds the
     * latest parameters.
     */
    private final Map<String, AdRequestTempEntity> requestTemps = new HashMap<>();
    /** placementId -> executors of the running rounds */
    private final Map<String, List<AdRequestExecutor>> executors = new HashMap<>();

    public static synchronized AdCacheRequester getInstance() {
        if (instance == null) {
            instance = new AdCacheRequester();
        }
        return instance;
    }

    public synchronized AdRequestTempEntity getRequestTemp(String placementId) {
        return placementId == null ? null : requestTemps.get(placementId);
    }

    /**
     * Records the request and starts a round for each pool that is below its limit. A placement
     * whose earlier loads are still within their timeout is left to them.
     */
    public void requestCache(AdSize adSize, String placementId, int nativeType) {
        if (TextUtils.isEmpty(placementId)) {
            return;
        }
        synchronized (this) {
            requestTemps.put(placementId, new AdRequestTempEntity(adSize, placementId, nativeType));
            if (isRequesting(placementId)) {
                SdkLog.logSdk("[AdCacheRequester]work for pid:" + placementId + ",still requesting");
                return;
            }
        }

        // The placement comes from AdPlacementManager first and from the config as a fallback;
        // without a placement or a main context nothing is loaded.
        PlacementEntity placement = AdPlacementManager.getInstance().getPlacement(placementId);
        if (placement == null) {
            placement = AdConfigManager.getInstance().getPlacement(placementId);
        }
        MainContext context = (MainContext) ContextRegistry.getMainContext();
        if (placement == null || context == null) {
            return;
        }

        // The primary and backup rounds are independent and run side by side, each with its own
        // units, count and limit.
        new Round(context, placement, adSize, nativeType, 1,
                AdConfigManager.getInstance().getPrimaryAdUnits(placementId)).start();
        new Round(context, placement, adSize, nativeType, 0,
                AdConfigManager.getInstance().getBackupAdUnits(placementId)).start();
    }

    /**
     * Drops executors that ended (a result arrived, they were cancelled or their time ran out)
     * and tells whether any is still loading. An executor past its unit's timeout is cancelled; a
     * unit without a timeout keeps loading until its result.
     */
    private boolean isRequesting(String placementId) {
        // The list is rebuilt from scratch, so ended executors are dropped here as well as through
        // untrack.
        List<AdRequestExecutor> list = executors.get(placementId);
        if (list == null) {
            return false;
        }
        List<AdRequestExecutor> running = new ArrayList<>();
        for (AdRequestExecutor executor : list) {
            if (executor.isRequestDone()) {
                continue;
            }
            // Example: a unit with timeout 0, or a null unit, keeps its executor counted as
            // running however long it takes.
            if (executor.isWithinTimeout() || executor.getAdUnit() == null || executor.getAdUnit().getTimeout() <= 0) {
                running.add(executor);
            } else {
                executor.cancel();
            }
        }
        executors.put(placementId, running);
        return !running.isEmpty();
    }

    /**
     * Called outside the Round lock but synchronized on the requester, the same lock that guards
     * isRequesting.
     */
    private synchronized void track(String placementId, AdRequestExecutor executor) {
        List<AdRequestExecutor> list = executors.get(placementId);
        if (list == null) {
            list = new ArrayList<>();
            executors.put(placementId, list);
        }
        list.add(executor);
    }

    private synchronized void untrack(String placementId, AdRequestExecutor executor) {
        List<AdRequestExecutor> list = executors.get(placementId);
        if (list != null) {
            list.remove(executor);
        }
    }

    /**
     * Pool flag 1 means primary and any other value means backup, for both the count and the
     * limit.
     */
    private static int countPool(int poolFlag, String placementId) {
        return poolFlag == 1 ? AdCacheManager.getInstance().countPrimaryCache(placementId)
                : AdCacheManager.getInstance().countBackupCache(placementId);
    }

    private static int poolLimit(int poolFlag, String placementId) {
        return poolFlag == 1 ? AdConfigManager.getConfig().getPrimaryLimit(placementId)
                : AdConfigManager.getConfig().getBackupLimit(placementId);
    }

    /**
     * One pass of one pool's waterfall.
     */
    private class Round {
        private final MainContext context;
        private final PlacementEntity placement;
        private final AdSize adSize;
        private final int nativeType;
        private final int poolFlag;
        private final List<AdUnitEntity> units = new ArrayList<>();
        /**
         * next is the index of the unit to launch next; inFlight counts the loads started by this
         * round that have not reported back.
         */
        private int next = 0;
        private int inFlight = 0;

        Round(MainContext context, PlacementEntity placement, AdSize adSize, int nativeType, int poolFlag, List<AdUnitEntity> units) {
            this.context = context;
            this.placement = placement;
            this.adSize = adSize;
            this.nativeType = nativeType;
            this.poolFlag = poolFlag;
            // Null units are dropped and the rest are sorted by ascending sort position, so next
            // walks the waterfall from the lowest position.
            if (units != null) {
                for (AdUnitEntity unit : units) {
                    if (unit != null) this.units.add(unit);
                }
            }
            Collections.sort(this.units, new Comparator<AdUnitEntity>() {
                @Override
                public int compare(AdUnitEntity a, AdUnitEntity b) {
                    return Integer.compare(a.getSortPosition(), b.getSortPosition());
                }
            });
        }

        void start() {
            if (units.isEmpty()) {
                return;
            }
            // Only the first unit's concurrent number sets the width, with at least one load;
            // example: concurrentNum 0 still starts one, and 3 starts up to three.
            int concurrent = Math.max(1, units.get(0).getConcurrentNum());
            for (int i = 0; i < concurrent; i++) {
                if (!launchNext()) break;
            }
        }

        /**
         * Starts the next unit while the pool is below its limit. False when nothing was started.
         */
        private boolean launchNext() {
            String placementId = placement.getPlacementId();
            final AdRequestExecutor executor;
            final AdUnitEntity unit;
            synchronized (this) {
                // Loads in flight count against the limit as if each will succeed; example: limit
                // 3, 1 cached and 2 in flight stops here, and a failure later frees a slot through
                // finished.
                if (next >= units.size() || countPool(poolFlag, placementId) + inFlight >= poolLimit(poolFlag, placementId)) {
                    return false;
                }
                // next advances even if the load later fails, so each unit is tried at most once
                // per round.
                unit = units.get(next++);
                inFlight++;
                executor = new AdRequestExecutor();
            }
            // Tracked before load starts, so a result delivered at once is untracked rather than
            // left behind.
            track(placementId, executor);
            SdkLog.logSdk("[AdCacheRequester]work for pid:" + placementId + ",pool:" + poolFlag + ",load unit:" + unit.getAdUnitId());
            executor.load(poolFlag, context, unit, adSize, placement, nativeType, new StateListener() {
                @Override
                public void onFailed() {
                    finished(executor);
                }

                @Override
                public void onLoaded() {
                    finished(executor);
                }
            });
            return true;
        }

        /**
         * A finished load frees a slot and at once tries the next unit, which keeps the round's
         * width steady; when launchNext returns false, the round simply stops.
         */
        private void finished(AdRequestExecutor executor) {
            untrack(placement.getPlacementId(), executor);
            synchronized (this) {
                inFlight--;
            }
            launchNext();
        }
    }
}
