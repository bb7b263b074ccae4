/*
 * Converts between dp, sp and pixels using the context's display metrics, rounding each result to
 * a whole number by adding 0.5 and truncating.
 */
package com.talvirio.sdk.util;

import android.content.Context;

import com.talvirio.sdk.common.util.Logger;

public class DensityUtils {

    /**
     * Rounds to the nearest whole pixel: 10dp at density 1.5 gives 15.
     */
    public static float dpToPx(Context context, double dp) {
        // The debug log dumps the display metrics on each call and does not affect the returned
        // value.
        double density = context.getResources().getDisplayMetrics().density;
        Logger.logDebug("DensityUtils", "density:::" + context.getResources().getDisplayMetrics().densityDpi
                + "---" + context.getResources().getDisplayMetrics().scaledDensity
                + "---" + context.getResources().getDisplayMetrics().density
                + "---" + context.getResources().getDisplayMetrics().widthPixels
                + "---" + context.getResources().getDisplayMetrics().heightPixels
                + "---" + context.getResources().getDisplayMetrics().xdpi
                + context.getResources().getDisplayMetrics().ydpi);
        // The cast to int comes before the float return, so the result never has a fraction.
        return (int) (dp * density + 0.5);
    }

    public static int spToPx(Context context, float sp) {
        final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
        // scaledDensity includes the user's font size setting: 14sp at 2.0 gives 28.5, truncated
        // to 28.
        return (int) (sp * fontScale + 0.5f);
    }

    public static float pxToDp(Context context, double px) {
        double density = context.getResources().getDisplayMetrics().density;
        // Rounded to the nearest whole dp, as dpToPx rounds: 30px at density 2 gives 15.
        return (int) (px / density + 0.5);
    }
}
