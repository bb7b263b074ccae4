/*
 * Sends one bidding event record per call to EVENT_LOG_URL. reportEvent gathers app keys, device
 * ids and the record's winner and price fields into a request entity and serializes it to JSON. It
 * then encrypts the JSON with a one-off AES key and sends that key RSA-encrypted beside it. The
 * wrapper is posted through the HttpClient singleton rather than the bound api. AnalyticsTracker
 * gets status -1 when the report starts, 1 on success and 0 on failure.
 */
package com.talvirio.sdk.report;

import android.content.Context;

import com.talvirio.sdk.analytics.AnalyticsTracker;
import com.talvirio.sdk.context.base.BaseContext;
import com.talvirio.sdk.core.bidding.record.AdRecord;
import com.talvirio.sdk.entity.KSAppEntity;
import com.talvirio.sdk.entity.SDKAppEntity;
import com.talvirio.sdk.entity.SDKDeviceEntity;
import com.talvirio.sdk.entity.SDKEventLogRequestEntity;
import com.talvirio.sdk.entity.SDKEventLogRequestWrapEntity;
import com.talvirio.sdk.entity.SDKResponseEntity;
import com.talvirio.sdk.log.SdkLog;
import com.talvirio.sdk.net.callback.ResponseCallback;
import com.talvirio.sdk.manager.http.HttpClient;
import com.talvirio.sdk.net.response.HttpResponse;
import com.talvirio.sdk.util.HashUtils;
import com.talvirio.sdk.utils.AppInfoUtils;
import com.talvirio.sdk.utils.DeviceUtils;
import com.talvirio.sdk.utils.JsonUtils;
import com.talvirio.sdk.utils.crypto.AesUtils;
import com.talvirio.sdk.utils.crypto.RsaUtils;
import com.talvirio.sdk.web.config.ApiUrls;

import java.util.UUID;

public class EventLogContext extends BaseContext {
    EventLogApi api;

    public EventLogContext(BaseContext parent, Context context) {
        super(parent, context);
        api = new EventLogApi(this);
    }

    public void reportEvent(AdRecord adRecord) {
        // A null record has nothing to report (the fields read below need it).
        if (adRecord == null) {
            return;
        }
        SDKEventLogRequestWrapEntity requestWrapEntity = new SDKEventLogRequestWrapEntity();
        if (adRecord != null) {
            SDKEventLogRequestEntity requestEntity = new SDKEventLogRequestEntity();
            // When the context has no app info, the app key and token stay unset and the report is
            // still sent.
            KSAppEntity appEntity = getAppInfo();
            if (appEntity != null) {
                requestEntity.setAppKey(appEntity.getAppkey());
                requestEntity.setToken(appEntity.getToken());
            }
            // The device fields are copied only when a device entity is returned. The GAID field
            // takes getIfa and the Android id field takes getDpid.
            SDKDeviceEntity deviceEntity = DeviceUtils.getDeviceEntity(context);
            if (deviceEntity != null) {
                requestEntity.setMac(deviceEntity.getMac());
                requestEntity.setGaid(deviceEntity.getIfa());
                requestEntity.setAndroidId(deviceEntity.getDpid());
                requestEntity.setOs(deviceEntity.getOs());
            }
            SDKAppEntity sdkAppEntity = AppInfoUtils.getAppInfo(context);
            if (sdkAppEntity != null) {
                requestEntity.setAppVer(sdkAppEntity.getVer());
            }
            requestEntity.setSdkVer("4.2.9.0");
            requestEntity.setPlacementId(adRecord.getPlacementId());
            requestEntity.setPackageName(adRecord.getPackageName());
            requestEntity.setEvent(adRecord.getEvent());
            requestEntity.setRequestId(adRecord.getRequestId());
            requestEntity.setWinPlatform(adRecord.getWinPlatform());
            requestEntity.setWinNetwork(adRecord.getWinNetwork());
            requestEntity.setDspSource(adRecord.getDspSource());
            requestEntity.setDspPrice(adRecord.getDspPrice());
            requestEntity.setWaterfallSource(adRecord.getWaterfallSource());
            requestEntity.setWaterfallPrice(adRecord.getWaterfallPrice());
            requestEntity.setWaterfallAdUnit(adRecord.getWaterfallAdUnit());
            requestEntity.setThirdSource(adRecord.getThirdSource());
            requestEntity.setThirdPrice(adRecord.getThirdPrice());
            requestEntity.setThirdAdUnit(adRecord.getThirdAdUnit());
            // The whole request entity, including the device ids, becomes the plaintext that AES
            // encrypts below.
            String payload = JsonUtils.toJson(requestEntity);
            // A one-off key encrypts the payload; the key itself is sent encrypted with the public key
            String payloadKey = HashUtils.hash(UUID.randomUUID() + String.valueOf(System.currentTimeMillis()));
            try {
                // If either encryption throws, the stack trace is printed and the wrapper is still
                // posted. A failure in AES, for example, leaves sid set but no text.
                requestWrapEntity.setSid(RsaUtils.encrypt(payloadKey,
                        "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDJtLpHfRrCD3GFKUpPLJZ68Zu7P0Nz1BRPTieyIXptaZy4SGfft2gu86tgNuD12boe1/Bt6Qw8x8lPAR8JItxrVke4qKLtJcXeoFtjFvuClFaIZX7WIN3Le//Vj22bd67Haa2TRgqSW4qUFkFXdNVHbv/GKTnj7T9DEmEZKJv5dQIDAQAB"));
                requestWrapEntity.setText(AesUtils.encrypt(payload, payloadKey));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // These are copied into locals so the anonymous callback can read them after the request
        // completes.
        String placementId = adRecord.getPlacementId();
        int event = adRecord.getEvent();
        String requestId = adRecord.getRequestId();

        // Status -1 marks the start; the callbacks below report 1 or 0 for the same placement,
        // event and request id.
        AnalyticsTracker.getInstance().trackEventLogReport(placementId, event, -1, requestId, "");

        SdkLog.logSdk("[EventLogContext] EventLog report start event:" + event);

        HttpClient.getInstance().request(ApiUrls.EVENT_LOG_URL, requestWrapEntity, SDKResponseEntity.class, new ResponseCallback() {
            @Override
            public void onSuccess(HttpResponse response) {
                SdkLog.logSdk("[EventLogContext] EventLog report success event:" + event);
                AnalyticsTracker.getInstance().trackEventLogReport(placementId, event, 1, requestId, "");
            }

            @Override
            public void onFailure(HttpResponse error) {
                SdkLog.logSdk("[EventLogContext] EventLog report failed code:" + error.getErrNum() + ",message:" + error.getMessage() + ",event:" + event);
                // The failure reason joins the error number and the message with no separator, so
                // 500 and "timeout" give "500timeout".
                AnalyticsTracker.getInstance().trackEventLogReport(placementId, event, 0, requestId, error.getErrNum() + error.getMessage());
            }
        });
    }
}
