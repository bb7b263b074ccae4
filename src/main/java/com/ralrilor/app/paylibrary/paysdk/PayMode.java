/*
 * Source-retained int constant for the client type; the compiled code holds no trace of the
 * annotation.
 */
package com.ralrilor.app.paylibrary.paysdk;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Client type sent with an order; 2 is Google Play.
 */
@Retention(RetentionPolicy.SOURCE)
public @interface PayMode {
    int GOOGLE = 2;
}
