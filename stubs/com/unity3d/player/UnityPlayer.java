/*
 * Stand-in for Unity's com.unity3d.player.UnityPlayer: only the static currentActivity that the
 * plugin and the pay bridge read. UnityPlayerActivity sets it when it is created.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
