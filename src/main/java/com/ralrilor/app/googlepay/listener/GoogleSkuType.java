/*
 * The annotation is source-only, so nothing of it remains at runtime. Its ints are compile-time
 * constants, and ConfigManager tests commodityType against SKUTYPE_SUBS.
 */
package com.ralrilor.app.googlepay.listener;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Product kind; the values are the ones NoxPay passes (2 in-app, 10002 subscription).
 */
@Retention(RetentionPolicy.SOURCE)
public @interface GoogleSkuType {
    int SKUTYPE_INAPP = 2;
    int SKUTYPE_SUBS = 10002;
}
