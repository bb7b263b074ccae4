/*
 * Gson bean wrapping one encrypted event log; both fields are opaque strings here and hold only
 * what the encryption step puts in them.
 */
package com.talvirio.sdk.entity;

/**
 * Encrypted event log: sid holds the RSA-encrypted key, text the AES-encrypted event JSON.
 */
public class SDKEventLogRequestWrapEntity {

    private String sid;

    private String text;

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
