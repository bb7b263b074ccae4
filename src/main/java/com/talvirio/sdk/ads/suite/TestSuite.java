/*
 * Builds a developer info dialog from AdSdkFacade and AdPlacementManager state. open checks the
 * activity and moves to the UI thread. show then gathers the version, the ready flag and one line
 * per placement, sorted by id, and displays them in an AlertDialog with a single OK button.
 */
package com.talvirio.sdk.ads.suite;

import android.app.Activity;
import android.app.AlertDialog;

import com.talvirio.sdk.AdSdkFacade;
import com.talvirio.sdk.ads.configration.AdPlacementManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Debug view for developers: a dialog telling the SDK version, whether the SDK is initialised, and
 * each known placement with its ad type and whether an ad is ready for it.
 */
public class TestSuite {

    /**
     * May be called from any thread; the dialog is built on the main thread.
     */
    public static void open(final Activity activity) {
        // A null or finishing activity gets no dialog, since the dialog would attach to a window
        // that is going away.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                show(activity);
            }
        });
    }

    private static void show(Activity activity) {
        AdSdkFacade sdk = AdSdkFacade.getInstance();
        StringBuilder text = new StringBuilder();
        text.append("Version: ").append(sdk.getAdInfo()).append('\n');
        text.append("Initialized: ").append(sdk.isSdkReady()).append('\n');
        // Copied into a new list so sorting leaves the manager's collection untouched. Sorting
        // also keeps the placement order the same each time the dialog opens.
        List<String> placementIds = new ArrayList<>(AdPlacementManager.getInstance().getPlacementIds());
        Collections.sort(placementIds);
        text.append("Placements: ").append(placementIds.size()).append('\n');
        for (String placementId : placementIds) {
            text.append('\n').append(placementId)
                    .append("  type ").append(AdPlacementManager.getInstance().getAdType(placementId))
                    .append("  ").append(sdk.isAdReady(placementId) ? "ready" : "not ready");
        }
        // The OK button has no listener, so pressing it only dismisses the dialog.
        new AlertDialog.Builder(activity)
                .setTitle("Ad SDK Test Suite")
                .setMessage(text.toString())
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
