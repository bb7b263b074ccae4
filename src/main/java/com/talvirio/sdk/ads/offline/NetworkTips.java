/*
 * Shows a non-cancelable offline prompt and, when the user picks the connect button, works through
 * a fallback chain to get the device online. showNetworkTips builds the dialog and routes each
 * button to the optional listener. The connect button calls tryEnableWifi, which switches Wi‑Fi on
 * only when it is off and a SIM reports ready. Any other case, or a step that throws, ends in a
 * system settings screen. Every helper is static and uses only the Context it is given.
 */
package com.talvirio.sdk.ads.offline;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;

import java.lang.reflect.Method;

/**
 * @description: 网络连接弹窗
 */
public class NetworkTips {

    /**
     * The builder is captured by both click handlers so each can dismiss the same dialog. With
     * cancelable false, the dialog closes only through one of the two buttons. listener may be
     * null, and each handler checks for that before calling it.
     */
    public static void showNetworkTips(final Context context, final NetworkTipsListener listener) {
        final NetworkTipsDialog.NetworkTipsBuilder builder = new NetworkTipsDialog.NetworkTipsBuilder(context);

        builder.setMessage("The network is not connected\nplease check the network")
                .setConnectButton("CONNECT NETWORK", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dialog is dismissed and the listener told before the Wi‑Fi attempt,
                        // so onConnectClick runs even when a settings screen opens next.
                        OfflineAdSession.getInstance().setDismissable(false);
                        builder.dismiss();
                        if (listener != null) {
                            listener.onConnectClick();
                        }
                        tryEnableWifi(context);
                    }
                })
                .setContinueButton("NO,THANKS", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        builder.dismiss();
                        if (listener != null) {
                            listener.onContinueClick();
                        }
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Order of decisions: a null WifiManager, Wi‑Fi already on, or isWifiEnabled throwing all go
     * straight to settings. Next, a SIM that is not ready also goes to settings. Only then is
     * Wi‑Fi switched on.
     */
    private static void tryEnableWifi(Context context) {
        WifiManager mgr = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (mgr == null) {
            openNetworkSettings(context);
            return;
        }
        try {
            if (mgr.isWifiEnabled()) {
                openNetworkSettings(context);
                return;
            }
        } catch (Exception ex) {
            openNetworkSettings(context);
            return;
        }

        if (!isSimReady(context)) {
            openNetworkSettings(context);
            return;
        }

        boolean success = setWifiEnabled(context, true);
        if(success) {
            Log.e("NetworkTips", "open wifi success?");
        } else  {
            // When switching Wi‑Fi on returns false, the reflection mobile-data toggle is tried
            // only up to KitKat. Later releases open the roaming settings page instead.
            if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                setMobileData(context, true);
            } else {
                openRoamingSettings(context);
            }
        }
    }

    /**
     * If starting the roaming screen throws, for example because no activity handles that action,
     * the general settings screen is opened instead.
     */
    private static void openRoamingSettings(Context context) {
        try{
            Intent intent = new Intent("android.settings.DATA_ROAMING_SETTINGS");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }catch(Exception ex) {
            openNetworkSettings(context);
        }
    }

    /**
     * Above Gingerbread MR1 the top-level settings screen is used, otherwise the wireless settings
     * screen. NEW_TASK is set because the Context may not be an Activity. A failure here is only
     * printed, which ends the fallback chain.
     */
    private static void openNetworkSettings(Context context) {
        try{
            Intent intent = null;
            if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                intent = new Intent(Settings.ACTION_SETTINGS);
            } else {
                intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Looks up setMobileDataEnabled(boolean) on the runtime ConnectivityManager class and invokes
     * it. Any exception, including a missing method, falls back to the settings screen.
     */
    public static void setMobileData(Context context, boolean enabled){
        try {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            Class ownerClass = mConnectivityManager.getClass();
            Class[] argsClass = new Class[1];
            argsClass[0] = boolean.class;
            Method method = ownerClass.getMethod("setMobileDataEnabled", argsClass);
            method.invoke(mConnectivityManager, enabled);
        } catch (Exception e) {
            e.printStackTrace();
            openNetworkSettings(context);
        }
    }

    /**
     * Returns true only for SIM_STATE_READY. Every other state, and an IllegalStateException,
     * gives false.
     */
    public static boolean isSimReady(Context context) {
        try {
            TelephonyManager mgr = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
            int simState = mgr.getSimState();
            if (simState == TelephonyManager.SIM_STATE_READY) {
                return true;
            }
            return false;
        } catch (IllegalStateException e) {

            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns what WifiManager.setWifiEnabled reports, or false when anything throws.
     */
    public static boolean setWifiEnabled(Context context, boolean enabled) {
        try {
            WifiManager mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            return mWifiManager.setWifiEnabled(enabled);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Both callbacks run after the dialog is dismissed. onConnectClick runs before the Wi‑Fi
     * attempt starts.
     */
    public interface NetworkTipsListener {

        void onConnectClick();

        void onContinueClick();
    }
}
