/*
 * BaseContext subclass with no behaviour of its own; it only passes MainContext and the Android
 * Context to the base constructor.
 */
package com.talvirio.sdk.adlog.context;

import android.content.Context;

import com.talvirio.sdk.context.base.BaseContext;
import com.talvirio.sdk.core.MainContext;

/**
 * Ad log sub-context of MainContext (key "aiad_ad_log_context").
 */
public class AdLogContext extends BaseContext {

    public AdLogContext(MainContext parent, Context context) {
        super(parent, context);
    }
}
