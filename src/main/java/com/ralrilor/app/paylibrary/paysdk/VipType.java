/*
 * Source-only int constants for the product kind; nothing at runtime limits a value to 0 or 4.
 */
package com.ralrilor.app.paylibrary.paysdk;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 0 in-app product, 4 subscription.
 */
@Retention(RetentionPolicy.SOURCE)
public @interface VipType {
    int INAPP = 0;
    int SUBS = 4;
}
