/*
 * Robolectric tests for NoxMultiLifecycleObserver in the app's main process. When no other process
 * of the app is in the foreground, onStart and onStop each send one broadcast: its action is the
 * main process name plus ACTION_SUFFIX, and a status extra says which call sent it. When another
 * process holds a foreground marker file, onStart sends nothing and deletes that marker. Marker
 * files sit in a "process" folder under the external cache dir, or under the cache dir when there
 * is no external one.
 */
package com.telnono.utils.lifecycle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import com.telnono.utils.app.AppHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NoxMultiLifecycleObserverTest {

    @Test
    public void comingBackFromOutsideBroadcastsStartAndLeavingBroadcastsStop() {
        Application app = RuntimeEnvironment.getApplication();
        NoxMultiLifecycleObserver observer = new NoxMultiLifecycleObserver(app);
        // Every broadcast checked below must carry this action.
        String action = AppHelper.getMainProcessName(app) + LifecycleConstants.ACTION_SUFFIX;

        observer.onStart();
        assertTrue(AppHelper.isMainProcess(app));
        assertFalse(ProcessTracker.hasOtherForegroundProcess(app));
        observer.onStop();

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(2, sent.size());
        assertEquals(action, sent.get(0).getAction());
        assertEquals(LifecycleConstants.Status.ON_START, sent.get(0).getStringExtra(LifecycleConstants.EXTRA_STATUS));
        assertEquals(LifecycleConstants.Status.ON_STOP, sent.get(1).getStringExtra(LifecycleConstants.EXTRA_STATUS));
    }

    @Test
    public void anotherProcessInTheForegroundMeansAnInAppJump() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // This process marks itself first. The second marker is then made beside it before onStart
        // runs, so the observer finds another foreground process.
        ProcessTracker.markForeground(app);
        // a second process of the app (e.g. ":ads") holds its marker
        File other = new File(app.getExternalCacheDir() != null ? app.getExternalCacheDir() : app.getCacheDir(),
                "process" + File.separator + AppHelper.getMainProcessName(app) + ":ads");
        assertTrue(other.createNewFile());

        new NoxMultiLifecycleObserver(app).onStart();

        // No start broadcast is sent, since the move came from another process of the same app
        // rather than from outside it.
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
        // the main process clears the other marks on an in-app jump
        assertFalse(other.exists());
    }
}
