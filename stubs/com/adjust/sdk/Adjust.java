/*
 * Stand-in for Adjust's com.adjust.sdk.Adjust: trackEvent writes the tracked event to the log
 * under the tag "Adjust" instead of sending it.
 */
package com.adjust.sdk;

import android.util.Log;

public class Adjust {
    public static void trackEvent(AdjustEvent event) {
        if (event == null) {
            return;
        }
        String line = "trackEvent token=" + event.eventToken;
        if (event.revenue != null) {
            line += " revenue=" + event.revenue + " currency=" + event.currency;
        }
        Log.i("Adjust", line);
    }
}
