/*
 * Adds no state or behaviour of its own; both constructors pass the parent, the context and the
 * optional app info straight to the com.talvirio.sdk.base.context.AdBase constructor.
 */
package com.talvirio.sdk.context.base;

import android.content.Context;

import com.talvirio.sdk.base.context.AdBase;
import com.talvirio.sdk.entity.KSAppEntity;

/**
 * Base of MainContext and its sub-contexts; a sub-context gets MainContext as its parent.
 */
public class BaseContext extends AdBase {

    public BaseContext(BaseContext parent, Context context) {
        super(parent, context);
    }

    public BaseContext(BaseContext parent, Context context, KSAppEntity appInfo) {
        super(parent, context, appInfo);
    }
}
