/*
 * Sends a server-side bidding request for a Facebook bidder and reports the returned ad markup or
 * a failure through an OnBidderRequestListener. A lazily created shared instance holds one
 * OkHttpClient with 10-second timeouts that every request reuses. request merges the caller's JSON
 * with app, device and bidder-token fields and posts it asynchronously. The reply is then parsed,
 * ending in onSuccess with the responseData.adm object as text or in onFailed with code -1 and a
 * reason. Listener callbacks run on OkHttp's background callback thread, not the main thread.
 */
package com.talvirio.sdk.ads.adapters.facebook;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.talvirio.sdk.AdSdkFacade;
import com.talvirio.sdk.utils.DeviceUtils;
import com.facebook.ads.BidderTokenProvider;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class FBBiddingRequest {

    /**
     * Created on the first getInstance call; the public constructor also allows separate
     * instances, each with its own client.
     */
    private static FBBiddingRequest instance;
    private OkHttpClient client;
    private Handler mainHandler;
    /**
     * Applied to connect, write, read and whole-call timeouts, so a stalled request ends in
     * onFailure after at most 10 seconds overall.
     */
    private static final int TIME_OUT_SEC = 10;

    public FBBiddingRequest() {
        init();
    }

    public static FBBiddingRequest getInstance() {
        if (instance == null) {
            instance = new FBBiddingRequest();
        }
        return instance;
    }

    private void init() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(TIME_OUT_SEC, TimeUnit.SECONDS)
                .writeTimeout(TIME_OUT_SEC, TimeUnit.SECONDS)
                .readTimeout(TIME_OUT_SEC, TimeUnit.SECONDS)
                .callTimeout(TIME_OUT_SEC, TimeUnit.SECONDS);

        client = builder.build();
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * reqString must be the text of a JSON object; the keys added below overwrite any keys of the
     * same name already in it.
     */
    public void request(Context context, String platformId, String biddingTagId, String reqString,
                        boolean isBiddingTest, OnBidderRequestListener bidderRequestListener) {
        MediaType JSON = MediaType.parse("application/json;charset=utf-8");

        JSONObject requestBodyObj = null;
        // If reqString does not parse, requestBodyObj stays null and an empty body is posted; if a
        // later put fails, the fields already added are still sent.
        try {
            requestBodyObj = new JSONObject(reqString);
            requestBodyObj.put("platformId", platformId);
            requestBodyObj.put("biddingTagId", biddingTagId);
            requestBodyObj.put("bundle", context.getPackageName());
            requestBodyObj.put("bundle_version", AdSdkFacade.getInstance().getAdInfo());
            requestBodyObj.put("ifa", DeviceUtils.getAdvertisingId(context));
            requestBodyObj.put("buyeruid", BidderTokenProvider.getBidderToken(context));
            // biddingTest is sent as the number 1 or 0, not as a JSON boolean.
            requestBodyObj.put("biddingTest", isBiddingTest ? 1 : 0);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.e("FBBiddingRequest", "request body:" + (requestBodyObj == null ? "" : requestBodyObj.toString()));

        RequestBody body = RequestBody.create(JSON, requestBodyObj == null ? "" : requestBodyObj.toString());

        Request request = new Request.Builder().url("https://ssp.example/ssp/ws/sdk/bidding/facebook").post(body).build();

        // init runs again here only if the client is null; the constructor normally sets it.
        if (client == null) {
            init();
        }

        Call call = client.newCall(request);
        // enqueue returns at once, and the result arrives later through this callback.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("FBBiddingRequest", "onFailure : " + e.toString());
                if (bidderRequestListener != null) {
                    bidderRequestListener.onFailed(-1, "request failed");
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Log.e("FBBiddingRequest", "onResponse");
                ResponseBody responseBody = response.body();

                if (responseBody != null) {
                    // string() reads the whole body into memory and can be called only once per
                    // response.
                    String str = responseBody.string();
                    if (TextUtils.isEmpty(str)) {
                        Log.e("FBBiddingRequest", "onResponse 1111");
                        if (bidderRequestListener != null) {
                            bidderRequestListener.onFailed(-1, "no response string");
                        }
                    } else {
                        Log.e("FBBiddingRequest", "onResponse : " + str);
                        try {
                            JSONObject responseObj = new JSONObject(str);
                            // A missing errNum reads as 0 through optInt, so a reply without it
                            // still counts as success when adm is present.
                            int errCode = responseObj.optInt("errNum");
                            if (errCode == 0) {

                                // payload is the adm object serialized back to text; a missing
                                // responseData or adm, or an adm that is not an object, leaves it
                                // null and falls through to the failure path.
                                String payload = null;
                                try {
                                    JSONObject responseDataObj = responseObj.getJSONObject("responseData");
                                    JSONObject admObj = responseDataObj.getJSONObject("adm");
                                    payload = admObj.toString();
                                    Log.e("FBBiddingRequest", "payload : " + payload);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                if (!TextUtils.isEmpty(payload)) {
                                    if (bidderRequestListener != null) {
                                        bidderRequestListener.onSuccess(payload);
                                    }
                                    return;
                                }
                            }

                            // Reached for a non-zero errNum, or for errNum 0 without a usable
                            // payload; for example errNum 3 with message "x" is reported as
                            // "response code:3x", with no separator.
                            String msg = "";
                            try {
                                msg = responseObj.optString("message");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            Log.e("FBBiddingRequest", "onResponse 22222");
                            if (bidderRequestListener != null) {
                                bidderRequestListener.onFailed(-1, "response code:" + errCode + msg);
                            }
                        } catch (Exception e) {
                            Log.e("FBBiddingRequest", "onResponse 333333");
                            if (bidderRequestListener != null) {
                                bidderRequestListener.onFailed(-1, "response parse error");
                            }
                        }
                    }
                } else {
                    // A response with no body is reported as a failure.
                    Log.e("FBBiddingRequest", "onResponse 44444");
                    if (bidderRequestListener != null) {
                        bidderRequestListener.onFailed(-1, "no response");
                    }
                }
            }
        });
    }

}
