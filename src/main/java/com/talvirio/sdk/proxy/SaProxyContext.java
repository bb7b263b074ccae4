/*
 * Logging sink for placement events, built with its MainContext parent and its Android context.
 */
package com.talvirio.sdk.proxy;

import android.content.Context;

import com.talvirio.sdk.context.base.BaseContext;
import com.talvirio.sdk.core.MainContext;
import com.talvirio.sdk.log.SdkLog;

/**
 * SaProxy sub-context of MainContext (key "aiad_sa_proxy_context"): receives the placement events
 * that SaProxyRegistry hands on and writes them to the SDK log.
 */
public class SaProxyContext extends BaseContext {

    public SaProxyContext(MainContext parent, Context context) {
        super(parent, context);
    }

    /**
     * It only logs; a line reads like "[SaProxy] pid:p1,event:show", and null arguments print as
     * "null".
     */
    public void track(String placementId, String event) {
        SdkLog.logSdk("[SaProxy] pid:" + placementId + ",event:" + event);
    }
}
