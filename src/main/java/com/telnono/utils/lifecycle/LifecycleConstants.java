/*
 * Shared strings for the foreground broadcast: the status values, the suffix appended to the main
 * process name to form the action, and the extra key.
 */
package com.telnono.utils.lifecycle;

public class LifecycleConstants {
    public static class Status{
        public static String ON_START = "onStart";
        public static String ON_STOP = "onStop";
    }
    public static String ACTION_SUFFIX = ".lifecycle.change";
    public static String EXTRA_STATUS = "lifecycle_status";
}
