/*
 * Serializable holder for one string, readable only through its getter.
 */
package com.talvirio.sdk.ads.videoplay.web;

import java.io.Serializable;

public class DataHolder implements Serializable {
    private String data;

    public String getData() {
        return data;
    }
}
