/*
 * The plugin reads the getters to place one native template; onRequestFinish reports how the
 * request ended, and the template methods then report impression, click and error.
 */
package com.telnono.noxmobiunityplugin;

import com.talvirio.sdk.export.entity.AiadNative;
import com.talvirio.sdk.export.entity.NoxEvent;

/**
 * Implemented by the game for one native template: its placement id, its absolute x/y in pixels,
 * the request result (event code 0 with the ad, else an error) and the template events.
 */
public interface NoxAdNativeListener {
    String getNativeID();

    int getPoX();

    int getPoY();

    void onRequestFinish(NoxEvent event, AiadNative aiadNative);

    void onTemplateImpression();

    void onTemplateClick();

    void onTemplateError(int errorCode, String errorMsg);
}
