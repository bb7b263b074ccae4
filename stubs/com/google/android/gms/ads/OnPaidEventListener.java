/*
 * Stand-in for Google Mobile Ads' OnPaidEventListener. The stand-in never calls it: it has no
 * revenue to report.
 */
package com.google.android.gms.ads;

public interface OnPaidEventListener {
    void onPaidEvent(AdValue adValue);
}
