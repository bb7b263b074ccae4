/*
 * Checks that a listener registered through NetworkUtils hears two connectivity changes in order,
 * and that the SDK's cached state follows the last one. The shadow ConnectivityManager switches a
 * Wi-Fi network from disconnected to connected, with a CONNECTIVITY_ACTION broadcast after each
 * change. Idling the main looper delivers each broadcast before the next step.
 */
package com.talvirio.sdk.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.talvirio.sdk.utils.DeviceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * A listener registered through NetworkUtils hears ConnectivityReceiver's reports.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkUtilsTest {

    @Test
    public void listenerHearsConnectivityChanges() {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        final List<Integer> states = new ArrayList<>();
        // Registering reports nothing by itself: after two broadcasts exactly two states are
        // recorded.
        NetworkUtils.registerNetworkListener(app, new NetworkChangeListener() {
            @Override
            public void onNetworkChanged(int state) {
                states.add(state);
            }
        });

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // isNetworkConnected reads the active network the shadow now returns, so it is false after
        // the first change.
        assertEquals(false, NetworkUtils.isNetworkConnected(app));

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();

        // Disconnected is reported as 2 and connected as 1, and DeviceUtils.networkState keeps the
        // last reported value, 1.
        assertEquals(2, states.size());
        assertEquals(2, (int) states.get(0));
        assertEquals(1, (int) states.get(1));
        assertEquals(1, DeviceUtils.networkState);
        assertEquals(true, NetworkUtils.isNetworkConnected(app));
    }
}
