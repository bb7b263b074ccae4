/*
 * Media counts as playable exactly when NetworkUtils reports a connection; no file or cache is
 * checked.
 */
package com.talvirio.sdk.common.util;

import android.content.Context;

import com.talvirio.sdk.util.NetworkUtils;

/**
 * Whether an ad's media can be played: it streams from the network, so only while connected.
 */
public class MediaFile {

    public static boolean isPlayable(Context context) {
        return NetworkUtils.isNetworkConnected(context);
    }
}
