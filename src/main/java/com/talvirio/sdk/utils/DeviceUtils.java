/*
 * Gathers device identifiers and display data for the SDK's requests. Most values are read on
 * demand, while the user agent and advertising id are kept in static fields. getGaid must run on a
 * worker thread to fill gaid, which getDeviceEntity and main-thread calls to getGaid then read
 * without blocking. setUserAgent likewise has to run before getUserAgent returns anything but
 * null.
 */
package com.talvirio.sdk.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.webkit.WebSettings;

import com.talvirio.sdk.constant.Constants;
import com.talvirio.sdk.entity.SDKDeviceEntity;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The device part of the SDK's requests: ids, MAC, advertising id, user agent, screen.
 */
public class DeviceUtils {

    /**
     * Set by ConnectivityReceiver: 1 connected, 0 not; -1 until the first broadcast.
     */
    public static volatile int networkState = -1;

    private static volatile String userAgent;

    /**
     * The last advertising id found; volatile because it is written on a worker thread and read on
     * the main thread.
     */
    private static volatile String gaid;

    /**
     * The wlan0 hardware address as "aa:bb:..", or "" where the system hides it.
     */
    public static String getMacAddress(Context context) {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Only the Wi-Fi interface is reported; every other interface is skipped.
                if (!"wlan0".equalsIgnoreCase(nif.getName())) {
                    continue;
                }
                byte[] mac = nif.getHardwareAddress();
                // The hardware address can be null when the system withholds it.
                if (mac == null) {
                    return "";
                }
                StringBuilder sb = new StringBuilder();
                for (byte b : mac) {
                    if (sb.length() > 0) {
                        sb.append(':');
                    }
                    // %02x treats a negative byte as unsigned, so (byte) -1 prints as "ff".
                    sb.append(String.format("%02x", b));
                }
                return sb.toString();
            }
        } catch (Exception ignored) {
        }
        return "";
    }

    /**
     * Asks Google Play services for the advertising id and blocks up to 5 s for the answer, so it
     * must run off the main thread (there it returns the last id found). "" when there is none.
     */
    public static String getGaid(Context context) {
        // onServiceConnected is delivered on the main thread, so waiting for it here would block
        // that thread and the binder could never arrive.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return gaid == null ? "" : gaid;
        }
        // A capacity-one queue hands the binder from the connection callback over to this thread.
        final LinkedBlockingQueue<IBinder> binders = new LinkedBlockingQueue<>(1);
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                if (service != null) {
                    binders.offer(service);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
        intent.setPackage("com.google.android.gms");
        boolean bound = false;
        try {
            bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
            if (!bound) {
                return "";
            }
            // Waits up to 5 seconds for Play services to connect; a timeout gives "" and leaves
            // gaid unchanged.
            IBinder binder = binders.poll(5, TimeUnit.SECONDS);
            if (binder == null) {
                return "";
            }
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                // The service expects this interface token before the first call, whose reply
                // carries the id as a string.
                data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                binder.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
                // Rethrows an exception the service sent back; the outer catch turns it into "".
                reply.readException();
                String id = reply.readString();
                gaid = id == null ? "" : id;
                return gaid;
            } finally {
                // Parcels are pooled, so both are recycled whatever the transact outcome.
                reply.recycle();
                data.recycle();
            }
        } catch (Exception e) {
            return "";
        } finally {
            // Unbinds only when the bind succeeded, since there is no connection to release
            // otherwise.
            if (bound) {
                try {
                    context.unbindService(connection);
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Keeps the WebView default user agent (the "http.agent" property if WebView fails).
     */
    public static void setUserAgent(Context context) {
        try {
            userAgent = WebSettings.getDefaultUserAgent(context);
        } catch (Exception e) {
            // Fallback when WebView is unavailable; System.getProperty gives null if the property
            // is unset.
            userAgent = System.getProperty("http.agent");
        }
    }

    public static String getUserAgent() {
        return userAgent;
    }

    /**
     * A new random id; the one the SDK keeps comes from getDeviceId(Context).
     */
    public static String getDeviceId() {
        return UUID.randomUUID().toString();
    }

    /**
     * The SDK's kept device id; made and stored on first use.
     */
    public static synchronized String getDeviceId(Context context) {
        // The method is synchronized, so two first calls cannot each make and store a different
        // id.
        String id = PreferenceUtils.getString(context, Constants.DEVICE_ID_KEY, "");
        if (TextUtils.isEmpty(id)) {
            id = getDeviceId();
            PreferenceUtils.putString(context, Constants.DEVICE_ID_KEY, id);
        }
        return id;
    }

    /**
     * Does not block: ifa is the advertising id found so far (see getGaid).
     */
    public static SDKDeviceEntity getDeviceEntity(Context context) {
        SDKDeviceEntity entity = new SDKDeviceEntity();
        // os and ifa are set before the null check, so a null context still yields a partial
        // entity.
        entity.setOs("android");
        entity.setIfa(gaid == null ? "" : gaid);
        if (context == null) {
            return entity;
        }
        entity.setMac(getMacAddress(context));
        try {
            // A failing ANDROID_ID lookup leaves dpid unset rather than failing the whole entity.
            entity.setDpid(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        } catch (Exception ignored) {
        }
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Pixels in the current orientation, so width and height swap after rotation.
        entity.setW(metrics.widthPixels);
        entity.setH(metrics.heightPixels);
        return entity;
    }
}
