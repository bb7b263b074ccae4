/*
 * Forwards placement events to the SaProxyContext found in ContextRegistry under a fixed key. The
 * registered MainContext serves only as a gate, so nothing is tracked until registerCallback has
 * been called with a non-null context.
 */
package com.talvirio.sdk.analytics;

import com.talvirio.sdk.context.registry.ContextRegistry;
import com.talvirio.sdk.core.MainContext;
import com.talvirio.sdk.proxy.SaProxyContext;

/**
 * Hands placement events (impression, click, video progress) to the SaProxy sub-context of the
 * MainContext registered last. Events before init are dropped.
 */
public class SaProxyRegistry {
    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance.
     */
    private static volatile SaProxyRegistry instance;
    private MainContext mainContext;

    public static SaProxyRegistry getInstance() {
        if (instance == null) {
            synchronized (SaProxyRegistry.class) {
                if (instance == null) {
                    instance = new SaProxyRegistry();
                }
            }
        }
        return instance;
    }

    public void registerCallback(MainContext mainContext) {
        this.mainContext = mainContext;
    }

    public void recordImpression(String placementId) {
        trackEvent(placementId, "impression");
    }

    public void recordClick(String placementId) {
        trackEvent(placementId, "click");
    }

    public void trackEvent(String placementId, String event) {
        if (mainContext == null) {
            return;
        }
        // The sub-context is looked up on every event, so one registered later is used from then
        // on; when it is absent, the event is dropped.
        SaProxyContext saProxyContext = (SaProxyContext) ContextRegistry.get("aiad_sa_proxy_context");
        if (saProxyContext != null) {
            saProxyContext.track(placementId, event);
        }
    }
}
