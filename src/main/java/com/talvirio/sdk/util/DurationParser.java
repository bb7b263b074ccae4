/*
 * Static helpers with no state: a colon-separated duration parser and three elapsed-time checks
 * against the current clock.
 */
package com.talvirio.sdk.util;

/**
 * Time helpers: VAST style durations, and windows given in seconds against millisecond stamps.
 */
public class DurationParser {

    /**
     * Parses "HH:MM:SS", "HH:MM:SS.mmm", "MM:SS" or plain seconds into whole seconds (a fraction
     * rounds to the nearest second). Throws NumberFormatException for text that is none of these.
     */
    public static long parseDuration(String duration) {
        if (duration == null || duration.trim().isEmpty()) {
            throw new NumberFormatException("empty duration");
        }
        String[] parts = duration.trim().split(":");
        double seconds = 0;
        for (String part : parts) {
            // Each earlier field is multiplied by 60, so "01:02:03.5" goes 1, then 62, then
            // 3723.5, and rounds to 3724; "02:30" gives 150.
            seconds = seconds * 60 + Double.parseDouble(part);
        }
        return Math.round(seconds);
    }

    /**
     * True once timeoutSeconds have passed since startMillis.
     */
    public static boolean isTimedOut(long startMillis, long timeoutSeconds) {
        // This uses >= where isExpired uses >, so at exactly the limit a start counts as timed out
        // but a creation is not yet expired.
        return System.currentTimeMillis() - startMillis >= timeoutSeconds * 1000L;
    }

    /**
     * True once more than maxAgeSeconds have passed since createMillis.
     */
    public static boolean isExpired(long createMillis, long maxAgeSeconds) {
        return System.currentTimeMillis() - createMillis > maxAgeSeconds * 1000L;
    }

    /**
     * True while historyMillis lies within the last periodSeconds.
     */
    public static boolean isInPeriodTime(long historyMillis, long periodSeconds) {
        // The boundary is included: an age of exactly periodSeconds still counts as inside the
        // period.
        return !isExpired(historyMillis, periodSeconds);
    }
}
