/*
 * Host-implemented listener for native template display; errors carry a code and a message.
 */
package com.talvirio.sdk.export.listener;

/**
 * Events of a shown native template.
 */
public interface OnNativeShowListener {
    void onTemplateClick();

    void onTemplateError(int errorCode, String errorMessage);

    void onTemplateImpression();
}
