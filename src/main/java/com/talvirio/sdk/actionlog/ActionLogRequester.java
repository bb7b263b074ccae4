/*
 * Posts an action-log entity through the shared HttpClient, carrying the action type as a query
 * parameter, and delivers the parsed SDKResponseEntity to the given callback.
 */
package com.talvirio.sdk.actionlog;

import com.talvirio.sdk.entity.SDKMediationActionLogRequestEntity;
import com.talvirio.sdk.entity.SDKResponseEntity;
import com.talvirio.sdk.net.api.BaseApi;
import com.talvirio.sdk.net.callback.ResponseCallback;
import com.talvirio.sdk.manager.http.HttpClient;
import com.talvirio.sdk.web.config.ApiUrls;

public class ActionLogRequester extends BaseApi<ActionLogContext>  {

    public ActionLogRequester(ActionLogContext context) {
        super(context);
    }

    public void postActionLog(SDKMediationActionLogRequestEntity entity,int actionLogType, ResponseCallback<SDKResponseEntity> callback){
        // For actionLogType 3 the URL is ACTION_LOG_URL followed by "?actionType=3".
        String url = ApiUrls.ACTION_LOG_URL +  "?actionType=" + actionLogType;
        HttpClient.getInstance().request( url,entity, SDKResponseEntity.class, callback);
    }
}
