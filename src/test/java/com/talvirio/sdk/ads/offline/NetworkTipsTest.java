/*
 * Exercises NetworkTips.showNetworkTips, the dialog about a missing connection, by finding its
 * views by resource id in the latest dialog Robolectric recorded. Tapping continue must close the
 * dialog and call onContinueClick. Tapping connect while Wi-Fi is off must close it, call
 * onConnectClick and switch Wi-Fi on directly, without starting any activity.
 */
package com.talvirio.sdk.ads.offline;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.widget.TextView;

import com.talvirio.sdk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NetworkTipsTest {

    @Test
    public void continueClosesTheTipsAndTellsTheListener() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A one-element array lets the anonymous listener record the call, since a captured local
        // must be effectively final.
        final boolean[] continued = {false};
        NetworkTips.showNetworkTips(activity, new NetworkTips.NetworkTipsListener() {
            @Override
            public void onConnectClick() {
            }

            @Override
            public void onContinueClick() {
                continued[0] = true;
            }
        });
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView message = dialog.findViewById(R.id.network_tips_message);
        // The message spans two lines separated by a newline.
        assertEquals("The network is not connected\nplease check the network", message.getText().toString());

        dialog.findViewById(R.id.network_tips_continue).performClick();

        assertTrue(continued[0]);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void connectWithWifiOffClosesTheTipsAndTurnsWifiOn() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi is switched off first, so the later check that it is on can only pass if the
        // connect tap turned it on.
        wifi.setWifiEnabled(false);
        final boolean[] connect = {false};
        NetworkTips.showNetworkTips(activity, new NetworkTips.NetworkTipsListener() {
            @Override
            public void onConnectClick() {
                connect[0] = true;
            }

            @Override
            public void onContinueClick() {
            }
        });
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.network_tips_connect).performClick();

        assertTrue(connect[0]);
        assertFalse(dialog.isShowing());
        assertTrue(wifi.isWifiEnabled());
        // No activity was started, so the connect path changes Wi-Fi itself instead of opening a
        // settings screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
