/*
 * Keeps one deadline per placement on the elapsed-realtime clock and drives one main-thread
 * Handler tick, reposted every second while any deadline remains. startAllTimeLimitCountDown fills
 * the deadlines from ConfigManager's placements. A listener added later hears the current value at
 * once and then on every tick. When a deadline reaches zero, the deadline and its listener are
 * dropped together. The public methods and tick synchronize on the instance, and listener
 * callbacks run while that lock is held.
 */
package com.ralrilor.app.paylibrary.timelimit;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.ralrilor.app.paylibrary.PaySdk;
import com.ralrilor.app.paylibrary.SDKError;
import com.ralrilor.app.paylibrary.config.ConfigManager;
import com.ralrilor.app.paylibrary.listener.OnProductLimitListener;
import com.ralrilor.app.paylibrary.network.response.entity.PlacementEntity;
import com.ralrilor.app.paylibrary.utils.SDKLog;

import java.util.HashMap;
import java.util.Map;

/**
 * Counts down the time limit of every placement whose config has countDownEnable and a
 * countDownTime (seconds), and tells each placement's listener the seconds left once a second.
 */
public class TimeLimitManager {
    private static final String TAG = "[TimeLimitManager]";
    private static TimeLimitManager instance;
    /** placement id -> end of its limit (SystemClock.elapsedRealtime ms) */
    private final Map<String, Long> endTimes = new HashMap<>();
    /**
     * At most one listener per placement; a second registration replaces the first.
     */
    private final Map<String, OnProductLimitListener> listeners = new HashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * True while a tick is posted, so schedule never queues a second runnable.
     */
    private boolean ticking;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            tick();
        }
    };

    public static synchronized TimeLimitManager getInstance() {
        if (instance == null) {
            instance = new TimeLimitManager();
        }
        return instance;
    }

    public synchronized void startAllTimeLimitCountDown() {
        // elapsedRealtime is monotonic and keeps counting through deep sleep, so changing the wall
        // clock does not move any deadline.
        long now = SystemClock.elapsedRealtime();
        for (PlacementEntity entity : ConfigManager.getInstance().getAllPlacements()) {
            // A placement that is already counting keeps its deadline, so a repeat call does not
            // restart it. One whose limit has expired was removed, so it starts anew.
            if (entity.isCountDownEnable() && entity.getCountDownTime() > 0 && !endTimes.containsKey(entity.getPlacementKey())) {
                // countDownTime is in seconds; for example, 90 gives now + 90000 ms.
                endTimes.put(entity.getPlacementKey(), now + entity.getCountDownTime() * 1000);
            }
        }
        schedule();
    }

    /**
     * The listener hears the seconds left at once and then every second until 0; a placement
     * without a running limit gets NO_TIME_LIMIT.
     */
    public synchronized void addProductLimitListener(String placementId, OnProductLimitListener listener) {
        if (listener == null) {
            return;
        }
        // Only placements with a live deadline accept listeners; any other listener gets the error
        // and is not stored.
        if (!endTimes.containsKey(placementId)) {
            listener.onError(SDKError.NO_TIME_LIMIT);
            return;
        }
        listeners.put(placementId, listener);
        // The first value comes synchronously, before any one-second tick.
        listener.onTimeLeft(timeLeft(placementId));
        // Restarts the tick if it had stopped.
        schedule();
    }

    /**
     * Only the listener goes; the deadline keeps counting and still expires on schedule.
     */
    public synchronized void removeProductLimitListener(String placementId) {
        listeners.remove(placementId);
    }

    /** Tells the placement's listener the seconds left now. */
    public synchronized void refreshTimeLimitInfo(String placementId) {
        OnProductLimitListener listener = listeners.get(placementId);
        if (listener == null) {
            return;
        }
        if (endTimes.containsKey(placementId)) {
            listener.onTimeLeft(timeLeft(placementId));
        } else {
            listener.onError(SDKError.NO_TIME_LIMIT);
        }
    }

    private long timeLeft(String placementId) {
        // Callers check containsKey first, since a missing key would unbox null here.
        long left = endTimes.get(placementId) - SystemClock.elapsedRealtime();
        // Rounds up to whole seconds: 1500 ms left gives 2, 1 ms gives 1, and only a passed
        // deadline gives 0.
        return left > 0 ? (left + 999) / 1000 : 0;
    }

    private void schedule() {
        // Nothing is posted once no deadlines remain; this is the only way the ticking stops.
        if (!ticking && !endTimes.isEmpty()) {
            ticking = true;
            // Posted to the main looper, so tick and every onTimeLeft it triggers run on the main
            // thread.
            handler.postDelayed(tick, 1000);
        }
    }

    private synchronized void tick() {
        // Cleared first so the schedule call at the end can post the next tick.
        ticking = false;
        // Iterates over a copy of the keys because the loop removes entries from endTimes.
        for (String placementId : endTimes.keySet().toArray(new String[0])) {
            long left = timeLeft(placementId);
            OnProductLimitListener listener = listeners.get(placementId);
            if (PaySdk.isCountDownLogEnable()) {
                SDKLog.log(TAG, placementId + " time left:" + left);
            }
            if (listener != null) {
                // On its last tick a listener hears 0 before it is dropped.
                listener.onTimeLeft(left);
            }
            if (left == 0) {
                // the limit is over
                endTimes.remove(placementId);
                // The listener leaves with its deadline. It gets no more calls and must be added
                // again after a new start.
                listeners.remove(placementId);
            }
        }
        // Reposts only if some placement is still counting down.
        schedule();
    }
}
