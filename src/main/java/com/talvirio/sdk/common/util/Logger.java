/*
 * Routes every public call through LogWriter.println with a fixed android.util.Log priority: debug
 * and logDebug both write DEBUG, log and logInfo both write INFO, and logVerbose writes VERBOSE.
 * No call checks Log.isLoggable, so each message goes to logcat at the stated level.
 */
package com.talvirio.sdk.common.util;

import android.util.Log;

/**
 * The SDK's logcat writer. Every call prints at the level its name says; long messages are split
 * into chunks, because logcat cuts a single line at about 4000 characters.
 */
public class Logger {

    public static void debug(String tag, String msg) {
        LogWriter.println(Log.DEBUG, tag, msg);
    }

    public static void log(String tag, String msg) {
        LogWriter.println(Log.INFO, tag, msg);
    }

    public static void logDebug(String tag, String msg) {
        LogWriter.println(Log.DEBUG, tag, msg);
    }

    public static void logInfo(String tag, String msg) {
        LogWriter.println(Log.INFO, tag, msg);
    }

    public static void logVerbose(String tag, String msg) {
        LogWriter.println(Log.VERBOSE, tag, msg);
    }

    /**
     * Writes one message at a Log priority (2 verbose ... 6 error), chunked to logcat's line limit.
     */
    public static class LogWriter {
        /**
         * Chunk size in characters; a message of exactly 4000 characters still goes out as one
         * line.
         */
        static final int MAX_CHUNK = 4000;

        public static void println(int priority, String tag, String msg) {
            // A null message prints as the text null rather than throwing.
            String text = msg == null ? "null" : msg;
            if (text.length() <= MAX_CHUNK) {
                Log.println(priority, tag, text);
                return;
            }
            // Example: 9000 characters give chunks 0-3999, 4000-7999 and 8000-8999, with Math.min
            // trimming the last end to the length. Chunks carry no marker, so a reader sees
            // consecutive lines under the same tag.
            for (int start = 0; start < text.length(); start += MAX_CHUNK) {
                Log.println(priority, tag, text.substring(start, Math.min(text.length(), start + MAX_CHUNK)));
            }
        }
    }
}
