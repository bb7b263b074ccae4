/*
 * Holds no state or behavior of its own; the constructor only passes the parent MainContext and
 * the Android context to BaseContext.
 */
package com.talvirio.sdk.core.init;

import android.content.Context;

import com.talvirio.sdk.context.base.BaseContext;
import com.talvirio.sdk.core.MainContext;

/**
 * Initialization sub-context of MainContext (key "aiad_init_context").
 */
public class InitContext extends BaseContext {

    public InitContext(MainContext parent, Context context) {
        super(parent, context);
    }
}
