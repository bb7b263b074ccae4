/*
 * Turns Retrofit's callback for SDKCommonResponse envelopes into onSuccess, which receives the
 * payload as a String, and onFail, which receives a numeric code. That code is an HTTP status, a
 * server code, or one of the local codes -1, -2, 1, 1001 and 1002. When the response carries a
 * sid, the data is decrypted with a key recovered from it before delivery.
 */
package com.ralrilor.app.paylibrary.network;

import android.net.ParseException;
import android.text.TextUtils;

import com.google.gson.JsonParseException;
import com.ralrilor.app.paylibrary.network.response.SDKCommonResponse;
import com.ralrilor.app.paylibrary.utils.SecurityUtils;

import org.json.JSONException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public abstract class SDKBaseCallBack<T> implements Callback<SDKCommonResponse<T>> {

    public abstract void onSuccess(String content);

    /**
     * Does nothing by default, so errors are dropped unless a subclass overrides it.
     */
    public void onFail(int code, String msg) {
    }

    @Override
    public void onResponse(Call<SDKCommonResponse<T>> call, Response<SDKCommonResponse<T>> response) {
        if (response == null) {
            onFail(-1, "response is null");
            return;
        }

        if (response.code() != 200) {
            onFail(response.code(), response.message());
            return;
        }

        if (response.body() == null) {
            onFail(-2, "response body is null");
            return;
        }

        switch (response.body().getCode() ) {
            case 0:
                SDKCommonResponse<T> tSDKCommonResponse = response.body();
                // An empty or null sid means the data is delivered as received, without
                // decryption.
                if (TextUtils.isEmpty(tSDKCommonResponse.getSid())) {
                    onSuccess(tSDKCommonResponse.getData());
                } else {
                    try {
                        // the sid carries the RSA-encrypted AES key for the data
                        final String key = SecurityUtils.RSA.decrypt(tSDKCommonResponse.getSid(), SecurityUtils.PRIVATE_SECRETE);
                        String result = SecurityUtils.AES.decrypt(tSDKCommonResponse.getData(), key);
                        onSuccess(result);
                    } catch (Exception e) {
                        e.printStackTrace();
                        onFail(-1, "data parse exception");
                    }
                }
                break;
            case 10402:
                onFail(10402, "");
                break;
            default:
                // Non-zero codes other than 10402 are passed on with a fixed message.
                onFail(response.body().getCode(), "Server response error");
                break;
        }
    }

    @Override
    public void onFailure(Call<SDKCommonResponse<T>> call, Throwable t) {
        // The initial -1 and empty message are always overwritten by one of the branches below.
        int code = -1;
        String msg = "";
        if (t instanceof HttpException) {
            code = 1001;
            msg = "http exception : " + ((HttpException) t).code();
        } else if (t instanceof JsonParseException
                || t instanceof JSONException
                || t instanceof ParseException) {
            code = 1002;
            msg = "parse error : " + t.getMessage();
        } else {
            code = 1;
            msg = "";
        }

        onFail(code, msg);
    }

}
