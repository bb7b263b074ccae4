/*
 * Gson bean for the config answer; responseData is null when the field is absent, which callers
 * must tell apart from an empty list.
 */
package com.talvirio.sdk.entity;

import java.util.ArrayList;

/**
 * Answer of the SDK config request: the names of the ad sources the app may use.
 */
public class SDKConfigResponseEntity {
    private ArrayList<String> responseData;

    public ArrayList<String> getResponseData() {
        return responseData;
    }

    public void setResponseData(ArrayList<String> responseData) {
        this.responseData = responseData;
    }
}
