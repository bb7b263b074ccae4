/*
 * Answers whether the device is online, and keeps one static ConnectivityReceiver registered on
 * the application context, to which change listeners are added.
 */
package com.talvirio.sdk.util;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.talvirio.sdk.analytics.ConnectivityReceiver;

/**
 * Connectivity state, and the one ConnectivityReceiver that reports its changes to listeners.
 */
public class NetworkUtils {

    /**
     * Shared by all callers; it is replaced when a different application context registers.
     */
    private static ConnectivityReceiver receiver;

    private static Context receiverContext;

    /**
     * True when the active network is connected; any failure to ask counts as not connected.
     */
    public static boolean isNetworkConnected(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A missing ConnectivityManager or no active network counts as offline.
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Registers the receiver for connectivity broadcasts with the application on first use and
     * adds the listener to it.
     */
    public static synchronized void registerNetworkListener(Context context, NetworkChangeListener listener) {
        // The application context outlives activities, so the receiver is not tied to the lifetime
        // of one screen.
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // The method is synchronized, so two first calls cannot both create a receiver; the
        // identity comparison means a new application context gets a fresh one.
        if (receiver == null || receiverContext != appContext) {
            receiver = new ConnectivityReceiver();
            receiverContext = appContext;
            appContext.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
        receiver.addListener(listener);
    }
}
