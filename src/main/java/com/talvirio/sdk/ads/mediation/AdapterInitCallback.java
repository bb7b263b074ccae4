/*
 * Reports whether an adapter finished initialization, without any failure detail.
 */
package com.talvirio.sdk.ads.mediation;

public interface AdapterInitCallback {

    void onInitSuccess();

    void onInitFailed();
}
