/*
 * A process-wide singleton created on the first getInstance() call. The network prompt calls
 * setDismissable(false), and the interstitial calls setDismissable(true) when it is destroyed.
 */
package com.talvirio.sdk.ads.offline;

public class OfflineAdSession {
    private static OfflineAdSession instance;

    private OfflineAdSession() {

    }

    public static OfflineAdSession getInstance() {
        if (instance == null) {
            instance = new OfflineAdSession();
        }
        return instance;
    }

    public void setDismissable(boolean dismissable) {
    }
}
