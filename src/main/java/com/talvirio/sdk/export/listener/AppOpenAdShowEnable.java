/*
 * A single yes-or-no hook the host app implements to veto a show.
 */
package com.talvirio.sdk.export.listener;

/**
 * Asked by the host app before each app-open show, e.g. false for a VIP user.
 */
public interface AppOpenAdShowEnable {
    boolean canShow();
}
