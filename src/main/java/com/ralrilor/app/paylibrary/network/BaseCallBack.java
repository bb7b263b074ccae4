/*
 * Turns Retrofit's callback for CommonResponse envelopes into three hooks. An HTTP 200 with a body
 * whose code is 0 passes the payload to onSuccess, other codes reach onFail, and missing responses
 * or call failures reach onError.
 */
package com.ralrilor.app.paylibrary.network;

import android.net.ParseException;

import com.google.gson.JsonParseException;
import com.ralrilor.app.paylibrary.network.response.CommonResponse;

import org.json.JSONException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public abstract class BaseCallBack<T> implements Callback<CommonResponse<T>> {

    public abstract void onSuccess(T object);

    public void onError(String msg) {}

    /**
     * By default only the message is forwarded, so a subclass that overrides just onError also
     * sees non-zero codes and HTTP errors.
     */
    public void onFail(int code, String msg){
        onError(msg);
    }

    @Override
    public void onResponse(Call<CommonResponse<T>> call, Response<CommonResponse<T>> response) {
        if (response == null) {
            onError("");
            return;
        }

        // Only exactly 200 counts; any other status, including other 2xx codes, goes to onFail
        // with that status.
        if (response.code() != 200) {
            onFail(response.code(), "response error");
            return;
        }

        if (response.body() == null) {
            onError("");
            return;
        }

        switch (response.body().getC()) {
            case 0:
                onSuccess(response.body().getD());
                break;
            case 10402:
                onFail(10402, "");
                break;
            default:
                // A null server message becomes empty, so this branch never passes null to onFail.
                onFail(response.body().getC(), response.body().getM() != null ? response.body().getM() : "");
                break;
        }
    }

    @Override
    public void onFailure(Call<CommonResponse<T>> call, Throwable t) {
        // Each kind of throwable ends in onError with an empty message; the exception itself is
        // not passed on.
        if (t instanceof HttpException) {
            onError("");
        } else if (t instanceof JsonParseException
                || t instanceof JSONException
                || t instanceof ParseException) {
            onError("");
        } else {
            onError("");
        }
    }
}
