/*
 * Basic view of an SDK context, implemented by AdBase alongside NoxContext.
 */
package com.talvirio.sdk.base.context;

import android.content.Context;

import com.talvirio.sdk.entity.KSAppEntity;

/**
 * A context that knows the Android context and the app the SDK was started for.
 */
public interface SdkContext {
    Context getContext();

    KSAppEntity getAppInfo();
}
