/*
 * Generic base holding a fixed context of type C that subclass request helpers use.
 */
package com.talvirio.sdk.net.api;

/**
 * Base of the request helpers: keeps the context the requests are made for.
 */
public class BaseApi<C> {
    protected final C context;

    public BaseApi(C context) {
        this.context = context;
    }

    public C getContext() {
        return context;
    }
}
