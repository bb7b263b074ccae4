/*
 * Holds an ActionLogApi bound to this context and fires reports through it without acting on the
 * reply. Both callbacks in each method have empty bodies, so callers see no difference between
 * success and failure.
 */
package com.talvirio.sdk.report;

import android.content.Context;

import com.talvirio.sdk.context.base.BaseContext;
import com.talvirio.sdk.entity.SDKActionLogRequestEntity;
import com.talvirio.sdk.entity.SDKResponseEntity;
import com.talvirio.sdk.net.callback.ResponseCallback;
import com.talvirio.sdk.net.response.HttpResponse;

public class ActionLogContext extends BaseContext {
    ActionLogApi api;

    public ActionLogContext(BaseContext parent, Context context) {
        super(parent, context);
        // The api is built in the constructor, so it exists before any report call can reach it.
        api = new ActionLogApi(this);
    }

    public void reportAction(int actionType, SDKActionLogRequestEntity logRequestEntity) {
        api.postAction(actionType, logRequestEntity, new ResponseCallback<SDKResponseEntity>() {
            @Override
            public void onSuccess(HttpResponse<SDKResponseEntity> response) {

            }

            @Override
            public void onFailure(HttpResponse<SDKResponseEntity> error) {

            }
        });
    }

    /**
     * The URL goes out unchanged apart from the GET marker that ActionLogApi.sendGetRequest adds,
     * so it must already be complete.
     */
    public void reportUrl(String url) {
        api.sendGetRequest(url, new ResponseCallback<SDKResponseEntity>() {
            @Override
            public void onSuccess(HttpResponse<SDKResponseEntity> response) {

            }

            @Override
            public void onFailure(HttpResponse<SDKResponseEntity> error) {

            }
        });
    }
}
