/*
 * Turns ad-SDK lifecycle points into named Firebase Analytics events, and forwards click and
 * impression tokens to Adjust. Those points include config and ad requests, waterfall steps,
 * shows, clicks, URL redirects, offline and bidding ads, and revenue. One shared tracker is
 * reached through getInstance, and initFirebase must run first, because it sets the two enable
 * flags that every send path checks and creates the FirebaseAnalytics handle. Most public log
 * methods fill a Bundle, many through fillPlacementParams, and hand it to logFirebaseEvent, which
 * drops events while Firebase is disabled and stamps a version on the rest. A few also consult
 * AdConfigManager's event-log switch before building anything.
 */
package com.talvirio.sdk.analytics;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.talvirio.sdk.AdSdkFacade;
import com.talvirio.sdk.ads.configration.ConfigCheckHelper;
import com.talvirio.sdk.cache2.RemoteConfigManager;
import com.talvirio.sdk.core.ad.AdBase;
import com.talvirio.sdk.core.bidding.record.AdRecord;
import com.talvirio.sdk.entity.PlacementEntity;
import com.talvirio.sdk.export.AdSource;
import com.talvirio.sdk.log.SdkLog;
import com.talvirio.sdk.config.manager.AdConfigManager;
import com.google.firebase.analytics.FirebaseAnalytics;

public class AnalyticsTracker {
    private static final String TAG = "FirebaseLog";
    /**
     * Created lazily by getInstance and never reassigned afterwards, so every caller shares one
     * set of flags and one Firebase handle.
     */
    private static AnalyticsTracker instance;

    /**
     * Assigned only in initFirebase, on the same branch that sets firebaseEnabled to true, and
     * stays null otherwise; logFirebaseEvent and setUserProperty check it before use.
     */
    private FirebaseAnalytics firebaseAnalytics;
    /**
     * False until initFirebase succeeds. Any event logged before initialization, or when the
     * manifest flag or the Firebase class is missing, is dropped by logFirebaseEvent.
     */
    private boolean firebaseEnabled = false;
    /**
     * Written only by initAdjust. It gates logAdjustEvent and logAdjustImpression, and through
     * logAdjustEvent also logAdjustClick.
     */
    private boolean adjustEnabled = false;

    /**
     * Lazy singleton: the first call creates the tracker and later calls return the same object,
     * with its enable flags and Firebase handle.
     */
    public static AnalyticsTracker getInstance(){
        if (instance == null) {
            instance = new AnalyticsTracker();
        }
        return instance;
    }

    /**
     * Must run before any logging has effect. It sets the Adjust flag first, then the Firebase
     * flag, so this one call configures both integrations. Calling it again re-reads both flags
     * from the current manifest meta-data.
     */
    public void initFirebase(Context context) {
        initAdjust(context);
        try{
            // Firebase is enabled only when the manifest opt-in flag is true and the
            // FirebaseAnalytics class is found by name, so an app built without that library never
            // reaches FirebaseAnalytics.getInstance.
            if(isFirebaseLogEnabled(context) &&
                    ConfigCheckHelper.slienceCheckIfPackageClassExist("com.google.firebase.analytics.FirebaseAnalytics")) {
                firebaseAnalytics = FirebaseAnalytics.getInstance(context);
                firebaseEnabled = true;
            }else {
                firebaseEnabled = false;
            }
        }catch(Error e){
            e.printStackTrace();
            firebaseEnabled = false;
        }catch (Exception e) {
            e.printStackTrace();
            firebaseEnabled = false;
        }
    }

    /**
     * Same pattern as the Firebase check: manifest opt-in plus the Adjust class found by name.
     * Only the flag is set here; no Adjust setup call is made in this method.
     */
    private void initAdjust(Context context) {
        try {
            if (isAdjustLogEnabled(context) &&
                    ConfigCheckHelper.slienceCheckIfPackageClassExist("com.adjust.sdk.Adjust")){
                adjustEnabled = true;
            } else {
                adjustEnabled = false;
            }
        }catch (Error e){
            e.printStackTrace();
            adjustEnabled = false;
        }catch (Exception e){
            e.printStackTrace();
            adjustEnabled = false;
        }
    }

    /**
     * Reads a boolean from the application's manifest meta-data. A missing key gives false from
     * Bundle.getBoolean. When there is no meta-data block, bundle is null and getBoolean throws,
     * which the catch turns into false.
     */
    private boolean isAdjustLogEnabled(Context context){
        boolean result = false;
        try{
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            Bundle bundle = applicationInfo.metaData;
            result = bundle.getBoolean("com.talvirio.sdk.ads.ADJUST_LOG_ENABLE");
        }catch (Exception e){
            e.printStackTrace();
            result = false;
        }

        return result;
    }

    /**
     * Same lookup as isAdjustLogEnabled with the Firebase key; any failure, including an absent
     * meta-data block, returns false.
     */
    private boolean isFirebaseLogEnabled(Context context){
        boolean result = false;
        try{
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            Bundle bundle = applicationInfo.metaData;
            result = bundle.getBoolean("com.talvirio.sdk.ads.FIREBASE_LOG_ENABLE");
        }catch (Exception e){
            e.printStackTrace();
            result = false;
        }

        return result;
    }

    /**
     * Every Firebase event in this class passes through here. The method mutates the caller's
     * bundle by adding the version key. A null bundle is replaced by an empty one, so events with
     * no params still carry the version.
     */
    private void logFirebaseEvent(String event, Bundle params) {
        if (!firebaseEnabled) {
            return;
        }
        if (params == null) {
            params = new Bundle();
        }

        // The debug line is written before the version key is added, so the printed params show
        // only what the caller supplied.
        SdkLog.logWarn(TAG, "event:" + event + ",params:" + params.toString());

        // Put last, so any sdk_version_name a caller placed in the bundle is overwritten by this
        // hard-coded string.
        params.putString("sdk_version_name", "4.2.9.0");

        // firebaseEnabled and a non-null handle are set together in initFirebase, but the handle
        // is still checked here before logEvent is called.
        if (firebaseAnalytics != null) {
            firebaseAnalytics.logEvent(event, params);
        }
    }

    /**
     * Sends a bare Adjust event identified by its token, with no revenue or params. It is dropped
     * whenever adjustEnabled is false, including before initFirebase has run.
     */
    public void logAdjustEvent(String adjustToken) {
        if (!adjustEnabled) {
            return;
        }

        SdkLog.logWarn(TAG, "adjust event:" + adjustToken);

        AdjustEvent event = new AdjustEvent(adjustToken);
        Adjust.trackEvent(event);
    }

    /**
     * Reports an ad impression to Adjust with revenue attached. The event token comes from the SDK
     * config rather than from the caller, and a null ad is ignored.
     */
    public void logAdjustImpression(AdBase ad) {
        if (adjustEnabled == false) {
            return;
        }

        if (ad == null) {
            return;
        }

        double revenue = ad.getRevenue();
        String currency = ad.getCurrency();
        // A null or empty currency defaults to USD, and a negative revenue such as -0.25 is
        // clamped to 0, so Adjust never receives a negative amount.
        if (TextUtils.isEmpty(currency)) {
            currency = "USD";
        }

        if (revenue < 0) {
            revenue = 0;
        }

        String impToken = AdSdkFacade.getInstance().getConfig().getAppKey(); // the Adjust impression token (setAppKey)
        // Without a configured token the impression is dropped entirely, before the debug line is
        // written.
        if (TextUtils.isEmpty(impToken)) {
            return;
        }

        SdkLog.logWarn(TAG, "adjust impression event:" + impToken + ",revenue:" + revenue);

        AdjustEvent event = new AdjustEvent(impToken);
        event.setRevenue(revenue,currency);
        Adjust.trackEvent(event);
    }

    /**
     * Reads the click token from config and delegates to logAdjustEvent, which applies the
     * adjustEnabled gate. An empty token stops here, before even the debug line.
     */
    public void logAdjustClick(){
        String clickToken = AdSdkFacade.getInstance().getConfig().getAppId(); // the Adjust click token (setAppId)
        if (TextUtils.isEmpty(clickToken)) {
            return;
        }

        SdkLog.logWarn(TAG, "adjust click event:" + clickToken);

        logAdjustEvent(clickToken);
    }

    /**
     * Caps a param string at 100 characters. A 150-character URL keeps its first 100 characters,
     * while null, empty or shorter values come back unchanged.
     */
    private String truncateString(String value){
        try{
            if(TextUtils.isEmpty(value)){
                return value;
            }

            if(value.length() > 100){
                return value.substring(0, 100);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Sets a Firebase user property with both sides trimmed by length. The name keeps its first 15
     * characters. A value longer than 15 characters keeps its last 16. Shorter values, and a null
     * name or value, pass through as they are. Exceptions from the Firebase call are caught and
     * printed.
     */
    public void setUserProperty(String category, String name, String value) {
        if (!firebaseEnabled) {
            return;
        }

        try{
            if (firebaseAnalytics != null) {
                String key = name;
                if (key != null && key.length() > 15) {
                    key = key.substring(0,15);
                }
                String propertyValue = value;
                if (propertyValue != null && propertyValue.length() > 15) {
                    // Reached only when the length is at least 16, so start is never negative. A
                    // 20-character value gives start 4 and end 20, keeping the last 16 characters.
                    int start = propertyValue.length() - 16;
                    int end = propertyValue.length();
                    propertyValue = propertyValue.substring(start,end);
                }
                firebaseAnalytics.setUserProperty(key,propertyValue);
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Adds placement type, bucket ids, policy code and the resolved placement id to the event params
    private void fillPlacementParams(String pid, Bundle bundle){
        // Placement type is written only when AdConfigManager knows the placement. bucket_ids is
        // always written, as an empty string when there is no placement or it has no bucket ids.
        int adType = 0;
        String bucketIds = "";
        PlacementEntity placement =  AdConfigManager.getInstance().getPlacement(pid);
        if(placement != null){
            adType = placement.getAdType();
            bundle.putInt("ad_sdk_placement_type", adType);

            if(placement.getBucketIds() != null){
                bucketIds = placement.getBucketIds();
            }
        }

        String basePolicyCode = AdConfigManager.getInstance().getPolicyCode(pid);
        String extraPolicyCode = AdConfigManager.getInstance().getExtraPolicyCode(pid);

        // Joins the base and extra policy codes. Base A with extra B gives A+B, empty base with
        // extra B gives B, base A with empty extra gives A, and two empty parts give an empty
        // string. The plus sign appears only when both parts are present.
        String policyCode = "";
        if(TextUtils.isEmpty(basePolicyCode)){
            policyCode = "";
        }else{
            policyCode = basePolicyCode;
        }

        if(TextUtils.isEmpty(extraPolicyCode)){
            extraPolicyCode = "";
        }else{
            if(!TextUtils.isEmpty(policyCode)){
                extraPolicyCode = "+" + extraPolicyCode;
            }
        }

        policyCode = policyCode + extraPolicyCode;

        bundle.putString("bucket_ids",bucketIds);
        // This helper always reports the mediation branch as 0.
        bundle.putInt("sdk_mediation_branch", 0);
        bundle.putString("policy_code", policyCode);

        // The event reports the alias-resolved placement id. When that differs from a non-empty
        // pid, the caller's id is kept as source_pid: pid x resolving to y gives source_pid x and
        // ad_sdk_placement_id y. A pid that resolves to itself adds no source_pid.
        String realPid  = RemoteConfigManager.getInstance().resolveAlias(pid);
        if(!TextUtils.isEmpty(pid) && !pid.equals(realPid)){
            bundle.putString("source_pid", pid);
        }
        bundle.putString("ad_sdk_placement_id", realPid);
    }

    /**
     * Records a config request outcome with its interval and spend time. Unlike logRequest, it
     * does not check the event-log switch, only the Firebase flag.
     */
    public void logRequestConfig(String pid, int result, long rt, long spendTime){
        Bundle bundle = new Bundle();

        // Placement fields go in first, and the request-specific keys are added on top.
        fillPlacementParams(pid, bundle);
        bundle.putInt("config_req_result", result);
        bundle.putLong("config_req_interval", rt);
        bundle.putLong("config_spend_time", spendTime);

        logFirebaseEvent("nox_sdk_request_config", bundle);
    }

    /**
     * Ad request outcome with retry count, interval, pool type, policy version and spend time.
     * When the event-log switch is off it returns before any placement lookup.
     */
    public void logRequest(String pid, int result, int usePool, int isRetry, int retryTime, long interval, String policyVersion, long spendTime){
        if( !AdConfigManager.getInstance().isEventLogEnabled()){
            return;
        }

        Bundle bundle = new Bundle();

        fillPlacementParams(pid, bundle);
        bundle.putInt("is_retry", isRetry);
        bundle.putInt("retry_times", retryTime);
        bundle.putLong("retry_interval", interval);
        bundle.putInt("req_pool_type", usePool);
        bundle.putString("policy_version", policyVersion);
        bundle.putLong("req_spend_time", spendTime);
        bundle.putInt("req_pool_result", result);

        logFirebaseEvent("nox_sdk_request", bundle);
    }

    /**
     * Reports a store-open redirect attempt. The URL, final URL and error are capped at 100
     * characters, and the offline flag is stored as 1 or 0.
     */
    public void logGpOpenStatus(boolean offlineShow, String pid, String requestId, int redirectStatus, String url, String finalUrl, String urlType, String error, long costTime) {
        // A request id equal to the literal "123" produces no event; the other URL status methods
        // below have the same check.
        if ("123".equals(requestId)) {
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putString("ad_sdk_placement_id", pid);
        bundle.putInt("url_redirect_offline", offlineShow ? 1 : 0);
        bundle.putInt("url_redirect_status", redirectStatus);
        bundle.putString("url_redirect_type",urlType);
        bundle.putString("url_redirect_request_id",requestId);
        bundle.putString("url_redirect_url", truncateString(url));
        bundle.putString("url_redirect_final_url", truncateString(finalUrl));
        bundle.putString("url_redirect_error", truncateString(error));
        bundle.putLong("url_redirect_spend_time",costTime);
        logFirebaseEvent("nox_sdk_gp_open_status", bundle);
    }

    public void reservedEventT(String tid, String mediation) {
    }

    /**
     * Records whether ads were requested, with the pool cache size. It builds its own params
     * instead of calling fillPlacementParams, so it carries the resolved id and, for a known
     * placement, its type, but no bucket ids, policy code or source_pid.
     */
    public void logIsRequestAds(String pid, int isReq, int usePool, int poolCacheSize) {
        if( !AdConfigManager.getInstance().isEventLogEnabled()){
            return;
        }

        PlacementEntity placement =  AdConfigManager.getInstance().getPlacement(pid);

        Bundle bundle = new Bundle();
        String realPid  = RemoteConfigManager.getInstance().resolveAlias(pid);
        bundle.putString("ad_sdk_placement_id", realPid);
        if(placement != null){
            bundle.putInt("ad_sdk_placement_type", placement.getAdType());
        }
        bundle.putInt("is_req_ads", isReq);
        bundle.putInt("req_pool_type", usePool);
        bundle.putInt("req_pool_cache_size", poolCacheSize);

        logFirebaseEvent("nox_sdk_is_request_ads", bundle);
    }

    /**
     * Show start with mediation ids and pool size, gated by the event-log switch. logShow and
     * logShowError build the same fields without that gate.
     */
    public void logShowStart(String pid, String unitId, String realUnitId, String source, int poolSize) {
        if( !AdConfigManager.getInstance().isEventLogEnabled()){
            return;
        }

        Bundle bundle = new Bundle();
        fillPlacementParams(pid, bundle);
        bundle.putString("mediation_app_id", realUnitId);
        bundle.putString("mediation_app_unit", unitId);
        // AdSource turns the mediation source name into an integer flag, so the event carries a
        // number rather than the name.
        bundle.putInt("ad_sdk_mediation_source", AdSource.getAdSourceFlag(source));
        bundle.putInt("cache_pool_size",poolSize);

        logFirebaseEvent("nox_sdk_show_start", bundle);
    }

    /**
     * Same params as logShowStart under a different event name, checked only against the Firebase
     * flag.
     */
    public void logShow(String pid, String unitId, String realUnitId, String source, int poolSize) {
        Bundle bundle = new Bundle();
        fillPlacementParams(pid, bundle);
        bundle.putString("mediation_app_id", realUnitId);
        bundle.putString("mediation_app_unit", unitId);
        bundle.putInt("ad_sdk_mediation_source", AdSource.getAdSourceFlag(source));
        bundle.putInt("cache_pool_size",poolSize);

        logFirebaseEvent("nox_sdk_show", bundle);
    }

    /**
     * Uses the raw pid without alias resolution, unlike the methods built on fillPlacementParams.
     */
    public void logShowBranch(String pid, int branch) {
        Bundle bundle = new Bundle();
        bundle.putString("ad_sdk_placement_id", pid);
        bundle.putInt("branch_flag", branch);
        logFirebaseEvent("nox_sdk_show_branch", bundle);
    }

    /**
     * The show error message is stored whole, without the 100-character cap.
     */
    public void logShowError(String pid, String unitId, String realUnitId, String source, String error) {
        Bundle bundle = new Bundle();
        fillPlacementParams(pid, bundle);
        bundle.putString("mediation_app_id", realUnitId);
        bundle.putString("mediation_app_unit", unitId);
        bundle.putInt("ad_sdk_mediation_source", AdSource.getAdSourceFlag(source));
        bundle.putString("mediation_show_error_msg", error);
        logFirebaseEvent("nox_sdk_show_error", bundle);
    }

    /**
     * Waterfall step result with loop counters, pool type and the maximum concurrent pool size.
     */
    public void logWaterfallRequest(String pid, String unitId, String realUnitId, int result, String error, int loop, int idx, int usePool, int maxPoolSize, long spendTime) {
        PlacementEntity placement =  AdConfigManager.getInstance().getPlacement(pid);
        // The event-log switch is consulted only for a known placement whose type is neither 6 nor
        // 7. Unknown placements and those two types are always logged, subject only to the
        // Firebase flag.
        if(placement != null && (placement.getAdType() != 6 &&
                placement.getAdType() != 7) ){
            {
                if( !AdConfigManager.getInstance().isEventLogEnabled()){
                    return;
                }
            }
        }

        Bundle bundle = new Bundle();
        fillPlacementParams(pid, bundle);
        bundle.putString("mediation_app_id", realUnitId);
        bundle.putString("mediation_app_unit", unitId);
        bundle.putInt("mediation_req_result", result);
        bundle.putString("mediation_req_err_msg", error);
        bundle.putInt("mediation_loop_cnt", loop);
        // idx is zero-based and reported one-based, so idx 0 is logged as 1.
        bundle.putInt("mediation_current_loop_times", idx + 1);
        bundle.putInt("req_pool_type", usePool);
        bundle.putInt("req_pool_concurrent_cnt", maxPoolSize);
        bundle.putLong("mediation_spend_time", spendTime);
        logFirebaseEvent("nox_sdk_waterfall_request", bundle);
    }

    /**
     * Resource preload status. The url argument is stored under the request-id key without
     * truncation, and the two booleans become 1 or 0.
     */
    public void logResourcePreLoad(String pid, String url, boolean isDsp, boolean available, String connectionType, String when, String status) {
        Bundle bundle = new Bundle();
        bundle.putString("ad_sdk_placement_id", pid);
        bundle.putString("when", when);
        bundle.putString("pre_load_status", status);
        bundle.putString("dsp_network_request_id", url);
        bundle.putInt("dsp_network_status", isDsp ? 1 : 0);
        bundle.putInt("dsp_network_available", available ? 1 : 0);
        bundle.putString("connection_type", connectionType);
        logFirebaseEvent("resource_pre_load", bundle);
    }

    /**
     * imp_or_clk is "clk" when needLog is true and an empty string otherwise; the url is stored
     * uncapped under the request-id key.
     */
    public void logDspNetworkStatus(String pid, String url, boolean isDsp, boolean available, String connectionType, boolean needLog) {
        Bundle bundle = new Bundle();
        bundle.putString("ad_sdk_placement_id", pid);
        bundle.putString("dsp_network_request_id", url);
        bundle.putInt("dsp_network_status", isDsp ? 1 : 0);
        bundle.putInt("dsp_network_available", available ? 1 : 0);
        bundle.putString("connection_type", connectionType);
        bundle.putString("imp_or_clk", needLog ? "clk" : "");
        logFirebaseEvent("nox_sdk_dsp_network_status", bundle);
    }

    /**
     * Same fields and the same "123" skip as logGpOpenStatus, under a different event name.
     */
    public void logUrlRedirectRequestStatus(boolean offlineShow, String pid, String requestId, int redirectStatus, String url, String finalUrl, String urlType, String error, long costTime) {
        if ("123".equals(requestId)) {
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putString("ad_sdk_placement_id", pid);
        bundle.putInt("url_redirect_offline", offlineShow ? 1 : 0);
        bundle.putInt("url_redirect_status", redirectStatus);
        bundle.putString("url_redirect_type",urlType);
        bundle.putString("url_redirect_request_id",requestId);
        bundle.putString("url_redirect_url", truncateString(url));
        bundle.putString("url_redirect_final_url", truncateString(finalUrl));
        bundle.putString("url_redirect_error", truncateString(error));
        bundle.putLong("url_redirect_spend_time",costTime);
        logFirebaseEvent("nox_sdk_url_redirect_request_status", bundle);
    }

    /**
     * The type goes to the exception-flag key and the message to the exec-flag key, uncapped.
     */
    public void logWebException(String pid, int type, String message) {
        Bundle bundle = new Bundle();
        bundle.putString("ad_sdk_placement_id", pid);
        bundle.putInt("nox_web_exception_flag", type);
        bundle.putString("nox_web_exec_flag", message);
        logFirebaseEvent("nox_sdk_web_exception", bundle);
    }

    /**
     * Interstitial opportunity events use the pl_id key instead of ad_sdk_placement_id, with the
     * raw pid; ad_ready is 1 or 0.
     */
    public void logInterOpportunity(String pid, boolean isReady) {
        Bundle bundle = new Bundle();
        bundle.putString("pl_id", pid);
        bundle.putInt("ad_ready", isReady ? 1 : 0);
        logFirebaseEvent("int_opportunity", bundle);
    }

    public void logInterOpportunityMaybe(String pid) {
        Bundle bundle = new Bundle();
        bundle.putString("pl_id", pid);
        logFirebaseEvent("int_opportunity_maybe", bundle);
    }

    /**
     * Shorthand that fills top_activity with the fixed text "none activity".
     */
    public void logInterProblem(String pid, String problem) {
        logInterProblemDetail(pid,problem,"none activity");
    }

    public void logInterProblemDetail(String pid, String problem, String msg) {
        Bundle bundle = new Bundle();
        bundle.putString("pl_id", pid);
        bundle.putString("problem_str", problem);
        bundle.putString("top_activity", msg);
        logFirebaseEvent("int_opportunity_problem", bundle);
    }

    /**
     * Remote-config state for a placement, gated by the event-log switch and keyed by the
     * alias-resolved id with no source_pid.
     */
    public void logRcState(String pid, int state) {
        if( !AdConfigManager.getInstance().isEventLogEnabled()){
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putString("ad_sdk_placement_id", RemoteConfigManager.getInstance().resolveAlias(pid));
        bundle.putInt("rc_state", state);
        logFirebaseEvent("nox_sdk_rc_state", bundle);
    }

    public void logBannerShowStart(String pid) {
        Bundle bundle = new Bundle();
        bundle.putString("ad_sdk_placement_id", pid);
        logFirebaseEvent("nox_sdk_banner_show_start", bundle);
    }

    /**
     * Keyed by ad unit id rather than placement id.
     */
    public void logAppOpenShow(String adUnitId) {
        Bundle bundle = new Bundle();
        bundle.putString("app_open_ads_ad_unit_id", adUnitId);
        logFirebaseEvent("nox_sdk_app_open_ads_show", bundle);
    }

    /**
     * Like logUrlRedirectStatus but without a final URL; the URL and error are still capped at 100
     * characters.
     */
    public void logUrlOpenStatus(boolean offlineShow, String pid, String requestId, int redirectStatus, String url, String urlType, String error) {
        if ("123".equals(requestId)) {
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putString("ad_sdk_placement_id", pid);
        bundle.putInt("url_redirect_offline", offlineShow ? 1 : 0);
        bundle.putInt("url_redirect_status", redirectStatus);
        bundle.putString("url_redirect_type",urlType);
        bundle.putString("url_redirect_request_id",requestId);
        bundle.putString("url_redirect_url", truncateString(url));
        bundle.putString("url_redirect_error", truncateString(error));
        logFirebaseEvent("nox_sdk_url_open_status", bundle);
    }

    /**
     * Same fields as logUrlRedirectRequestStatus except the spend time.
     */
    public void logUrlRedirectStatus(boolean offlineShow, String pid, String requestId, int redirectStatus, String url, String finalUrl, String urlType, String error) {
        if ("123".equals(requestId)) {
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putString("ad_sdk_placement_id", pid);
        bundle.putInt("url_redirect_offline", offlineShow ? 1 : 0);
        bundle.putInt("url_redirect_status", redirectStatus);
        bundle.putString("url_redirect_type",urlType);
        bundle.putString("url_redirect_request_id",requestId);
        bundle.putString("url_redirect_url", truncateString(url));
        bundle.putString("url_redirect_final_url", truncateString(finalUrl));
        bundle.putString("url_redirect_error", truncateString(error));
        logFirebaseEvent("nox_sdk_url_redirect_status", bundle);
    }

    /**
     * Mediation click with placement fields and the source flag, checked only against the Firebase
     * flag.
     */
    public void logMediationClick(String pid, String atid, String appid, String source){
        Bundle bundle = new Bundle();
        fillPlacementParams(pid, bundle);
        bundle.putString("mediation_app_id", appid);
        bundle.putString("mediation_app_unit", atid);
        bundle.putInt("ad_sdk_mediation_source", AdSource.getAdSourceFlag(source));
        logFirebaseEvent("nox_sdk_click", bundle);
    }

    /**
     * value and current_revenue are passed through as given, and no currency key is attached.
     */
    public void logTotalAdsRevenue(double currentVal, double value) {
        Bundle bundle = new Bundle();
        bundle.putDouble("value", value);
        bundle.putDouble("current_revenue", currentVal);
        logFirebaseEvent("Total_Ads_Revenue_001", bundle);
    }

    /**
     * Firebase-only revenue event for one impression; Adjust revenue goes through
     * logAdjustImpression instead. A null ad is ignored.
     */
    public void logAdImpressionRevenue(AdBase ad){
        if (ad == null) {
            return;
        }

        String pid = ad.getPlacementId();
        String source = ad.getNetworkSourceName();
        String realSource = ad.getRealSourceName();
        String format = ad.getAdFormat();
        double revenue = ad.getRevenue();
        String appId = ad.getSourceId();
        String realApdId = ad.getRealSourceId();
        String precisionType = ad.getPrecisionType();
        String currency = ad.getCurrency();
        // Same defaults as logAdjustImpression: an empty currency becomes USD and a negative
        // revenue becomes 0.
        if (TextUtils.isEmpty(currency)) {
            currency = "USD";
        }

        if (revenue < 0) {
            revenue = 0;
        }
        // These error-level lines are written even when Firebase is disabled, because the Firebase
        // gate only applies later in logFirebaseEvent.
        Log.e(TAG,"track impression cpm : " + ad.getCpm());
        Log.e(TAG,"track impression revenue :" + revenue);
        Bundle bundle = new Bundle();
        bundle.putString("ad_sdk_placement_id", pid);
        bundle.putString("source", source);
        bundle.putString("adNetwork", realSource);
        bundle.putString("mediation_app_unit", appId);
        bundle.putString("mediation_app_real_unit", realApdId);
        bundle.putString("adFormat", format);
        bundle.putString("precisionType", precisionType);
        bundle.putDouble("value", revenue);
        bundle.putString("currency", currency);
        logFirebaseEvent("Ad_Impression_Revenue", bundle);
    }

    /**
     * The caller chooses the event name, and currency is always USD here whatever the revenue's
     * origin.
     */
    public void logCustomRevenue(String eventTag, double currentVal, double revenue) {
        Bundle bundle = new Bundle();
        bundle.putDouble("value", revenue);
        bundle.putString("currency", "USD");
        bundle.putDouble("current_revenue", currentVal);
        logFirebaseEvent(eventTag, bundle);
    }

    /**
     * Shorthand that reports an empty error message.
     */
    public void logPromoRequest(String pid, int result){
        logPromoRequestWithError(pid, result, "");
    }

    /**
     * The request, cache and parse promo events share these three keys and differ only in event
     * name.
     */
    public void logPromoRequestWithError(String pid, int result, String err){
        Bundle bundle = new Bundle();
        bundle.putString("ad_sdk_placement_id", pid);
        bundle.putInt("req_pool_result", result);
        bundle.putString("mediation_req_err_msg", err);
        logFirebaseEvent("nox_sdk_promo_request", bundle);
    }

    public void logPromoRequestCache(String pid, int result, String err){
        Bundle bundle = new Bundle();
        bundle.putString("ad_sdk_placement_id", pid);
        bundle.putInt("req_pool_result", result);
        bundle.putString("mediation_req_err_msg", err);
        logFirebaseEvent("nox_sdk_promo_request_cache", bundle);
    }

    public void logPromoRequestParse(String pid, int result, String err){
        Bundle bundle = new Bundle();
        bundle.putString("ad_sdk_placement_id", pid);
        bundle.putInt("req_pool_result", result);
        bundle.putString("mediation_req_err_msg", err);
        logFirebaseEvent("nox_sdk_promo_request_parse", bundle);
    }

    /**
     * Promo show and click carry the raw pid and the promo ad id.
     */
    public void logPromoShow(String pid, String adId){
        Bundle bundle = new Bundle();
        bundle.putString("ad_sdk_placement_id", pid);
        bundle.putString("promo_ad_id", adId);
        logFirebaseEvent("nox_sdk_promo_show", bundle);
    }

    public void logPromoClick(String pid, String adId){
        Bundle bundle = new Bundle();
        bundle.putString("ad_sdk_placement_id", pid);
        bundle.putString("promo_ad_id", adId);
        logFirebaseEvent("nox_sdk_promo_click", bundle);
    }

    /**
     * Third-party mediation click, carrying placement fields and the mediation id.
     */
    public void logThirdMediationClick(String pid, String atid){
        Bundle bundle = new Bundle();
        fillPlacementParams(pid, bundle);
        bundle.putString("mediation_id", atid);
        logFirebaseEvent("third_mediation_click", bundle);
    }

    public void logThirdMediationShow(String pid, String atid){
        Bundle bundle = new Bundle();
        fillPlacementParams(pid, bundle);
        bundle.putString("mediation_id", atid);
        logFirebaseEvent("third_mediation_show", bundle);
    }

    public void logRcThirdMediationClick(String pid, String atid){
        Bundle bundle = new Bundle();
        fillPlacementParams(pid, bundle);
        bundle.putString("mediation_id", atid);
        logFirebaseEvent("rc_third_mediation_click", bundle);
    }

    public void logRcThirdMediationShow(String pid, String atid){
        Bundle bundle = new Bundle();
        fillPlacementParams(pid, bundle);
        bundle.putString("mediation_id", atid);
        logFirebaseEvent("rc_third_mediation_show", bundle);
    }

    /**
     * Uses the same rc_third_mediation_show event name as logRcThirdMediationShow, so both land
     * under one event and differ only in which keys are present. appId goes to mediation_source
     * and priority to mediation_network_id.
     */
    public void logRcThirdMediationShowDetail(String pid, String appId, String unitId, String name, String priority){
        Bundle bundle = new Bundle();
        fillPlacementParams(pid, bundle);
        bundle.putString("mediation_source", appId);
        bundle.putString("mediation_id", unitId);
        bundle.putString("mediation_network", name);
        bundle.putString("mediation_network_id", priority);
        logFirebaseEvent("rc_third_mediation_show", bundle);
    }

    /**
     * The error message is capped at 100 characters.
     */
    public void logRcThirdMediationShowError(String pid, String atid, String err){
        Bundle bundle = new Bundle();
        fillPlacementParams(pid, bundle);
        bundle.putString("mediation_id", atid);
        bundle.putString("mediation_show_err_msg", truncateString(err));
        logFirebaseEvent("rc_third_mediation_show_error", bundle);
    }

    /**
     * isRetry is stored as 1 or 0, and the error message is capped at 100 characters.
     */
    public void logRcThirdMediationRequest(String pid, String atid, int result, boolean isRetry, int retryTimes, long retryInterval, long spendTime, String errorMsg){
        Bundle bundle = new Bundle();
        fillPlacementParams(pid, bundle);
        bundle.putInt("is_retry", isRetry?1:0);
        bundle.putInt("retry_times", retryTimes);
        bundle.putLong("retry_interval", retryInterval);
        bundle.putInt("req_pool_result", result);
        bundle.putLong("req_spend_time", spendTime);
        bundle.putString("mediation_id", atid);
        bundle.putString("mediation_req_err_msg", truncateString(errorMsg));
        logFirebaseEvent("rc_third_mediation_request", bundle);
    }

    /**
     * Null or empty source, app id and unit id are replaced with "default". The remaining result
     * strings are stored as given, null included.
     */
    public void logRemoteConfigResult(String pid, String source, String appId, String unitId, String mopubPrebid, String criteoPrebid, String noxBidding, String offlineEnable, String appOpenEnable
            , String appOpenTimes, String appOpenInterval) {

        String rcSource = TextUtils.isEmpty(source) ? "default" : source;
        String rcAppId = TextUtils.isEmpty(appId) ? "default" : appId;
        String rcUnitId = TextUtils.isEmpty(unitId) ? "default" : unitId;

        Bundle bundle = new Bundle();
        bundle.putString("ad_sdk_placement_id", pid);
        bundle.putString("result_source", rcSource);

        bundle.putString("result_app_id", rcAppId);
        bundle.putString("result_adunit_id", rcUnitId);

        bundle.putString("result_mopub_prebid", mopubPrebid);
        bundle.putString("result_criteo_prebid", criteoPrebid);
        bundle.putString("result_nox_bidding", noxBidding);
        bundle.putString("result_offline_enable", offlineEnable);
        bundle.putString("result_app_open_enable", appOpenEnable);
        bundle.putString("result_app_open_times", appOpenTimes);
        bundle.putString("result_app_open_interval", appOpenInterval);
        logFirebaseEvent("nox_sdk_rc_result", bundle);
    }

    /**
     * biddingSource is stored under the placement-id key, next to the request id and error.
     */
    public void logBiddingRequest(int result,String biddingSource, String requestId, String error){
        Bundle bundle = new Bundle();
        bundle.putInt("nox_bidding_request_result",result);
        bundle.putString("nox_bidding_request_err_msg",error);
        bundle.putString("requestId", requestId);
        bundle.putString("ad_sdk_placement_id", biddingSource);
        logFirebaseEvent("nox_sdk_bidding_request", bundle);
    }

    public void logBiddingShow(String pid, String biddingSource){
        Bundle bundle = new Bundle();
        bundle.putString("ad_sdk_placement_id", pid);
        bundle.putString("nox_bidding_source_id", biddingSource);
        logFirebaseEvent("nox_sdk_bidding_show", bundle);
    }

    /**
     * Here too the bidding source goes under the placement-id key.
     */
    public void logBiddingShowCreate(String biddingSource){
        Bundle bundle = new Bundle();
        bundle.putString("ad_sdk_placement_id", biddingSource);
        logFirebaseEvent("nox_sdk_bidding_show_create", bundle);
    }

    /**
     * The destroy event stores the source under nox_sdk_bidding_show_source, while show, error and
     * click use nox_bidding_source_id.
     */
    public void logBiddingShowDestroy(String pid, String biddingSource){
        Bundle bundle = new Bundle();
        bundle.putString("ad_sdk_placement_id", pid);
        bundle.putString("nox_sdk_bidding_show_source", biddingSource);
        logFirebaseEvent("nox_sdk_bidding_show_destroy", bundle);
    }

    public void logBiddingShowError(String pid, String biddingSource,String error){
        Bundle bundle = new Bundle();
        bundle.putString("ad_sdk_placement_id", pid);
        bundle.putString("nox_bidding_source_id", biddingSource);
        bundle.putString("nox_bidding_show_err_msg", error);
        logFirebaseEvent("nox_sdk_bidding_show_error", bundle);
    }

    public void logBiddingShowStart(String pid) {
        Bundle bundle = new Bundle();
        bundle.putString("ad_sdk_placement_id", pid);
        logFirebaseEvent("nox_sdk_bidding_show_start", bundle);
    }

    public void logBiddingClick(String pid, String biddingSource){
        Bundle bundle = new Bundle();
        bundle.putString("ad_sdk_placement_id",pid);
        bundle.putString("nox_bidding_source_id", biddingSource);
        logFirebaseEvent("nox_sdk_bidding_click", bundle);
    }

    /**
     * Flattens a bidding record into one event holding source and price pairs for the winner, the
     * DSP, the waterfall and the third party. A null record is ignored. The version appears twice:
     * as sdkVer here and as sdk_version_name added by logFirebaseEvent.
     */
    public void logBiddingEvent(AdRecord record) {
        if( record == null) {
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putInt("event", record.getEvent());
        bundle.putString("requestId", record.getRequestId());
        bundle.putString("packageName", record.getPackageName());

        bundle.putString("winPlatform", record.getWinPlatform());
        bundle.putString("winNetwork", record.getWinNetwork());
        bundle.putFloat("winPrice", record.getWinPrice());

        bundle.putString("dspSource", record.getDspSource());
        bundle.putFloat("dspPrice", record.getDspPrice());

        bundle.putString("waterfallSource", record.getWaterfallSource());
        bundle.putString("waterfallAdUnit", record.getWaterfallAdUnit());
        bundle.putFloat("waterfallPrice", record.getWaterfallPrice());

        bundle.putString("thirdSource", record.getThirdSource());
        bundle.putString("thirdAdUnit", record.getThirdAdUnit());
        bundle.putFloat("thirdPrice", record.getThirdPrice());

        bundle.putString("pid", record.getPlacementId());
        bundle.putString("sdkVer", "4.2.9.0");
        logFirebaseEvent("nox_sdk_bidding_event", bundle);
    }

    public void logBiddingWebError(String pid, String msg, boolean isCallback) {
        Bundle bundle = new Bundle();
        bundle.putString("ad_sdk_placement_id",pid);
        bundle.putString("web_error_msg", msg);
        bundle.putInt("web_error_callback", isCallback ? 1 : 0);
        logFirebaseEvent("nox_sdk_bidding_web_error", bundle);
    }

    /**
     * Offline special request result and error text, stored uncapped.
     */
    public void logOfflineSpecialRequest(String pid, int result, String error) {
        Bundle bundle = new Bundle();
        bundle.putInt("nox_offline_request_result",result);
        bundle.putString("nox_offline_request_err_msg",error);
        bundle.putString("ad_sdk_placement_id", pid);
        logFirebaseEvent("nox_sdk_offline_special_request", bundle);
    }

    public void logOfflineSpecialShow(String pid) {
        Bundle bundle = new Bundle();
        bundle.putString("ad_sdk_placement_id",pid);
        logFirebaseEvent("nox_sdk_offline_special_show", bundle);
    }

    public void logOfflineSpecialShowStart(String pid) {
        Bundle bundle = new Bundle();
        bundle.putString("ad_sdk_placement_id",pid);
        logFirebaseEvent("nox_sdk_offline_special_show_start", bundle);
    }

    /**
     * This error text is stored whole, unlike logOfflineShowError, which caps it.
     */
    public void logOfflineSpecialShowError(String pid,String error) {
        Bundle bundle = new Bundle();
        bundle.putString("ad_sdk_placement_id",pid);
        bundle.putString("nox_offline_show_err_msg", error);
        logFirebaseEvent("nox_sdk_offline_special_show_error", bundle);
    }

    public void logOfflineSpecialClick(String pid) {
        Bundle bundle = new Bundle();
        bundle.putString("ad_sdk_placement_id",pid);
        logFirebaseEvent("nox_sdk_offline_special_click", bundle);
    }

    /**
     * isNetWork is an int stored unchanged, not converted from a boolean.
     */
    public void logOfflineRequest(int result, String pid, String error, int isNetWork) {
        Bundle bundle = new Bundle();
        bundle.putInt("nox_offline_request_result",result);
        bundle.putString("nox_offline_request_err_msg",error);
        bundle.putString("ad_sdk_placement_id", pid);
        bundle.putInt("nox_offline_request_network_available",isNetWork);
        logFirebaseEvent("nox_sdk_offline_request", bundle);
    }

    public void logOfflinePreload(int status, String pid) {
        Bundle bundle = new Bundle();
        bundle.putInt("nox_offline_preload_result",status);
        bundle.putString("ad_sdk_placement_id", pid);
        logFirebaseEvent("nox_sdk_offline_preload", bundle);
    }

    public void logOfflineShow(String pid, int networkAvailable) {
        Bundle bundle = new Bundle();
        bundle.putString("ad_sdk_placement_id",pid);
        bundle.putInt("nox_offline_show_network_available", networkAvailable);
        logFirebaseEvent("nox_sdk_offline_show", bundle);
    }

    /**
     * The tip event string is stored as given under tipEvent.
     */
    public void logOfflineNetworkTip(String pid,String eventStr){
        Bundle bundle = new Bundle();
        bundle.putString("ad_sdk_placement_id",pid);
        bundle.putString("tipEvent", eventStr);
        logFirebaseEvent("nox_sdk_offline_network_tip", bundle);
    }

    public void logOfflineCacheError(String pid, String tip){
        Bundle bundle = new Bundle();
        bundle.putString("ad_sdk_placement_id", pid);
        bundle.putString("nox_cache_error_tag", tip);
        logFirebaseEvent("nox_sdk_offline_cache_error", bundle);
    }

    public void logOfflineNotAvailable(String pid, String tip){
        Bundle bundle = new Bundle();
        bundle.putString("ad_sdk_placement_id", pid);
        bundle.putString("nox_offline_not_available_reason", tip);
        logFirebaseEvent("nox_sdk_offline_not_available_reason", bundle);
    }

    /**
     * Local click, show and close events share the pid and local ad type keys and differ only in
     * event name.
     */
    public void logOfflineLocalClick(String pid,String type){
        Bundle bundle = new Bundle();
        bundle.putString("ad_sdk_placement_id", pid);
        bundle.putString("local_ad_type", type);
        logFirebaseEvent("nox_sdk_offline_local_click", bundle);
    }

    public void logOfflineLocalShow(String pid,String type){
        Bundle bundle = new Bundle();
        bundle.putString("ad_sdk_placement_id", pid);
        bundle.putString("local_ad_type", type);
        logFirebaseEvent("nox_sdk_offline_local_show", bundle);
    }

    public void logOfflineLocalClose(String pid,String type){
        Bundle bundle = new Bundle();
        bundle.putString("ad_sdk_placement_id", pid);
        bundle.putString("local_ad_type", type);
        logFirebaseEvent("nox_sdk_offline_local_close", bundle);
    }

    public void logOfflineShowCreate(String pid){
        Bundle bundle = new Bundle();
        bundle.putString("ad_sdk_placement_id", pid);
        logFirebaseEvent("nox_sdk_offline_show_create", bundle);
    }

    public void logOfflineShowDestroy(String pid){
        Bundle bundle = new Bundle();
        bundle.putString("ad_sdk_placement_id", pid);
        logFirebaseEvent("nox_sdk_offline_show_destroy", bundle);
    }

    public void logOfflineWebShow(String pid){
        Bundle bundle = new Bundle();
        bundle.putString("ad_sdk_placement_id", pid);
        logFirebaseEvent("nox_sdk_offline_web_show", bundle);
    }

    public void logOfflineShowStart(String pid){
        Bundle bundle = new Bundle();
        bundle.putString("ad_sdk_placement_id", pid);
        logFirebaseEvent("nox_sdk_offline_show_start", bundle);
    }

    /**
     * The error text is capped at 100 characters.
     */
    public void logOfflineShowError(String pid, String error){
        Bundle bundle = new Bundle();
        bundle.putString("ad_sdk_placement_id", pid);
        bundle.putString("nox_offline_show_err_msg", truncateString(error));
        logFirebaseEvent("nox_sdk_offline_show_error", bundle);
    }

    public void logOfflineClickTracking(String pid, String tips) {
        Bundle bundle = new Bundle();
        bundle.putString("ad_sdk_placement_id", pid);
        bundle.putString("nox_offline_tracking_tag", tips);
        logFirebaseEvent("nox_sdk_offline_click_tracking", bundle);
    }

    public void logOfflineImpTracking(String pid, String tips) {
        Bundle bundle = new Bundle();
        bundle.putString("ad_sdk_placement_id", pid);
        bundle.putString("nox_offline_tracking_tag", tips);
        logFirebaseEvent("nox_sdk_offline_imp_tracking", bundle);
    }

    /**
     * The possible click URL is capped at 100 characters.
     */
    public void logOfflineClickMaybe(String pid, String url) {
        Bundle bundle = new Bundle();
        bundle.putString("ad_sdk_placement_id", pid);
        bundle.putString("maybe_click_url", truncateString(url));
        logFirebaseEvent("nox_sdk_offline_click_maybe", bundle);
    }

    public void logOfflineClose(String pid){
        Bundle bundle = new Bundle();
        bundle.putString("ad_sdk_placement_id", pid);
        logFirebaseEvent("nox_sdk_offline_close", bundle);
    }

    /**
     * The network-available value is stored as the int the caller passed.
     */
    public void logOfflineClick(String pid, int isNetwork) {
        Bundle bundle = new Bundle();
        bundle.putString("ad_sdk_placement_id", pid);
        bundle.putInt("nox_offline_click_network_available",isNetwork);
        logFirebaseEvent("nox_sdk_offline_click", bundle);
    }

    public void logOfflineInnerClick(String pid) {
        Bundle bundle = new Bundle();
        bundle.putString("ad_sdk_placement_id", pid);
        logFirebaseEvent("nox_sdk_offline_inner_click", bundle);
    }

    public void logOfflineInnerShow(String pid) {
        Bundle bundle = new Bundle();
        bundle.putString("ad_sdk_placement_id", pid);
        logFirebaseEvent("nox_sdk_offline_inner_show", bundle);
    }

    /**
     * The progress-finish event reuses the show event's network-available key.
     */
    public void logOfflineProgressFinish(String pid, int isNetWork) {
        Bundle bundle = new Bundle();
        bundle.putString("ad_sdk_placement_id", pid);
        bundle.putInt("nox_offline_show_network_available",isNetWork);
        logFirebaseEvent("nox_sdk_offline_progress_finish", bundle);
    }

    public void reservedEventS(String adType, String waterfall) {
    }

    public void reservedEventH(String adType, String aiadmob) {
    }

    public void reservedEventS0(String adType, int allSize, int aiadmobSize, String waterfall, String aiadmob) {
    }

    public void reservedEventB(String adType, String aiadmob) {
    }

    public void reservedEventA(String adType, String aiadmob) {
    }

    public void reservedEventR(String adType, String waterfall,String aiadmob) {
    }

    /**
     * Logs only when sourceName equals the exact, case-sensitive literal below; any other source
     * returns without building an event.
     */
    public void logHuaweiRequestNew(String pid,String sourceName, String realSoruce, String adId, int result, String err) {
        if (!"HuaWei".equals(sourceName)) {
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putString("ad_sdk_placement_id", pid);

        // realSoruce goes to the app-id key and adId to the unit key, the same layout as the other
        // mediation events.
        bundle.putString("mediation_app_id", realSoruce);
        bundle.putString("mediation_app_unit", adId);
        bundle.putInt("ad_sdk_mediation_source",AdSource.getAdSourceFlag(sourceName));
        bundle.putInt("req_pool_result", result);
        bundle.putString("mediation_load_err_msg", err);

        logFirebaseEvent("nox_sdk_request_new", bundle);
    }

    /**
     * Same source gate as logHuaweiRequestNew; bidResponse is stored under mediation_imp_flag.
     */
    public void logHuaweiShowNew(String pid, String sourceName, String realSoruce, String adId, String bidResponse) {
        if (!"HuaWei".equals(sourceName)) {
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putString("ad_sdk_placement_id", pid);

        bundle.putString("mediation_app_id", realSoruce);
        bundle.putString("mediation_app_unit", adId);
        bundle.putString("mediation_imp_flag", bidResponse);
        bundle.putInt("ad_sdk_mediation_source",AdSource.getAdSourceFlag(sourceName));
        logFirebaseEvent("nox_sdk_show_new", bundle);
    }

    /**
     * Delegates with an empty bidResponse, so the imp flag key is present but empty.
     */
    public void logHuaweiShowDefault(String pid, String sourceName, String realSoruce, String adId) {
        logHuaweiShowNew(pid, sourceName, realSoruce, adId,"");
    }

    /**
     * Same case-sensitive source gate; the click carries the source flag and the two ids.
     */
    public void logHuaweiClickNew(String pid, String sourceName, String realSoruce, String adId) {
        if (!"HuaWei".equals(sourceName)) {
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putString("ad_sdk_placement_id", pid);

        bundle.putString("mediation_app_id", realSoruce);
        bundle.putString("mediation_app_unit", adId);
        bundle.putInt("ad_sdk_mediation_source",AdSource.getAdSourceFlag(sourceName));
        logFirebaseEvent("nox_sdk_click_new", bundle);
    }

    /**
     * Event log report state: result -1 when the report starts, 1 when it was accepted, 0 when it
     * failed, with the error in err.
     */
    public void trackEventLogReport(String pid, int event, int result, String requestId, String err) {
        Bundle bundle = new Bundle();
        bundle.putString("ad_sdk_placement_id", pid);
        bundle.putInt("event", event);
        bundle.putInt("event_log_result", result);
        bundle.putString("requestId", requestId);
        // The error text is capped at 100 characters; a null error stays null.
        bundle.putString("event_log_err_msg", truncateString(err));
        logFirebaseEvent("nox_sdk_event_log_report", bundle);
    }

    /**
     * VAST show and impression are keyed by vast id, while start, complete and click carry the
     * source instead.
     */
    public void logVastShow(String pid, String vastId) {
        Bundle bundle = new Bundle();
        bundle.putString("ad_sdk_placement_id", pid);
        bundle.putString("vast_id", vastId);
        logFirebaseEvent("nox_sdk_vast_show", bundle);
    }

    public void logVastAdStart(String pid, String source) {
        Bundle bundle = new Bundle();
        bundle.putString("ad_sdk_placement_id", pid);
        bundle.putString("vast_source", source);
        logFirebaseEvent("nox_sdk_vast_start", bundle);
    }

    public void logVastAdComplete(String pid, String source) {
        Bundle bundle = new Bundle();
        bundle.putString("ad_sdk_placement_id", pid);
        bundle.putString("vast_source", source);
        logFirebaseEvent("nox_sdk_vast_complete", bundle);
    }

    public void logVastImpression(String pid, String vastId) {
        Bundle bundle = new Bundle();
        bundle.putString("ad_sdk_placement_id", pid);
        bundle.putString("vast_id", vastId);
        logFirebaseEvent("nox_sdk_vast_impression", bundle);
    }

    /**
     * The click URL is capped at 100 characters.
     */
    public void logVastClick(String pid, String clickUrl, String source) {
        Bundle bundle = new Bundle();
        bundle.putString("ad_sdk_placement_id", pid);
        bundle.putString("click_url", truncateString(clickUrl));
        bundle.putString("vast_source", source);
        logFirebaseEvent("nox_sdk_vast_click", bundle);
    }

    /**
     * A retry asked for while another retry of the placement is still waiting.
     */
    public void logRetryPending(String pid, String network) {
        // Uses the raw pid without alias resolution, alongside the network name.
        Bundle bundle = new Bundle();
        bundle.putString("ad_sdk_placement_id", pid);
        bundle.putString("mediation_network", network);
        logFirebaseEvent("nox_sdk_retry_pending", bundle);
    }
}
