/*
 * Holds one process-wide flag that says whether a full-screen ad is on screen;
 * AppOpenHelper.shouldShow reads it and refuses an app-open show while it is true.
 */
package com.talvirio.sdk.ads.openads;

public class FullScreenAdState {

    private boolean fullScreenShowing = false;
    private boolean fullScreenReady = false;

    public static FullScreenAdState instance;


    public static FullScreenAdState getInstance() {
        if (instance == null) {
            instance = new FullScreenAdState();
        }
        return instance;
    }


    public boolean isFullScreenShowing() {
        return fullScreenShowing;
    }

    public void setFullScreenShowing(boolean fullScreenShowing) {
        this.fullScreenShowing = fullScreenShowing;
    }
}
