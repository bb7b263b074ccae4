/*
 * Forwards a native template request's outcome, a NoxEvent plus an AiadNative, to a
 * NoxAdNativeListener when that listener is not null. The plugin's loadNative sends its own
 * failures through this same callback, with a null ad.
 */
package com.telnono.noxmobiunityplugin;

import com.talvirio.sdk.export.entity.AiadNative;
import com.talvirio.sdk.export.entity.NoxEvent;
import com.talvirio.sdk.export.listener.RequestTemplateNativeListener;

public class RequestTemplateNativeListenerProxy implements RequestTemplateNativeListener {

    private NoxAdNativeListener mListener;

    public RequestTemplateNativeListenerProxy(NoxAdNativeListener mListener) {
        this.mListener = mListener;
    }

    @Override
    public void onRequestFinish(NoxEvent event, AiadNative aiadNative) {
        if (mListener != null) {
            mListener.onRequestFinish(event, aiadNative);
        }
    }
}
