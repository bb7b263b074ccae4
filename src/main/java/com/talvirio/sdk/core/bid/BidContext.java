/*
 * Builds a bid request from the app key and token of the inherited app info, tags it with a
 * request id and the offline flag, and posts it through HttpClient to the bid URL. Each answer
 * becomes a single call on BidCallback, either success or failure. The shorter requestBid makes a
 * fresh id, so every call without an id is a separate request.
 */
package com.talvirio.sdk.core.bid;

import android.content.Context;

import com.talvirio.sdk.context.base.BaseContext;
import com.talvirio.sdk.core.MainContext;
import com.talvirio.sdk.core.listener.BidCallback;
import com.talvirio.sdk.entity.KSAppEntity;
import com.talvirio.sdk.entity.SDKBidRequestEntity;
import com.talvirio.sdk.entity.SDKBidResponseEntity;
import com.talvirio.sdk.export.entity.AdSize;
import com.talvirio.sdk.log.SdkLog;
import com.talvirio.sdk.manager.http.HttpClient;
import com.talvirio.sdk.net.callback.ResponseCallback;
import com.talvirio.sdk.net.response.HttpResponse;
import com.talvirio.sdk.web.config.ApiUrls;

import java.util.UUID;

/**
 * Bid sub-context of MainContext (key "aiad_bid_context"): asks the ad server's DSP for a bid on
 * one placement, online (prebid) or for an ad kept for offline showing.
 */
public class BidContext extends BaseContext {

    public BidContext(MainContext parent, Context context) {
        super(parent, context);
    }

    public void requestBid(boolean offline, String placementId, AdSize adSize, BidCallback callback) {
        // The random UUID string has its four hyphens removed, turning 36 characters into 32 hex
        // characters.
        requestBid(offline, placementId, adSize, UUID.randomUUID().toString().replace("-", ""), callback);
    }

    /**
     * Answers on the main thread: success only with the server's code 0, else failure with its
     * code and message.
     */
    public void requestBid(boolean offline, String placementId, AdSize adSize, String requestId, final BidCallback callback) {
        KSAppEntity appInfo = getAppInfo();
        // Without app info no request is sent; the callback gets code -1 and a null response.
        if (appInfo == null) {
            if (callback != null) {
                callback.onBidFailed(null, -1, "not initialized");
            }
            return;
        }
        SDKBidRequestEntity requestEntity = new SDKBidRequestEntity();
        requestEntity.initRequestEntity(getContext(), appInfo.getAppkey(), placementId, appInfo.getToken());
        requestEntity.setRequestId(requestId);
        requestEntity.setOffline(offline);
        // A null or empty size leaves the request's size unset instead of sending zeros.
        if (adSize != null && !adSize.isEmpty()) {
            requestEntity.setSize(adSize.getWidth(), adSize.getHeight());
        }
        SdkLog.logSdk("[BidContext] pid:" + placementId + ",offline:" + offline + ",request bid:" + requestId);
        HttpClient.getInstance().request(ApiUrls.BID_URL, requestEntity, SDKBidResponseEntity.class,
                new ResponseCallback<SDKBidResponseEntity>() {
                    @Override
                    public void onSuccess(HttpResponse<SDKBidResponseEntity> response) {
                        // A null callback still sends the request; only the result is dropped.
                        if (callback == null) {
                            return;
                        }
                        if (response.getErrNum() == 0) {
                            callback.onBidSuccess(response.getData());
                        } else {
                            // The server's data is passed even with a non-zero code, so the
                            // callback can read details of a refused bid.
                            callback.onBidFailed(response.getData(), response.getErrNum(), response.getMessage());
                        }
                    }

                    @Override
                    public void onFailure(HttpResponse<SDKBidResponseEntity> response) {
                        if (callback != null) {
                            // A transport failure carries no response data, so null is passed
                            // along with whatever code and message the HttpResponse holds.
                            callback.onBidFailed(null, response.getErrNum(), response.getMessage());
                        }
                    }
                });
    }
}
