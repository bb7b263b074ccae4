/*
 * Keeps the list of network source names, fetched from the config endpoint and persisted in
 * preferences as one semicolon-joined string. requestSources fetches, stores and persists the
 * list; getSources serves it from memory and reloads it from preferences when the in-memory list
 * is null or empty.
 */
package com.talvirio.sdk.config;

import android.content.Context;

import com.talvirio.sdk.base.context.SdkContext;
import com.talvirio.sdk.constant.Constants;
import com.talvirio.sdk.web.config.ApiUrls;
import com.talvirio.sdk.core.MainContext;
import com.talvirio.sdk.entity.SDKConfigResponseEntity;
import com.talvirio.sdk.entity.SDKRequestEntity;
import com.talvirio.sdk.manager.http.HttpClient;
import com.talvirio.sdk.net.callback.ResponseCallback;
import com.talvirio.sdk.net.response.HttpResponse;
import com.talvirio.sdk.util.AppUtils;
import com.talvirio.sdk.context.registry.ContextRegistry;
import com.talvirio.sdk.utils.StringListUtils;
import com.talvirio.sdk.utils.PreferenceUtils;

import java.util.ArrayList;

public class SDKConfigManager {
    /**
     * Null until a request succeeds or getSources loads it from preferences.
     */
    private ArrayList<String> sourceNames = null;
    private static SDKConfigManager instance;

    /**
     * A missing preference reads as the empty string before splitting on ";".
     */
    private ArrayList<String> loadStoredSources(Context context){
        String sourcesText = PreferenceUtils.getString(context, Constants.KEY_SOURCE_NAMES,"");
        return StringListUtils.split(sourcesText, ";");
    }

    public static SDKConfigManager getInstance() {
        if (instance == null) {
            instance = new SDKConfigManager();
        }
        return instance;
    }

    public ArrayList<String> getSources() {
        // An empty list counts as missing, so each call retries preferences until a non-empty list
        // is held; without a main context or its Android context, the current value is returned,
        // possibly null.
        if(null == sourceNames || 0 == sourceNames.size()) {
            SdkContext adBase = (MainContext) ContextRegistry.getMainContext();
            if (adBase != null && adBase.getContext() != null) {
                sourceNames = loadStoredSources(adBase.getContext());
            }
        }

        return sourceNames;
    }

    /**
     * Does nothing, and never calls back, when there is no main context or it has no app info. The
     * request carries the package name, an empty string and the app token.
     */
    public void requestSources(final Context context,final ResultCallback callback) {
        MainContext mainContext = (MainContext) ContextRegistry.getMainContext();
        if (mainContext != null && mainContext.getAppInfo() != null) {
            SDKRequestEntity requestEntity = new SDKRequestEntity();
            requestEntity.initRequestEntity(context, AppUtils
                    .getPackageNameOf(context), "", mainContext.getAppInfo().getToken());

            HttpClient.getInstance().request(ApiUrls.SDK_CONFIG_URL, requestEntity, SDKConfigResponseEntity.class,
                    new ResponseCallback<SDKConfigResponseEntity>() {
                        @Override
                        public void onSuccess(HttpResponse<SDKConfigResponseEntity> httpResponse) {
                            // Only an error number of 0 counts as success; any other value reports
                            // -1 through the callback and leaves the stored list unchanged.
                            if (httpResponse.getErrNum() == 0) {
                                SDKConfigResponseEntity responseEntity = httpResponse.getData();
                                sourceNames = responseEntity.getResponseData();
                                //存储
                                String sources = StringListUtils.join(sourceNames,";");
                                PreferenceUtils.putString(context, Constants.KEY_SOURCE_NAMES,sources);
                                if (callback != null) {
                                    callback.onResult( 0 ,"success" );
                                }
                            } else {
                                if(callback != null){
                                    // The message is the error number followed directly by the
                                    // server message, so 5 and "bad" give "5bad".
                                    callback.onResult(-1,httpResponse.getErrNum()+httpResponse.getMessage());
                                }
                            }

                        }

                        @Override
                        public void onFailure(HttpResponse<SDKConfigResponseEntity> httpResponse) {
                            if(callback != null){
                                callback.onResult(-1,httpResponse.getErrNum()+httpResponse.getMessage());
                            }
                        }
                    });
        }
    }
}
