/*
 * Sends action-log bodies and bare tracker URL hits through the shared HttpClient singleton,
 * passing the outcome to the caller's callback.
 */
package com.talvirio.sdk.report;

import com.talvirio.sdk.entity.SDKActionLogRequestEntity;
import com.talvirio.sdk.entity.SDKResponseEntity;
import com.talvirio.sdk.net.api.BaseApi;
import com.talvirio.sdk.net.callback.ResponseCallback;
import com.talvirio.sdk.manager.http.HttpClient;
import com.talvirio.sdk.web.config.ApiUrls;

public class ActionLogApi extends BaseApi<ActionLogContext> {
    public ActionLogApi(ActionLogContext context) {
        super(context);
    }

    public void postAction(int actionType, SDKActionLogRequestEntity logRequestEntity, ResponseCallback<SDKResponseEntity> callback) {
        // The action type travels as a query parameter: 2001 gives ACTION_LOG_URL followed by
        // "?actionType=2001", and the entity becomes the request body.
        String url = ApiUrls.ACTION_LOG_URL + "?actionType=" + actionType;
        HttpClient.getInstance().request(url, logRequestEntity, SDKResponseEntity.class, callback);
    }

    public void sendGetRequest(String url, ResponseCallback<SDKResponseEntity> callback) {
        // The "GET:" prefix selects a GET request without a body
        url = "GET:" + url;
        // A null body goes with the GET marker, so only the URL itself is requested.
        HttpClient.getInstance().request(url, null, SDKResponseEntity.class, callback);
    }
}
