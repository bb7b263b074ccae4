/*
 * Builds action-log request entities and routes them to the ActionLogContext registered in
 * ContextRegistry under a fixed key. setContext must be called before logging, because
 * createBaseEntity reads app info and the Android context from the stored AdBase. logAction is
 * logAdEvent with a null tag. Each event gets base identity fields, then optional ids, the ad type
 * from placement config, and is sent only if the registry holds a context; otherwise it is dropped
 * without notice.
 */
package com.talvirio.sdk.actionlog;

import android.text.TextUtils;

import com.talvirio.sdk.base.context.AdBase;
import com.talvirio.sdk.config.manager.AdConfigManager;
import com.talvirio.sdk.entity.PlacementEntity;
import com.talvirio.sdk.entity.SDKMediationActionLogRequestEntity;
import com.talvirio.sdk.context.registry.ContextRegistry;
import com.talvirio.sdk.utils.AppInfoUtils;
import com.talvirio.sdk.utils.DeviceUtils;
import com.talvirio.sdk.utils.UserInfoUtils;

public class ActionLogManager {

    private AdBase context;

    public static ActionLogManager instance;

    /**
     * Created lazily on the first call and shared afterwards.
     */
    public static ActionLogManager getInstance() {
        if (instance == null) {
            instance = new ActionLogManager();
        }
        return instance;
    }

    /**
     * The version is a fixed string; device, user and app info come from utility lookups on the
     * stored context.
     */
    public SDKMediationActionLogRequestEntity createBaseEntity(){
        SDKMediationActionLogRequestEntity entity = new SDKMediationActionLogRequestEntity();
        entity.setToken(context.getAppInfo().getToken());
        entity.setAppkey(context.getAppInfo().getAppkey());
        entity.setVer("4.2.9.0");
        entity.setDevice(DeviceUtils.getDeviceEntity(context.getContext()));
        entity.setUserInfo(UserInfoUtils.getUserInfo(context.getContext()));
        entity.setAppInfo(AppInfoUtils.getAppInfo(context.getContext()));
        return entity;
    }

    public void setContext(AdBase context) {
        this.context = context;
    }

    public void logAction(int actionType, int adSourceType, String placementId,
                          String adUnitId, String app, String bidRequestId, String configSessionId) {
        logAdEvent(actionType,adSourceType,placementId,adUnitId,app,null,bidRequestId,configSessionId);
    }

    public void logAdEvent(int actionType, int adSourceType, String placementId,String adUnitId,
                           String app, String tag, String bidRequestId, String configSessionId) {
        SDKMediationActionLogRequestEntity entity = createBaseEntity();
        // Null or empty placement, ad unit and tag are left unset, whereas app, bidRequestId and
        // configSessionId are set even when null.
        if (!TextUtils.isEmpty(placementId)) {
            entity.setPlacementId(placementId);
        }
        if (!TextUtils.isEmpty(adUnitId)) {
            entity.setAdUnit(adUnitId);
        }
        entity.setAdSource(adSourceType);
        if (!TextUtils.isEmpty(tag)) {
            entity.setTag(tag);
        }
        entity.setApp(app);
        // The lookup runs even for an empty placementId; adType is set only when a matching
        // placement is configured.
        PlacementEntity placementEntity = AdConfigManager.getInstance().getPlacement(placementId);
        if (placementEntity!=null){
            entity.setAdType(placementEntity.getAdType());
        }

        entity.setBidRequestId(bidRequestId);
        entity.setConfigSessionId(configSessionId);

        // With nothing registered under this key the entity is built but never sent.
        ActionLogContext actionLogContext = (ActionLogContext) ContextRegistry.get("aiad_mediation_action_log_context");
        if (actionLogContext != null) {
            actionLogContext.sendActionLog(entity, actionType);
        }
    }
}
