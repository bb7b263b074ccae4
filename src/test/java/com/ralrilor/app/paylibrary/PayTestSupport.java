/*
 * Resets the static fields of PaySdk and its collaborators by reflection, and pumps the
 * Robolectric main looper while tests wait on latches. restartProcess clears only in-memory
 * singletons and flags, so the database, preference files and PlayStoreStandIn purchases survive
 * it. resetSdk also resets the store. Fields are found by exact name, so renaming one in the SDK
 * makes getDeclaredField throw NoSuchFieldException.
 */
package com.ralrilor.app.paylibrary;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.PlayStoreStandIn;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Puts the pay SDK's process-wide state back to a fresh start between tests (Robolectric keeps
 * static fields from one test to the next), and waits for callbacks.
 */
public final class PayTestSupport {

    public static void resetSdk() throws Exception {
        restartProcess();
        PlayStoreStandIn.reset();
    }

    /** As after an app restart: the SDK starts fresh, the store and the files stay. */
    public static void restartProcess() throws Exception {
        // These reference fields go back to null, and the flags after them go back to false.
        for (String name : new String[]{"mHost", "appId", "mContext", "payResultListener", "clientId"}) {
            set(PaySdk.class, name, null);
        }
        for (String name : new String[]{"isInitialized", "isInitializing", "isIAPInit", "isPaying", "hasQueryGoods", "isSandbox"}) {
            set(PaySdk.class, name, false);
        }
        set(com.ralrilor.app.paylibrary.network.NetworkBase.class, "retrofit", null);
        set(com.ralrilor.app.googlepay.NoxPay.class, "instance", null);
        set(com.ralrilor.app.googlepay.GooglePay.class, "googlePay", null);
        set(com.ralrilor.app.googlepay.SPUtils.class, "instance", null);
        set(com.ralrilor.app.googlepay.sql.manager.LoseOrderMgr.class, "dao", null);
        set(com.ralrilor.app.paylibrary.config.ConfigManager.class, "instance", null);
        set(com.ralrilor.app.paylibrary.timelimit.TimeLimitManager.class, "instance", null);
        set(com.ralrilor.app.paylibrary.material.MaterialManager.class, "instance", null);
        set(Class.forName("com.bribelio.proj_android_bridge.PaySDKBridge"), "instance", null);
    }

    private static void set(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        // setAccessible opens private fields. The null receiver works only because every field
        // named here is static.
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Runs main-thread work (billing callbacks) until the latch opens; the clock stands still. */
    public static boolean await(CountDownLatch latch, long seconds) throws InterruptedException {
        return await(latch, seconds, Duration.ZERO);
    }

    /**
     * Like await, but the main thread's clock moves 100 ms a round, so delayed work (retries)
     * runs too.
     */
    public static boolean awaitAdvancing(CountDownLatch latch, long seconds) throws InterruptedException {
        return await(latch, seconds, Duration.ofMillis(100));
    }

    private static boolean await(CountDownLatch latch, long seconds, Duration step) throws InterruptedException {
        // The deadline uses wall-clock time. Each round idles the looper by step, where zero runs
        // only work already due, and then waits 20 ms on the latch. For 30 seconds with 100 ms
        // steps, that is at most about 1500 rounds, moving the looper clock up to about 150
        // seconds.
        long end = System.currentTimeMillis() + seconds * 1000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(step);
            if (latch.await(20, TimeUnit.MILLISECONDS)) {
                return true;
            }
        }
        // Returns false on timeout. Callers that ignore the result use the method as a timed pump.
        return false;
    }

    /** Moves the main thread's clock on, running what falls due. */
    public static void advance(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    private PayTestSupport() {
    }
}
