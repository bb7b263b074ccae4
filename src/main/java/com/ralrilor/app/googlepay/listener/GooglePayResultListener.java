/*
 * A single callback for a Google pay result: an int code plus an untyped object the receiver must
 * cast.
 */
package com.ralrilor.app.googlepay.listener;

public interface GooglePayResultListener {
    void payResult(int resultCode, Object obj);
}
