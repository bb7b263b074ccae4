/*
 * Returns the default display's size in pixels as a two-element array.
 */
package com.talvirio.sdk.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class ScreenUtils {

    public static int[] getScreenSize(Context context) {
        int[] size = new int[2];

        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        // Index 0 holds the width and index 1 the height, read from the context's WindowManager.
        manager.getDefaultDisplay().getMetrics(metrics);

        size[0] = metrics.widthPixels;
        size[1] = metrics.heightPixels;

        return size;
    }
}
