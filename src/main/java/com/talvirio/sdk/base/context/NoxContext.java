/*
 * Narrow view of a context for adapters, implemented by AdBase through its parent chain.
 */
package com.talvirio.sdk.base.context;

import android.content.Context;

import com.talvirio.sdk.entity.KSAppEntity;

/**
 * The context handed to adapters: the context to work in now, the application context and the app.
 */
public interface NoxContext {
    Context getCurrentContext();

    Context getApplicationContext();

    KSAppEntity getAppInfo();
}
