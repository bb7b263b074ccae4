/*
 * Declares one Retrofit form-encoded POST. It sends a flat parameter map and gets the SDK config
 * back as a string inside SDKCommonResponse.
 */
package com.ralrilor.app.paylibrary.network.service;

import com.ralrilor.app.paylibrary.network.response.SDKCommonResponse;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * The SDK config call of the pay server (placements and their products).
 */
public interface ConfigService {

    /**
     * Each map entry becomes one form field. The config payload arrives as a raw string for the
     * caller to parse.
     */
    @FormUrlEncoded
    @POST("api/sdk/config")
    Call<SDKCommonResponse<String>> config(@FieldMap HashMap<String, Object> params);
}
