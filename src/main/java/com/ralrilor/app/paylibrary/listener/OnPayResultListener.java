/*
 * Outcome of one purchase: a PayResultInfo on success, or the placement, developer extra, code and
 * message on failure.
 */
package com.ralrilor.app.paylibrary.listener;

import com.ralrilor.app.paylibrary.paysdk.PayResultInfo;

public interface OnPayResultListener {
    void onPaySuccess(PayResultInfo payResultInfo);

    void onPayFailed(String placementId, String developerExtra, int code, String msg);
}
