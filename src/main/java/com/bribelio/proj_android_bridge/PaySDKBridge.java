/*
 * Exposes a payment SDK to a Unity game through one shared bridge instance. On first access, the
 * instance takes its Application from the current Unity activity, and initSDK later hands that
 * Application to the SDK. Query methods turn placement data into JSON text, either one object or
 * an array, so the Unity side receives plain strings; the entity variants return the SDK objects
 * directly. Each payment, registration and IAP-init call wraps a bridge listener in an SDK
 * listener that flattens a success result to JSON and forwards failure fields unchanged. Limit and
 * material-download listeners are adapted the same way, with SDK error objects split into a code
 * and a message.
 */
package com.bribelio.proj_android_bridge;

import android.app.Application;
import android.util.Log;

import com.ralrilor.app.paylibrary.PaySdk;
import com.ralrilor.app.paylibrary.PlacementInfo;
import com.ralrilor.app.paylibrary.SDKError;
import com.ralrilor.app.paylibrary.listener.OnMaterialDownloadListener;
import com.ralrilor.app.paylibrary.listener.OnPayResultListener;
import com.ralrilor.app.paylibrary.listener.OnProductLimitListener;
import com.ralrilor.app.paylibrary.network.response.entity.MaterialBean;
import com.ralrilor.app.paylibrary.paysdk.PayResultInfo;
import com.unity3d.player.UnityPlayer;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaySDKBridge {

    /**
     * Created on the first getInstance call and then kept in this static field for the life of the
     * process.
     */
    private static PaySDKBridge instance = null;

    /**
     * The first call must happen while UnityPlayer.currentActivity is set, because the Application
     * used by initSDK is read from it there; later calls reuse the instance and do not refresh
     * that Application.
     */
    public static PaySDKBridge getInstance(){

        if(instance == null){
            instance = new PaySDKBridge();
            instance.unityApplication = UnityPlayer.currentActivity.getApplication();
        }

        return instance;
    }

    /**
     * Assigned only inside getInstance, so the bridge must be obtained that way before initSDK
     * runs.
     */
    private Application unityApplication;

    // region func

    public String getPlacementInfo(String placementId){

        // Flattens the placement into one JSON object with twelve keys. getPlacementInfos uses the
        // same twelve keys for each array element, so the Unity side can parse both results with
        // one type.
        PlacementInfo placementInfo = PaySdk.getPlacementInfo(placementId);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("placementId", placementInfo.getPlacementId());
            jsonObject.put("productId", placementInfo.getProductId());
            jsonObject.put("productName", placementInfo.getProductName());
            jsonObject.put("productCurrency", placementInfo.getProductCurrency());
            jsonObject.put("productPrice", placementInfo.getProductPrice());
            jsonObject.put("productFormattedPrice", placementInfo.getProductFormattedPrice());
            jsonObject.put("productType", placementInfo.getProductType());
            jsonObject.put("isCountDownEnable", placementInfo.isCountDownEnable());
            jsonObject.put("placementShowType", placementInfo.getPlacementShowType());
            jsonObject.put("originProductPrice", placementInfo.getOriginProductPrice());
            jsonObject.put("originProductCurrency", placementInfo.getOriginProductCurrency());
            jsonObject.put("originProductName", placementInfo.getOriginProductName());

        } catch (Exception e) {
            // Every exception is caught here. If the SDK returns null, the first getter throws and
            // the method returns "{}"; a failure partway through keeps only the keys already put.
            e.printStackTrace();
        }

        Log.e("PaySDKBridge", "getPlacementInfo json:" + jsonObject.toString());
        return jsonObject.toString();
    }

    /**
     * Returns the SDK list as is, for Java callers that want objects rather than JSON.
     */
    public LinkedList<PlacementInfo> getPlacementInfoEntities(String placementId){
        return PaySdk.getPlacementInfos(placementId);
    }

    public PlacementInfo getPlacementInfoEntity(String placementId){
        return PaySdk.getPlacementInfo(placementId);
    }

    public String getPlacementInfos(String placementId){

        LinkedList<PlacementInfo> placementInfos =  PaySdk
                .getPlacementInfos(placementId);

        Log.e("PaySDKBridge", "getPlacementInfos placementInfos:" + placementInfos.toString());

        // Elements are added in list order, so for example two placements give a two-element array
        // whose entries match getPlacementInfo's output.
        JSONArray jsonArray = new JSONArray();

        for(int i = 0; i < placementInfos.size(); i++){

            JSONObject jsonObject = new JSONObject();

            PlacementInfo placementInfo = placementInfos.get(i);

            try {
                jsonObject.put("placementId", placementInfo.getPlacementId());
                jsonObject.put("productId", placementInfo.getProductId());
                jsonObject.put("productName", placementInfo.getProductName());
                jsonObject.put("productCurrency", placementInfo.getProductCurrency());
                jsonObject.put("productPrice", placementInfo.getProductPrice());
                jsonObject.put("productFormattedPrice", placementInfo.getProductFormattedPrice());
                jsonObject.put("productType", placementInfo.getProductType());
                jsonObject.put("isCountDownEnable", placementInfo.isCountDownEnable());
                jsonObject.put("placementShowType", placementInfo.getPlacementShowType());
                jsonObject.put("originProductPrice", placementInfo.getOriginProductPrice());
                jsonObject.put("originProductCurrency", placementInfo.getOriginProductCurrency());
                jsonObject.put("originProductName", placementInfo.getOriginProductName());

            } catch (Exception e) {
                // Errors are caught per element, so one bad placement yields a partial object
                // while the loop still adds it and moves on to the rest.
                e.printStackTrace();
            }

            jsonArray.put(jsonObject);
        }

        Log.e("PaySDKBridge", "getPlacementInfos json:" + jsonArray.toString());

        return jsonArray.toString();
    }

    /**
     * Reports the SDK's own init state; this bridge keeps no flag of its own.
     */
    public boolean isInit(){
        return PaySdk.isInitSuccess();
    }

    // region path

    public void initSDK(String clientId,String appId,InitListener listener){

        // Uses the Application captured in getInstance. The caller's InitListener is passed
        // straight through without a wrapper.
        PaySdk.initSdk(unityApplication, clientId, appId, listener);
    }

    public void startPay(String placementId,String userId,String userToken,String developerExtra, PayResultListener payResultListener){

        // Captures payResultListener, so that bridge listener receives the outcome of this
        // purchase as a JSON string or as failure fields.
        OnPayResultListener onPayResultListener = new OnPayResultListener(){

            @Override
            public void onPaySuccess(PayResultInfo payResultInfo){

                JSONObject jsonObject = new JSONObject();
                try{
                    jsonObject.put("placementId",payResultInfo.getPlacementId());
                    jsonObject.put("orderNum",payResultInfo.getOrderNum());
                    jsonObject.put("productId",payResultInfo.getProductId());
                    jsonObject.put("productName",payResultInfo.getProductName());
                    jsonObject.put("developerExtra",payResultInfo.getDeveloperExtra());
                }catch(JSONException e){
                    e.printStackTrace();
                }
                // Called even after a JSONException, in which case the JSON holds only the keys
                // put before the error.
                payResultListener.onPaySuccess(jsonObject.toString());
            }

            @Override
            public void onPayFailed(String placementId, String developerExtra, int code, String msg){
                // Failures are forwarded unchanged, field by field.
                payResultListener.onPayFailed(placementId,developerExtra,code,msg);
            }

        };
        // The pay flow is started from the current Unity activity, not from the stored
        // Application.
        PaySdk.startPay(UnityPlayer.currentActivity,placementId,userId,userToken,developerExtra,onPayResultListener);
    }

    public void startPay(String placementId,String userId,String userToken, PayResultListener payResultListener){

        // Same flow as the full overload, with developerExtra set to an empty string.
        startPay(placementId,userId,userToken,"",payResultListener);
    }

    public void registerInitPayResultListener(PayResultListener payResultListener){

        // Uses the same five-key success conversion as startPay, but the wrapper goes to the SDK's
        // registration call rather than to one purchase.
        OnPayResultListener onPayResultListener = new OnPayResultListener(){

            @Override
            public void onPaySuccess(PayResultInfo payResultInfo){

                JSONObject jsonObject = new JSONObject();
                try{
                    jsonObject.put("placementId",payResultInfo.getPlacementId());
                    jsonObject.put("orderNum",payResultInfo.getOrderNum());
                    jsonObject.put("productId",payResultInfo.getProductId());
                    jsonObject.put("productName",payResultInfo.getProductName());
                    jsonObject.put("developerExtra",payResultInfo.getDeveloperExtra());
                }catch(JSONException e){
                    e.printStackTrace();
                }
                payResultListener.onPaySuccess(jsonObject.toString());
            }

            @Override
            public void onPayFailed(String placementId, String developerExtra, int code, String msg){
                payResultListener.onPayFailed(placementId,developerExtra,code,msg);
            }

        };
        PaySdk.registerInitPayResultListener(onPayResultListener);
    }

    public void initIAP(PayResultListener payResultListener){

        // Same conversion again; this wrapper is handed to the SDK's initIAP.
        OnPayResultListener onPayResultListener = new OnPayResultListener(){

            @Override
            public void onPaySuccess(PayResultInfo payResultInfo){

                JSONObject jsonObject = new JSONObject();
                try{
                    jsonObject.put("placementId",payResultInfo.getPlacementId());
                    jsonObject.put("orderNum",payResultInfo.getOrderNum());
                    jsonObject.put("productId",payResultInfo.getProductId());
                    jsonObject.put("productName",payResultInfo.getProductName());
                    jsonObject.put("developerExtra",payResultInfo.getDeveloperExtra());
                }catch(JSONException e){
                    e.printStackTrace();
                }
                payResultListener.onPaySuccess(jsonObject.toString());
            }

            @Override
            public void onPayFailed(String placementId, String developerExtra, int code, String msg){
                payResultListener.onPayFailed(placementId,developerExtra,code,msg);
            }

        };
        PaySdk.initIAP(onPayResultListener);
    }

    public void monitorProductLimitStatus(String placementId,ProductLimitListener productLimitListener ){

        OnProductLimitListener onProductLimitListener  = new OnProductLimitListener(){
            @Override
            public void onTimeLeft(long timeLeft){
                productLimitListener.onTimeLeft(timeLeft);
            }

            @Override
            public void onError(SDKError error){
                // The SDK error is split into a code and a message, so the bridge listener needs
                // no SDK types.
                productLimitListener.onError(error.getCode(),error.getMessage());
            }

        };
        PaySdk.monitorProductLimitStatus(placementId,onProductLimitListener);
    }

    /**
     * These three setters pass their flags straight to the SDK and keep no state in the bridge.
     */
    public void setDebug(boolean isDebug){
        PaySdk.setDebug(isDebug);
    }

    public void setCountDownLogEnable(boolean status){
        PaySdk.setCountDownLogEnable(status);
    }

    public void setSandboxMode(boolean isSandBox){
        PaySdk.setSandboxMode(isSandBox);
    }

    public void addMaterialDownloadListener(MaterialDownloadListener downloadListener){

        // Forwards all four callbacks one to one; only the failure callback is reshaped into a
        // code and a message.
        OnMaterialDownloadListener onMaterialDownloadListener = new OnMaterialDownloadListener() {
            @Override
            public void onDownloadStart(int totalCount, int totalSize) {
                downloadListener.onDownloadStart(totalCount, totalSize);
            }

            @Override
            public void onProgress(int index, int curTotalComplete, int curTotalSize) {
                downloadListener.onProgress(index, curTotalComplete, curTotalSize);
            }

            @Override
            public void onDownloadFailed(SDKError sdkError) {
                downloadListener.onDownloadFailed(sdkError.getCode(), sdkError.getMessage());
            }

            @Override
            public void onDownloadSuccess() {
                downloadListener.onDownloadSuccess();
            }
        };

        // Each call builds a new wrapper and registers it with the SDK.
        PaySdk.addMaterialDownloadListener(onMaterialDownloadListener);
    }

    public MaterialBean getCachedMaterial(String placementId,int materialType){

        return PaySdk.getCachedMaterial(placementId,materialType);
    }

    // endregion path

    // endregion func
}
