/*
 * Static helpers that the test classes import instead of repeating them: clearStatic resets a
 * singleton by reflection, waitFor polls the main looper against a wall-clock deadline, and
 * interstitialRecorder turns interstitial callbacks into strings in a list the caller owns.
 */
package com.talvirio.sdk;

import static org.junit.Assert.assertTrue;

import com.talvirio.sdk.export.listener.OnInterstitialShowListener;

import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.List;

/**
 * What the tests share: resetting a singleton, waiting on the main looper, and recording an
 * interstitial's callbacks.
 */
public final class TestSupport {

    /**
     * Never instantiated; all members are static.
     */
    private TestSupport() {
    }

    /**
     * A single-method interface, so callers pass a lambda; met() is evaluated on the calling
     * thread every round.
     */
    public interface Condition {
        boolean met();
    }

    /** Sets a static field to null, so the next getInstance() builds a fresh singleton. */
    public static void clearStatic(Class<?> type, String name) throws Exception {
        // getDeclaredField finds only fields declared on type itself, not inherited ones; an
        // unknown name throws NoSuchFieldException.
        Field field = type.getDeclaredField(name);
        // Needed because the singleton fields are private.
        field.setAccessible(true);
        // The null receiver works only for a static field; an instance field would throw a
        // NullPointerException here.
        field.set(null, null);
    }

    /** Runs the main looper until the condition holds, failing after 10 seconds. */
    public static void waitFor(Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // Each round drains the main looper and then sleeps 20 ms so work on other threads can
        // move; time spent running looper tasks counts toward the 10 seconds.
        while (!condition.met() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // Checks once more after the loop, so a condition still false at the deadline fails with
        // "timed out".
        assertTrue("timed out", condition.met());
    }

    /** A listener that adds each callback to events: impression, click, close, "error code message". */
    public static OnInterstitialShowListener interstitialRecorder(final List<String> events) {
        // Appends to the caller's list without synchronising, so a caller expecting callbacks from
        // several threads passes a synchronized list.
        return new OnInterstitialShowListener() {
            @Override
            public void onInterstitialImpression() {
                events.add("impression");
            }

            @Override
            public void onInterstitialClick() {
                events.add("click");
            }

            @Override
            public void onInterstitialClose() {
                events.add("close");
            }

            @Override
            public void onInterstitialError(int errorCode, String errorMessage) {
                events.add("error " + errorCode + " " + errorMessage);
            }
        };
    }
}
