/*
 * Wraps an AdBase with an ActionLogRequester so action-log entities can be posted under this
 * context. sendActionLog passes the entity and type straight to the requester, and the callback it
 * supplies ignores both outcomes, so callers get no result or error.
 */
package com.talvirio.sdk.actionlog;

import android.content.Context;

import com.talvirio.sdk.base.context.AdBase;
import com.talvirio.sdk.entity.SDKMediationActionLogRequestEntity;
import com.talvirio.sdk.entity.SDKResponseEntity;
import com.talvirio.sdk.net.callback.ResponseCallback;
import com.talvirio.sdk.net.response.HttpResponse;

public class ActionLogContext extends AdBase {

    private ActionLogRequester requester = null;

    public ActionLogContext(AdBase context, Context activity) {
        super(context, activity);
        // Built after super() so the requester receives a fully initialised context.
        requester = new ActionLogRequester(this);
    }

    public void sendActionLog (final SDKMediationActionLogRequestEntity entity,int actionLogType){
        // Fire-and-forget: success and failure handlers are empty.
        requester.postActionLog(entity, actionLogType, new ResponseCallback<SDKResponseEntity>() {
            @Override
            public void onSuccess(HttpResponse<SDKResponseEntity> httpResponse) {
            }
            @Override
            public void onFailure(HttpResponse<SDKResponseEntity> httpResponse) {
            }
        });
    }


}
