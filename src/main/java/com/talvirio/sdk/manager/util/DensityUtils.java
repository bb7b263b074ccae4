/*
 * Converts dp to pixels using the display density and logs several display metrics on each call.
 */
package com.talvirio.sdk.manager.util;

import android.content.Context;
import android.util.Log;

public class DensityUtils {

    public static float dp2px(Context context, double dpValue) {
        final double scale = context.getResources().getDisplayMetrics().density;
        Log.e("DensityUtils", "density:::" + context.getResources().getDisplayMetrics().densityDpi + "---" +
                context.getResources().getDisplayMetrics().scaledDensity + "---" +
                context.getResources().getDisplayMetrics().density + "---" +
                context.getResources().getDisplayMetrics().widthPixels + "---" +
                context.getResources().getDisplayMetrics().heightPixels + "---" +
                context.getResources().getDisplayMetrics().xdpi +
                context.getResources().getDisplayMetrics().ydpi);
        // The 0.5 is added but nothing rounds afterwards, so the result keeps its fraction. For
        // example, 10 dp at density 2.625 gives 26.75.
        return  Float.parseFloat("" + (dpValue*scale+0.5));

    }
}
