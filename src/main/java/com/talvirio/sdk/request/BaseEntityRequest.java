/*
 * Typed request base whose request and response types both extend KSBaseEntity; it passes context
 * and URL to BaseRequest and offers onRequestTag as an empty hook.
 */
package com.talvirio.sdk.request;

import com.talvirio.sdk.base.context.SdkContext;
import com.talvirio.sdk.entity.KSBaseEntity;
import com.talvirio.sdk.infra.request.BaseRequest;

public abstract class BaseEntityRequest<T extends KSBaseEntity, V extends KSBaseEntity> extends BaseRequest<T, V> {

    public BaseEntityRequest(SdkContext sdkContext, String url) {
        super(sdkContext, url);
    }

    public void onRequestTag(String tag) {

    }
}
