/*
 * Builds a chain of contexts in which each node holds its Android context and optional app info
 * and defers to its parent. App info comes from the nearest node that has it, while the current
 * context always comes from the root.
 */
package com.talvirio.sdk.base.context;

import android.content.Context;

import com.talvirio.sdk.entity.KSAppEntity;

/**
 * Root of the SDK's context tree. Each context keeps its parent; the app info and the current
 * context are held by the root (MainContext) and read through the parent chain.
 */
public class AdBase implements SdkContext, NoxContext {
    protected Context context;
    private final AdBase parent;
    private final KSAppEntity appInfo;
    /**
     * Context to work in now; only the root sets it (MainContext resume / pause).
     */
    protected Context currentContext;

    public AdBase(AdBase parent, Context context) {
        this(parent, context, null);
    }

    public AdBase(AdBase parent, Context context, KSAppEntity appInfo) {
        this.parent = parent;
        this.context = context;
        this.appInfo = appInfo;
        this.currentContext = context;
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public KSAppEntity getAppInfo() {
        // Example: a child made without app info under a root made with it returns the root's
        // entity.
        if (appInfo == null && parent != null) {
            return parent.getAppInfo();
        }
        return appInfo;
    }

    @Override
    public Context getCurrentContext() {
        // A child's own currentContext is never read; only the root's value counts.
        if (parent != null) {
            return parent.getCurrentContext();
        }
        return currentContext;
    }

    @Override
    public Context getApplicationContext() {
        return context == null ? null : context.getApplicationContext();
    }
}
