/*
 * Keeps at most one transparent, cancelable progress dialog in a static field that only the main
 * thread reads or writes.
 */
package com.talvirio.sdk.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ProgressBar;

/**
 * The one loading indicator shown while a click link resolves. Both calls may come from any
 * thread; the dialog is handled on the main thread. Only an Activity can host it, so other
 * contexts show nothing.
 */
public class ProgressUtils {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private static Dialog dialog;

    public static void showLoading(final Context context) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                // Dismissing first keeps a second showLoading from leaving an earlier dialog on
                // screen.
                dismiss();
                // A finishing Activity cannot host a new window, so the call stops here.
                if (!(context instanceof Activity) || ((Activity) context).isFinishing()) {
                    return;
                }
                Dialog d = new Dialog(context);
                d.setContentView(new ProgressBar(context));
                if (d.getWindow() != null) {
                    // A transparent background leaves only the spinner visible.
                    d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                }
                d.setCancelable(true);
                try {
                    d.show();
                    // Recorded only after show succeeds, so a failed show leaves the field null.
                    dialog = d;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public static void hideLoading() {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        });
    }

    private static void dismiss() {
        if (dialog != null) {
            try {
                // A failure here is ignored and the field is still cleared, so the next show
                // starts fresh.
                dialog.dismiss();
            } catch (Exception ignored) {
            }
            dialog = null;
        }
    }
}
