/*
 * Both outcomes use one callback, so the receiver must check the event's code before it uses the
 * ad.
 */
package com.talvirio.sdk.export.listener;

import com.talvirio.sdk.export.entity.AiadNative;
import com.talvirio.sdk.export.entity.NoxEvent;

/**
 * Result of a native template request: the event code 0 with the ad, or an error code and message.
 */
public interface RequestTemplateNativeListener {
    void onRequestFinish(NoxEvent event, AiadNative aiadNative);
}
