/*
 * Forwards a native ad's three template-display events (error, click and impression) to the
 * NoxAdNativeListener given at construction. Unlike the other proxies here it makes no
 * PluginUtils.e call. Each method only checks the wrapped listener for null and passes its
 * arguments through unchanged.
 */
package com.telnono.noxmobiunityplugin;

import com.talvirio.sdk.export.listener.OnNativeShowListener;

public class OnNativeTemplateListenerProxy implements OnNativeShowListener {
    private NoxAdNativeListener mListener;
    public OnNativeTemplateListenerProxy(NoxAdNativeListener mListener) {
        this.mListener = mListener;
    }

    @Override
    public void onTemplateError(int errorCode, String msg) {
        if (mListener != null) {
            mListener.onTemplateError(errorCode, msg);
        }
    }

    @Override
    public void onTemplateClick() {
        if (mListener != null) {
            mListener.onTemplateClick();
        }
    }

    @Override
    public void onTemplateImpression() {
        if (mListener != null) {
            mListener.onTemplateImpression();
        }
    }


}
