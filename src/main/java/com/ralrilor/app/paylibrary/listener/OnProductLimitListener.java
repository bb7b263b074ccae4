/*
 * Gets either the seconds left on a product's time limit or an SDKError.
 */
package com.ralrilor.app.paylibrary.listener;

import com.ralrilor.app.paylibrary.SDKError;

public interface OnProductLimitListener {
    /**
     * @param timeLeft seconds left of the product's time limit
     */
    void onTimeLeft(long timeLeft);

    void onError(SDKError error);
}
