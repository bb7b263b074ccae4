package com.talvirio.sdk;

import static org.junit.Assert.assertTrue;

import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

/**
 * What the tests share: resetting a singleton, and waiting on the main looper.
 */
public final class TestSupport {

    private TestSupport() {
    }

    public interface Condition {
        boolean met();
    }

    /** Sets a static field to null, so the next getInstance() builds a fresh singleton. */
    public static void clearStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Runs the main looper until the condition holds, failing after 10 seconds. */
    public static void waitFor(Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.met() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.met());
    }
}
