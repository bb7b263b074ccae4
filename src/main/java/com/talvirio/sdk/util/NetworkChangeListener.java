/*
 * Single-method listener that receives the numeric connectivity state.
 */
package com.talvirio.sdk.util;

/**
 * Told by ConnectivityReceiver when connectivity changes: 1 connected, 2 disconnected.
 */
public interface NetworkChangeListener {
    void onNetworkChanged(int state);
}
