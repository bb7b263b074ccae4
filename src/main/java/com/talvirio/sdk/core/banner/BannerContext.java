/*
 * Adds nothing to BaseContext; its constructor only accepts a MainContext as the parent.
 */
package com.talvirio.sdk.core.banner;

import android.content.Context;

import com.talvirio.sdk.context.base.BaseContext;
import com.talvirio.sdk.core.MainContext;

/**
 * Banner sub-context of MainContext (key "aiad_banner_context").
 */
public class BannerContext extends BaseContext {

    public BannerContext(MainContext parent, Context context) {
        super(parent, context);
    }
}
