/*
 * Filled only by reflection. data is a String field, so the payload stays raw text until the
 * caller parses it itself.
 */
package com.ralrilor.app.paylibrary.network.response;

/**
 * Reply of the SDK config call: data is a JSON string, encrypted when sid is set.
 */
public class SDKCommonResponse<T> {
    private int code;
    private String sid;
    private String data;

    public int getCode() {
        return code;
    }

    public String getSid() {
        return sid;
    }

    public String getData() {
        return data;
    }
}
