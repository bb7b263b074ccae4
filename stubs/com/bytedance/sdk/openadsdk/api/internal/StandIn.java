/*
 * Stand-in for Pangle (com.bytedance.sdk.openadsdk.api): what its ad formats share - the SDK
 * state from PAGSdk.init, callbacks posted to the main thread, and the screen full-screen ads
 * show on. Not part of the SDK's API.
 */
package com.bytedance.sdk.openadsdk.api.internal;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class StandIn {

    /** The application context PAGSdk.init succeeded with; null before that. */
    public static Context appContext;

    private StandIn() {
    }

    public static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** The error a load reports, or null when it can be served: the SDK is started and the slot named. */
    public static String loadError(String slotId) {
        if (appContext == null) {
            return "PAGSdk is not initialized";
        }
        if (slotId == null || slotId.trim().isEmpty()) {
            return "slot id is empty";
        }
        return null;
    }

    /**
     * Shows a full-screen dialog holding the ad's text (a tap is a click) and a close button;
     * onClose runs once it is gone. Returns false when the activity cannot show it.
     */
    public static boolean show(Activity activity, String text, Runnable onClick, Runnable onClose) {
        if (activity == null || activity.isFinishing()) {
            return false;
        }
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView content = new TextView(activity);
        content.setText(text);
        content.setOnClickListener(v -> onClick.run());
        Button close = new Button(activity);
        close.setText("Close");
        close.setOnClickListener(v -> dialog.dismiss());
        root.addView(close);
        root.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        dialog.setContentView(root);
        dialog.setOnDismissListener(d -> onClose.run());
        dialog.show();
        return true;
    }
}
