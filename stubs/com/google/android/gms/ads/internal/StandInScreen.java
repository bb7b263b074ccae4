/*
 * Stand-in for Google Mobile Ads (com.google.android.gms.ads): the screen its full-screen ads show
 * on. Not part of the SDK's API; the stand-in's ad classes share it.
 */
package com.google.android.gms.ads.internal;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class StandInScreen {

    private StandInScreen() {
    }

    /** Delivers a callback the way the SDK does: later, on the main thread. */
    public static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * Shows a full-screen dialog holding the ad's text, which calls onClick when tapped, and a
     * close button, which dismisses it; onClose runs once the dialog is gone. Returns null when
     * the activity cannot show anything.
     */
    public static Dialog show(Activity activity, String text, final Runnable onClick, final Runnable onClose) {
        if (activity == null || activity.isFinishing()) {
            return null;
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
        dialog.setCancelable(true);
        dialog.setOnDismissListener(d -> onClose.run());
        dialog.show();
        return dialog;
    }
}
