/*
 * Two no-argument events a native template reports: click and impression.
 */
package com.talvirio.sdk.core.listener;

/**
 * Click and impression of a native ad, registered per placement.
 */
public interface NativeStateListener {
    void onTemplateClick();

    void onTemplateImpression();
}
