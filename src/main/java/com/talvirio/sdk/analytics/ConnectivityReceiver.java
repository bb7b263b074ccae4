/*
 * Reacts to connectivity-change broadcasts by reading the active network, recording 1 or 0 in
 * DeviceUtils.networkState, and passing 1 (connected) or 2 (not connected) to every registered
 * listener. Listeners are added through addListener; null is ignored and duplicates are kept, so a
 * listener added twice is notified twice.
 */
package com.talvirio.sdk.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.talvirio.sdk.util.NetworkChangeListener;
import com.talvirio.sdk.utils.DeviceUtils;

import java.util.ArrayList;
import java.util.List;

public class ConnectivityReceiver extends BroadcastReceiver {
    private List<NetworkChangeListener> listeners = new ArrayList<>();

    private void notifyListeners(int state) {
        // No listeners means nothing to notify.
        if (listeners == null || listeners.size() <= 0) {
            return;
        }

        for (NetworkChangeListener networkChangeListener : listeners) {
            networkChangeListener.onNetworkChanged(state);
        }
    }

    public void addListener(NetworkChangeListener listener) {

        if (listener == null) {
            return;
        }

        listeners.add(listener);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent == null) {
            return;
        }

        if("android.net.conn.CONNECTIVITY_CHANGE".equals(intent.getAction())){

            NetworkInfo info = null;
            // If the lookup throws, info stays null and the network is treated as disconnected.
            try{
                ConnectivityManager connMgr = (ConnectivityManager)context.getSystemService(
                        Context.CONNECTIVITY_SERVICE);
                if(connMgr != null) {
                    info = connMgr.getActiveNetworkInfo();
                }

            }catch(Exception e){
                Log.w("ConnectReceiver", "get network info error:" + e.toString());
            }

            // A network still connecting counts as connected.
            boolean isConnected = info != null && info.isConnectedOrConnecting();
            DeviceUtils.networkState = isConnected ? 1 : 0;

            // 1: connected, 2: disconnected
            int state = (isConnected && listeners != null && listeners.size() > 0) ? 1:2;
            // With no listeners the state becomes 2, but notifyListeners then returns early, so
            // the value goes unused.
            notifyListeners(state);
        }
    }

}
