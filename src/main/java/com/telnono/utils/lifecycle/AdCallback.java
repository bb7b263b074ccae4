/*
 * Hooks the single-process observer fires when the app returns to the foreground and when it goes
 * to the background.
 */
package com.telnono.utils.lifecycle;

public interface AdCallback {
    void showAd();

    void onBackgrounded();
}
