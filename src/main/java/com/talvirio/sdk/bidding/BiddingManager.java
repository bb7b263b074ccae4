/*
 * Runs a per-placement prebid cycle for ad placements. requestPrebid takes an in-flight flag, asks
 * the registered BidContext for a bid, and handleBidResponse turns the first returned ad into a
 * cached source entry: a video ad is cached after VAST parsing, and an HTML ad is cached and then
 * has its resources preloaded. judgeWinner compares that cached DSP price with a network ad and a
 * mediation-cached ad and stores the outcome as an AdRecord. The show methods consume the cached
 * entry and start the next prebid, either at once or through a 30-second timer depending on remote
 * config. They also wrap the caller's listeners so that impressions, clicks and closes report
 * revenue and analytics. Shared state is the singleton's maps keyed by placement id, plus one
 * app-wide daily show counter kept in the key-value store.
 */
package com.talvirio.sdk.bidding;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.RelativeLayout;

import com.talvirio.sdk.cache.WaitListenerManager;
import com.talvirio.sdk.ads.banner.ui.NoxBannerView;
import com.talvirio.sdk.ads.dsp.DspInterstitialShowActivity;
import com.talvirio.sdk.ads.dsp.DspRewardShowActivity;
import com.talvirio.sdk.ads.offline.OfflineAdManager;
import com.talvirio.sdk.ads.offline.OfflineAdManager.AdFormat;
import com.talvirio.sdk.ads.web.AdWebListener;
import com.talvirio.sdk.ads.web.DspHtmlWebView;
import com.talvirio.sdk.ads.web.DspWebViewHelper;
import com.talvirio.sdk.agreement.vast.AdInfo2;
import com.talvirio.sdk.core.bidding.record.AdRecord;
import com.talvirio.sdk.core.bidding.entity.PrebidRequest;
import com.talvirio.sdk.core.bidding.cache.CachedSourceEntry;
import com.talvirio.sdk.core.bidding.cache.SourceCacheManager;
import com.talvirio.sdk.cache2.AdCacheManager;
import com.talvirio.sdk.cache2.RemoteConfigManager;
import com.talvirio.sdk.core.MainContext;
import com.talvirio.sdk.core.RevenueTracker;
import com.talvirio.sdk.core.file.DownloadListener;
import com.talvirio.sdk.core.file.FileCacheManager;
import com.talvirio.sdk.core.ad.AdBase;
import com.talvirio.sdk.core.listener.BidCallback;
import com.talvirio.sdk.entity.OfflineAd;
import com.talvirio.sdk.entity.SDKBidResponseEntity;
import com.talvirio.sdk.entity.SDKDeviceEntity;
import com.talvirio.sdk.export.entity.AdSize;
import com.talvirio.sdk.export.listener.OnBannerShowListener;
import com.talvirio.sdk.export.listener.OnInterstitialShowListener;
import com.talvirio.sdk.export.listener.OnRewardedVideoShowListener;
import com.talvirio.sdk.log.SdkLog;
import com.talvirio.sdk.manager.AdCallback;
import com.talvirio.sdk.manager.AgreementManager;
import com.talvirio.sdk.manager.AgreementParseListener;
import com.talvirio.sdk.manager.ImageSize;
import com.talvirio.sdk.analytics.AnalyticsTracker;
import com.talvirio.sdk.utils.DeviceUtils;
import com.talvirio.sdk.utils.KeyValueStore;
import com.talvirio.sdk.util.DensityUtils;
import com.talvirio.sdk.util.HashUtils;
import com.talvirio.sdk.util.NetworkUtils;
import com.talvirio.sdk.util.TaskExecutor;
import com.talvirio.sdk.core.bid.BidContext;
import com.talvirio.sdk.context.registry.ContextRegistry;
import com.talvirio.sdk.manager.http.HttpClient;
import com.talvirio.sdk.web.config.ApiUrls;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds per-placement prebid state: requests, the in-flight flag, listeners, refresh timers and ad
 * records. It also picks the winning bid and shows DSP ads. State lives in HashMaps keyed by
 * placement id; the in-flight flags and requests, used from the executor too, are synchronized.
 */
public class BiddingManager {

    private boolean preloading=false;
    /**
     * Maps a placement id to the refresh Runnable queued on the handler. Whether a key is present
     * is all that isNoPendingTimeout checks, so an entry must be removed whenever its task is
     * cancelled or fires.
     */
    private Map<String, Runnable> timeoutTasks;
    /**
     * Built with the no-argument Handler constructor, so timers post to the Looper of the thread
     * that first creates the singleton.
     */
    private Handler handler;

    private final static String cache_path = "Telnono/cache/";
    /**
     * Each placement's preloaded resources go under html_path + pid. downloadResource writes
     * there, handleBidResponse counts the files there, and clearDspCache deletes that directory
     * under the file cache root.
     */
    private final static String html_path = cache_path + "dsp_";

    /**
     * Holds the last AdRecord built by createAdInfo for each placement; every judgeWinner call
     * overwrites it, and getAdInfo reads it back.
     */
    private Map<String, AdRecord> adInfos;

    /**
     * One wrapping listener per placement. Registering again for the same placement replaces the
     * earlier listener.
     */
    public Map<String, OnInterstitialShowListener> interstitialListeners;
    /**
     * Filled by showRewardedVideo with a wrapper around the caller's listener, keyed by placement
     * id; a later show replaces it.
     */
    public Map<String, OnRewardedVideoShowListener> rewardedListeners;


    /**
     * Keeps the last PrebidRequest per placement so its AdSize can be reused by refreshes that do
     * not pass a size. It is synchronized because requestPrebid writes it from executor threads.
     */
    private Map<String,PrebidRequest> prebidRequests;

    /**
     * Created lazily on the first getInstance call.
     */
    private static BiddingManager instance;

    /**
     * Counts the download callbacks received for the current preload batch. It is compared with
     * htmlLoadStatus.size() to detect the end of the batch and is then reset to 0.
     */
    private int htmlLoadCount=0;
    /**
     * Maps each URL of the current preload batch to a downloaded flag; its size is the number of
     * callbacks expected. The map is not keyed by placement, so batches from different placements
     * count against the same map.
     */
    private  Map<String,Boolean> htmlLoadStatus;

    /**
     * Per-placement in-flight flag. It is set to true before a bid request and back to false on
     * every terminal path of the request and its response handling. While it stays true, further
     * requestPrebid calls for that placement are rejected as "requesting".
     */
    private Map<String,Boolean> requestingStatus;

    /**
     * Only the in-flight map and the request map are wrapped with Collections.synchronizedMap; the
     * other maps are plain HashMaps.
     */
    public BiddingManager(){
        htmlLoadStatus=new HashMap<>();
        requestingStatus=Collections.synchronizedMap(new HashMap<String,Boolean>());
        timeoutTasks=new HashMap<>();
        handler=new Handler();
        adInfos=new HashMap<>();
        interstitialListeners=new HashMap<>();
        rewardedListeners=new HashMap<>();
        prebidRequests=Collections.synchronizedMap(new HashMap<String,PrebidRequest>());
    }

    /**
     * Returns the shared instance and creates it on the first call; the other methods in this
     * class also reach the state through it.
     */
    public static BiddingManager getInstance(){
        if (instance==null){
            instance=new BiddingManager();
        }

        return instance;
    }

    private void setRequesting(String pid, boolean isRequesting){
        requestingStatus.put(pid,isRequesting);
    }

    /**
     * A missing key or a null value counts as not requesting, so a placement that has never been
     * seen can start a request.
     */
    private boolean isRequesting(String pid){
        if (requestingStatus.containsKey(pid)){
            Boolean isRequesting=requestingStatus.get(pid);

            if (isRequesting!=null){
                return isRequesting;
            }
        }

        return false;
    }

    public void putPrebidRequest(String pid, PrebidRequest prebidRequest){
        prebidRequests.put(pid,prebidRequest);
    }

    /**
     * Returns null when no request has been stored for the placement.
     */
    public PrebidRequest getPrebidRequest(String pid){
        if (prebidRequests.containsKey(pid)){
            return prebidRequests.get(pid);
        }

        return null;
    }

    /**
     * Returns the size of the last stored request, or null if there is none. Refresh paths pass
     * this value, null included, straight into requestPrebid, which stores a new PrebidRequest
     * with it.
     */
    public AdSize getAdSize(String pid) {
        PrebidRequest request=getPrebidRequest(pid);
        if (request!=null){
            return request.getSize();
        }

        return null;
    }

    /**
     * This per-placement remote switch gates both requestPrebid and isBidReady; createAdInfo reads
     * the same setting directly.
     */
    private boolean isNoxPreBidEnable(String pid){
        return RemoteConfigManager.getInstance().isNoxPreBidEnable(pid);
    }


    /**
     * Runs requestPrebid on TaskExecutor rather than on the caller's thread. Every refresh path in
     * this class (timers, close callbacks, show methods, isBidReady) goes through here.
     */
    public void requestPrebidAsync(final String pid, final AdSize size){
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                requestPrebid(pid,size);
            }
        });
    }

    /**
     * Synchronized on the singleton, so the flag check and the flag set cannot interleave with
     * another requestPrebid call. The steps are: validate pid, check that prebid is enabled and
     * not in flight, mark the placement in flight, store the request, fetch the BidContext, check
     * the daily limit, create a request id and send the bid. Analytics code 0 marks a failure and
     * -1 marks the start of a request; handleBidResponse later logs 1 when a bid is cached.
     */
    public synchronized void requestPrebid(String pid, AdSize size){
        SdkLog.logSdk("[Bidding] for "+pid+",get prebid ad start");

        // A null or empty pid stops the request before any state changes. Analytics records the
        // failure with an empty request id.
        if (TextUtils.isEmpty(pid)){
            SdkLog.logSdk("[Bidding] for "+pid+",get prebid failed,params is null");

            AnalyticsTracker.getInstance().logBiddingRequest(0,pid,"","pid is null");
            return;

        }

        boolean preBidEnable=isNoxPreBidEnable(pid);

        // A disabled placement and an in-flight request both stop here. When both are true, the
        // logged reason is "requesting".
        if (!preBidEnable||isRequesting(pid)){
            SdkLog.logSdk("[Bidding] for "+pid+",get prebid failed,not support or requesting");

            String failReason="not enable";

            if (isRequesting(pid)){
                failReason="requesting";
            }

            AnalyticsTracker.getInstance().logBiddingRequest(0,pid,"",failReason);

            return;
        }

        // The flag is set before the context and limit checks, so each of the two early returns
        // below has to clear it again.
        setRequesting(pid,true);

        PrebidRequest prebidRequest=new PrebidRequest(pid,size);

        // The request is stored before the bid is sent, so getAdSize can recover the size on later
        // refreshes even if this request fails.
        putPrebidRequest(pid,prebidRequest);

       // The BidContext is looked up in ContextRegistry under a fixed key; a null result means no
       // bid environment is registered.
       final BidContext bidContext=(BidContext)ContextRegistry.get("aiad_bid_context");

        if (bidContext==null){
            setRequesting(pid,false);

            AnalyticsTracker.getInstance().logBiddingRequest(0,pid,"","params error");

            SdkLog.logSdk("[Bidding] for "+pid+",get prebid ad failed : context is null");
            return;
        }

        // isOverDailyLimit also returns true for a null context, so a BidContext whose
        // getContext() is null is reported as over the limit.
        boolean overLimit=getInstance().isOverDailyLimit(bidContext.getContext(),pid);

        if (overLimit){
            setRequesting(pid,false);

            AnalyticsTracker.getInstance().logBiddingRequest(0,pid,"","reward ad show over limit");

            SdkLog.logSdk("[Bidding] for "+pid+",get prebid ad failed : reward ad show over limit");
            return;
        }

        String uuid=UUID.randomUUID().toString();
        // Removing the hyphens from the random UUID turns its 36-character form into 32 hex
        // characters. The id is stored as the placement's token in SourceCacheManager before the
        // bid is sent.
        final String requestId=!TextUtils.isEmpty(uuid)?uuid.replace("-",""):uuid;
        SourceCacheManager.getInstance().putToken(pid,requestId);
        AnalyticsTracker.getInstance().logBiddingRequest(-1,pid,requestId,"");


        // Each failure path of this callback clears the in-flight flag. On success the flag stays
        // set until handleBidResponse finishes its own handling.
        BidCallback bidCallback =new BidCallback() {

            @Override
            public void onBidFailed(SDKBidResponseEntity sdkBidResponseEntity,int errorCode, String msg) {
                SdkLog.logSdk("[Bidding] for "+pid+",get prebid ad failed code:"+errorCode+",message:"+msg);

                setRequesting(pid,false);

                AnalyticsTracker.getInstance().logBiddingRequest(0,pid, requestId,"get bidding response failed,"+errorCode+msg);
            }

            @Override
            public void onBidSuccess(SDKBidResponseEntity response) {

                if (response!=null){
                    SdkLog.logSdk("[Bidding] for "+pid+",get prebid ad success");

                    handleBidResponse(bidContext.getContext(),pid,response);
                }else {
                    SdkLog.logSdk("[Bidding] for "+pid+",get prebid ad failed : response is null");

                    // Writes to the map directly, which has the same effect as
                    // setRequesting(pid,false).
                    requestingStatus.put(pid,false);

                    AnalyticsTracker.getInstance().logBiddingRequest(0,pid, requestId,"get bidding response failed entity null");

                }

            }
        };

        // The size may be null here when a refresh had no stored request to take it from.
        bidContext.requestBid(false,pid,size,requestId,bidCallback);

    }

    /**
     * Uses only the first ad of the response. Data type 2 is parsed as VAST asynchronously and
     * cached on success; any other type is cached at once and then has its HTML resources
     * preloaded. Exceptions thrown in the try, such as an unparseable price in saveBidResult, are
     * logged as parse failures and also clear the flag.
     */
    private void handleBidResponse(Context context, String pid, SDKBidResponseEntity response) {
        String requestId=response.getRequestId();
        try {
            final List<OfflineAd> ads=response.getAdDatas();

            if (ads==null||ads.size()<=0){
                setRequesting(pid,false);
                AnalyticsTracker.getInstance().logBiddingRequest(0,pid, requestId,"dsp parse failed"+",-1parse failed or null");
                return;
            }

            OfflineAd ad=ads.get(0);
            // The response's request id is copied onto the ad so later impressions and reports
            // carry it.
            ad.setRequestId(requestId);

            if (ad.getDataType()==2){//video

                SDKDeviceEntity device = DeviceUtils.getDeviceEntity(context);
                // The VAST document is parsed against the device's screen width and height from
                // DeviceUtils.
                final ImageSize size = new ImageSize(device.getW(), device.getH());
                AgreementManager.getInstance().loadAgreement(size, ad.getAdData(), new AgreementParseListener() {

                    @Override
                    public void onParseStart() {
                    }

                    @Override
                    public void onParseSuccess(AdInfo2 adsEntity) {
                        ad.setVastEntity(adsEntity);

                        // The video ad is cached and waiters are notified only after a successful
                        // parse, so isBidReady and judgeWinner do not see a video bid until then.
                        saveBidResult(pid,ad,response);

                        setRequesting(pid,false);

                        AnalyticsTracker.getInstance().logBiddingRequest(1,pid, requestId,"dsp got vast");
                    }

                    @Override
                    public void onParseFailed() {
                        setRequesting(pid,false);

                        AnalyticsTracker.getInstance().logBiddingRequest(0,pid, requestId,"dsp parse failed,-1parse vast failed");

                    }

                    @Override
                    public void onParseCancelled() {
                        // A cancelled parse clears the flag but logs no analytics event.
                        setRequesting(pid,false);
                    }
                });

            }else {//html

                // The HTML ad is cached and the flag cleared before preloading starts, so preload
                // failures do not hold back showing or new requests.
                saveBidResult(pid,ad,response);

                setRequesting(pid,false);

                AnalyticsTracker.getInstance().logBiddingRequest(1,pid, requestId,"dsp got html");

                int fileHtmlCnt= FileCacheManager.getInstance(context).getFileCount(html_path + pid);

                // Once the placement's directory holds 40 or more files, the whole directory and
                // the stored size key are removed before new downloads begin. For example, with 40
                // files present the directory is emptied and this batch is written into an empty
                // directory.
                if (fileHtmlCnt>=40){
                    clearDspCache(pid);
                    KeyValueStore.getInstance(context).remove("mmkv_dsp_file_size");
                }

                preloadHtmlResources(context,pid,response);


            }
        }catch (Exception e){
            e.printStackTrace();

            setRequesting(pid,false);

            AnalyticsTracker.getInstance().logBiddingRequest(0,pid, requestId,"dsp parse failed,-1parse failed or null");
        }

    }


    /**
     * Runs only for ads of data type 1. It extracts the preLoad meta content, drops its first and
     * last characters and splits the rest on commas; for example, "[a.js,b.png]" becomes two
     * entries. It then reports load_start, registers the valid URLs and starts one download per
     * entry.
     */
    private void preloadHtmlResources(final Context context, final String pid, SDKBidResponseEntity response) {

        if (response ==null){
            return;
        }

        if (response.getAdDatas()==null||response.getAdDatas().size()==0){
            SdkLog.logWarn("BiddingManager","preload dsp error,no data");
            return;
        }

        List<OfflineAd> ads=response.getAdDatas();
        final OfflineAd ad=ads.get(0);

        // VAST ads (type 2) carry no HTML to scan, and any other type other than 1 is skipped as
        // well.
        if (ad.getDataType()!=1){
            return;
        }

        String html= ad.getAdData();

        try {

            // resource list from the preLoad meta tag of the html
            String preloadTag = findMatch("(?<=meta\\s?name=\\\"preLoad\\\"\\s?content=\\\").*?(?=\\\")", html);
            if (preloadTag==null){
                // Without a preLoad tag nothing is downloaded and no load_start is reported.
                return;
            }
            // Content shorter than two characters makes substring throw, and the catch below
            // absorbs it, so no download starts.
            String[] resources = preloadTag.substring(1, preloadTag.length() - 1).split(",");
            reportLoadStatus(pid,ad,context,"load_start","");

            int count = resources.length;


            // Every valid URL (the ones downloadResource fetches) is registered before any download
            // starts. This makes the completion check in downloadResource compare against the full
            // batch size rather than a partly filled map.
            for (int j=0;j<resources.length;j++){
                String resourceUrl=resources[j];

                if (!preloading&&URLUtil.isValidUrl(resourceUrl)){
                    // Invalid URLs are not registered. downloadResource also returns early for
                    // them without any callback, so they never count toward completion.
                    htmlLoadStatus.put(resourceUrl,false);
                }
            }


            // Every entry is passed on, including invalid ones; downloadResource filters those out
            // itself.
            for (int i = 0; i <count; i++) {

                String resourceUrl = resources[i];

                downloadResource(context,pid,resourceUrl,ad);

            }

        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * The file name is the hash of the URL plus everything after its last dot; for example,
     * ".../b.png" gives hash + ".png", and a URL ending in a dot gives the bare hash. Files land
     * in html_path + pid. Each callback increments htmlLoadCount. When it reaches the registered
     * count, the batch ends: a successful last callback reports load_finish, while a failed last
     * callback ("-1") only resets. With 3 registered URLs, callbacks 1 and 2 only increment the
     * count and callback 3 ends the batch.
     */
    private void downloadResource(Context context, String pid, final String url, final OfflineAd ad) {
        SdkLog.logSdk("BiddingManageronLoadResource url:"+url);
        if (!URLUtil.isValidUrl(url)) {
            return;
        }
        try {

            String extension = url.substring(url.lastIndexOf(".") + 1);
            String fileName;

            if (!TextUtils.isEmpty(extension)) {
                fileName = HashUtils.hash(url) + "." + extension;
            } else {
                fileName = HashUtils.hash(url);
            }

            HttpClient.getInstance().downloadFile(context, url, fileName,
                    html_path + pid, "dsp", new DownloadListener() {
                        @Override
                        public void onDownloadComplete(String result, String path) {

                            SdkLog.logSdk("BiddingManageronLoadResource result:"+result);
                            htmlLoadCount++;
                            if ("-1".equals(result)){
                                // Both this branch and the success branch reset the count and
                                // clear the map, so the next batch starts from an empty map.
                                if (htmlLoadCount>=htmlLoadStatus.size()){
                                    htmlLoadCount=0;
                                    htmlLoadStatus.clear();
                                    SdkLog.logSdk("BiddingManagerWow html cache failed");
                                }
                            }else {
                                if (htmlLoadCount>=htmlLoadStatus.size()){
                                    reportLoadStatus(pid,ad,context,"load_finish","");
                                    htmlLoadCount=0;
                                    htmlLoadStatus.clear();
                                    SdkLog.logSdk("BiddingManagerWow html cache success");
                                }

                                if (htmlLoadStatus.containsKey(url)){
                                    htmlLoadStatus.put(url,true);
                                }
                            }

                        }

                    });

        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Returns the text of the first match, or null when nothing matches; the loop exits after the
     * first find. The lookbehind and lookahead in the caller's pattern keep only the attribute
     * value in group 0.
     */
    private String findMatch(String regex, String data) {
        String result = null;
        Matcher mc = Pattern.compile(regex).matcher(data);
        while (mc.find()) {

            result = mc.group(0);

            break;
        }
        return result;
    }

    /**
     * Replaces any earlier record for the placement.
     */
    private void cacheAdInfo(String pid, AdRecord adInfo){
        adInfos.put(pid,adInfo);
    }

    public void setInterstitialListener(String pid, OnInterstitialShowListener listener){
        SdkLog.logSdk("BiddingManagerset show listener pid:"+pid+",listener:"+listener);
        interstitialListeners.put(pid,listener);
    }

    public void setRewardedListener(String pid, OnRewardedVideoShowListener listener){
        SdkLog.logSdk("BiddingManagerset show listener pid:"+pid+",listener:"+listener);
        rewardedListeners.put(pid,listener);
    }

    /**
     * Returns null when no listener has been registered for the placement.
     */
    public OnInterstitialShowListener getInterstitialListener(String pid){
        SdkLog.logSdk("BiddingManagerget show listener pid:"+pid);
        return interstitialListeners.get(pid);
    }

    public OnRewardedVideoShowListener getRewardedListener(String pid){
        SdkLog.logSdk("BiddingManagerget show listener pid:"+pid);
        return rewardedListeners.get(pid);
    }

    /**
     * Returns null until judgeWinner has run for the placement at least once.
     */
    public AdRecord getAdInfo(String pid){
        if (adInfos.containsKey(pid)){
            return adInfos.get(pid);
        }

        return null;
    }

    /**
     * Same as judgeWinner with a timeout cost of -1, so it also stores the resulting record in
     * adInfos.
     */
    public AdRecord getWinner(String pid){
        return judgeWinner(pid,-1);
    }


    /**
     * Returns true only when prebid is enabled and a DSP entry is cached. When it is enabled but
     * nothing is cached, it starts an async prebid and returns false; requestPrebid drops that
     * call if one is already in flight. Polling this method therefore keeps the cache filled.
     */
    public boolean isBidReady(String pid){
        if (!isNoxPreBidEnable(pid)){
            return false;
        }else if (SourceCacheManager.getInstance().hasEntry(pid)){
            return true;
        }else {
            requestPrebidAsync(
                    pid, getAdSize(pid)
            );

            return false;
        }
    }

    /**
     * Returns true when no refresh timer is registered for the placement.
     */
    public boolean isNoPendingTimeout(String pid){
        if (timeoutTasks.containsKey(pid)){
            return false;
        }else {
            return true;
        }
    }

    /**
     * Schedules a prebid for 30000 ms (30 s) later. The task removes itself from the map before it
     * requests, so isNoPendingTimeout becomes true again. Close handlers that find a pending timer
     * cancel it and request at once instead of waiting.
     */
    public void startTimeout(final String pid){
        // An earlier timer of the placement is dropped, so only the latest one can fire.
        cancelTimeout(pid);

        Runnable task=new Runnable() {
            @Override
            public void run() {
               cancelTimeout(pid);

                requestPrebidAsync(pid,getAdSize(pid));
            }
        };

        timeoutTasks.put(pid,task);

        if (handler==null){
            handler=new Handler();
        }

        handler.postDelayed(task,30000L);

    }

    /**
     * Removes both the queued Runnable and the map entry; it does nothing for a placement that has
     * no timer. It is called before scheduling a new timer and from inside the firing task.
     */
    public void cancelTimeout(String pid){
        if (timeoutTasks.containsKey(pid)){
            Runnable runnable=timeoutTasks.get(pid);

            if (runnable!=null){
                if (handler!=null){
                    handler.removeCallbacks(runnable);
                }
            }

            timeoutTasks.remove(pid);
        }
    }


    /**
     * The size comes from the stored PrebidRequest, converted from dp to px; with no stored size,
     * both dimensions are WRAP_CONTENT. It creates the web view, wires the listener, adds the view
     * centered and loads the raw HTML. Any exception, including an empty ad list, ends in
     * onBannerError(-1, "show exception").
     */
    private void showBannerHtml(final String pid, SDKBidResponseEntity entityResponse, NoxBannerView bannerView, final OnBannerShowListener listener) {
        SdkLog.logSdk("[Bidding] for "+pid+",show dsp banner ad by telnono");
        try {
            final AdSize adSize=getAdSize(pid);
            int bannerWidth =  ViewGroup.LayoutParams.WRAP_CONTENT, bannerHeight =  ViewGroup.LayoutParams.WRAP_CONTENT;
            if (adSize!=null){
                bannerWidth= (int)DensityUtils.dpToPx(bannerView.getContext(), adSize.getWidth());
                bannerHeight= (int)DensityUtils.dpToPx(bannerView.getContext(), adSize.getHeight());
            }

            final OfflineAd ad=entityResponse.getAdDatas().get(0);

            String requestId=entityResponse.getRequestId();

            ad.setRequestId(requestId);

            String deepLink=ad.getDeeplink();

            // A null web view is reported as an error, and nothing is added to the banner.
            DspHtmlWebView webView= DspWebViewHelper.create(bannerView.getContext(),pid,requestId,deepLink,false,"show");

            if (webView==null){
                if (listener!=null){
                    listener.onBannerError(-1,"create webview failed");
                }
                return;
            }

            // On impression, revenue built from the ad's price is reported and the impression is
            // posted through OfflineAdManager before the caller is told. Clicks and errors are
            // only logged and forwarded.
            webView.setOfflineAdShowListener(new AdWebListener() {
                @Override
                public void onAdImpression() {
                    SdkLog.logSdk("[Bidding] for "+pid+",show dsp banner ad,onAdImpression");
                    RevenueTracker.getInstance().reportRevenue(createImpressionEntity(pid,AdFormat.BANNER,ad));

                    OfflineAdManager.getInstance().postImpression(ad);

                    if (listener!=null){
                        listener.onBannerImpression();
                    }
                }

                @Override
                public void onAdClick(String deeplink) {
                    SdkLog.logSdk("[Bidding] for "+pid+",show dsp banner ad,onAdClick");

                    if (listener!=null){
                        listener.onBannerClick();
                    }

                }

                @Override
                public void onAdError(int code, String message) {
                    SdkLog.logSdk("[Bidding] for "+pid+",show dsp banner ad,onAdError code:"+code+",message:"+message);
                    if (listener!=null){
                        listener.onBannerError(code,message);
                    }
                }

            });

            String rawHtml=ad.getAdData();

            RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(bannerWidth,bannerHeight);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            // The web view is attached, centered, to the banner container before the HTML is
            // loaded into it.
            bannerView.addView(webView,params);

            webView.loadHtml(false,rawHtml);
        }catch (Exception e){
            if (listener!=null){
                listener.onBannerError(-1,"show exception");
            }

        }
    }

    /**
     * The request id comes from the DSP entry when one exists and prebid is enabled, in which case
     * SourceCacheManager also refreshes that entry. Otherwise a new UUID without hyphens is used.
     * The record holds the winner fields plus each contender's source and price. It is cached
     * before the platform override below, and because the map holds the same object, the cached
     * record changes too.
     */
    private AdRecord createAdInfo(CachedSourceEntry entry, String pid,AdBase networkAd,
                                  float networkPrice, float dspPrice, CachedSourceEntry dspSourceEntry,
                                  AdBase cachedAd, float cachedPrice, String winnerSource,
                                  String winnerRealSource, float winnerCPM, Object winnerBid) {

        String requestId="";

        if (entry!=null){
            requestId=entry.getRequestId();
        }


        if (TextUtils.isEmpty(requestId)|| !RemoteConfigManager.getInstance().isNoxPreBidEnable(pid)){
            requestId=UUID.randomUUID().toString();
            if (!TextUtils.isEmpty(requestId)){
                requestId=requestId.replace("-","");
            }

        }else {
            SourceCacheManager.getInstance().refreshEntry(pid);
        }

        AdRecord adRecord=new AdRecord();

        adRecord.setAdType(1);
        adRecord.setRequestId(requestId);
        adRecord.setPlacementId(pid);
        adRecord.setWinPlatform(winnerSource);
        adRecord.setWinNetwork(winnerRealSource);
        adRecord.setWinPrice(winnerCPM);
        adRecord.setPayload(winnerBid);

        // The DSP source name and price are filled in only when a DSP entry exists; they are left
        // unset otherwise.
        if (dspSourceEntry!=null){
            adRecord.setDspSource(dspSourceEntry.getSourceName());
            adRecord.setDspPrice(dspPrice);
        }


        if (networkAd!=null){
            adRecord.setWaterfallSource(networkAd.getNetworkSourceName());
            adRecord.setWaterfallAdUnit(networkAd.getSourceId());
        }

        // Set even when networkAd is null; judgeWinner passes 0 in that case and also when a limit
        // zeroed the price.
        adRecord.setWaterfallPrice(networkPrice);

        if (cachedAd!=null){
            adRecord.setThirdSource(cachedAd.getRealSourceName());
            adRecord.setThirdAdUnit(cachedAd.getRealSourceId());
        }

        // As with the network price, this is 0 when no mediation-cached ad exists.
        adRecord.setThirdPrice(cachedPrice);

        cacheAdInfo(pid,adRecord);

        String source=RemoteConfigManager.getInstance().getAdSource(pid);
        // When the placement's configured ad source equals one particular name, the winning
        // platform is cleared on the returned and cached record.
        if (source!=null){
            if (source.equals("TradPlus")){
                adRecord.setWinPlatform(null);
            }
        }

        return adRecord;
    }

    // picks the highest price among the network ad, the dsp bid and the mediation cache
    public AdRecord judgeWinner(String pid, int timeOutCost){
        // The network candidate is whatever NetworkBidManager.getBestAd returns for the given
        // timeout cost; a null result leaves the network price at 0.
        AdBase networkAd= NetworkBidManager.getInstance().getBestAd(pid,timeOutCost);
        float networkPrice;
        String networkSourceName;
        if (networkAd!=null){
            MainContext mainContext=(MainContext) ContextRegistry.getMainContext();
            // With no main context the limit check is skipped and the network CPM is used; once
            // the limit is reached, the network contender counts as 0.
            if (mainContext==null||!RemoteConfigManager.getInstance().isBiddingLimitReached(mainContext.getContext(),pid)){
                networkPrice=networkAd.getCpm();
                // Negative prices are clamped to 0 here and in the two blocks below, so all three
                // compare from a floor of 0.
                if (networkPrice<0.0F){
                    networkPrice=0.0F;
                }
                networkSourceName=networkAd.getNetworkSourceName();
            }else {
                networkSourceName=null;
                networkPrice=0.0F;
            }
        }else {
            networkSourceName=null;
            networkPrice=0.0F;
        }

        CachedSourceEntry dspSourceEntry= SourceCacheManager.getInstance().getEntry(pid);
        float dspPrice;
        String dspSourceName;
        if (dspSourceEntry!=null){
            dspPrice=dspSourceEntry.getPrice();
            if (dspPrice<0.0F){
                dspPrice=0.0F;
            }
            dspSourceName=dspSourceEntry.getSourceName();
        }else {
            dspSourceName=null;
            dspPrice=0.0F;
        }

        AdBase cachedAd= AdCacheManager.getInstance().getAdByType(pid);
        float cachedPrice;
        String realSourceName;
        if (cachedAd!=null){
            // Revenue is per impression and is scaled by 1000 so it compares with the CPM-style
            // prices; for example, a revenue of 0.002 becomes 2.0.
            cachedPrice=(float)(cachedAd.getRevenue()*1000.0);
            if (cachedPrice<0.0F){
                cachedPrice=0.0F;
            }
            realSourceName=cachedAd.getRealSourceName();
            // This check runs only when a cached ad exists. It zeroes the network price so that
            // only the DSP bid and the cached ad compete.
            if (RemoteConfigManager.getInstance().isBidding200Limited(pid)){
                SdkLog.logSdk("BiddingManager 200 bidding limited");
                networkPrice=0.0F;
            }else {
                SdkLog.logSdk("BiddingManager 200 bidding not limited");
            }
        }else {
            realSourceName=null;
            cachedPrice=0.0F;
        }

        Object winnerBid;
        String winnerSource;
        float winnerPrice;
        // Ties go to the DSP bid against both other contenders, and the cached ad wins a tie
        // against the network ad. For example, DSP 1.5, network 1.5, cached 1.0 gives DSP; DSP
        // 1.0, network 2.0, cached 2.0 gives the cached ad.
        if (dspPrice>=networkPrice){
            if (dspPrice>=cachedPrice){
                winnerSource="TelnonoDsp";
                winnerBid=dspSourceEntry;
                realSourceName=dspSourceName;
                winnerPrice=dspPrice;
            }else {
                // The cached ad keeps its own real source name from above, while the platform name
                // comes from remote config.
                winnerSource=RemoteConfigManager.getInstance().getAdSource(pid);
                winnerBid=cachedAd;
                winnerPrice=cachedPrice;
            }
        }else if (networkPrice>cachedPrice){
            winnerBid=networkAd;
            realSourceName=networkSourceName;
            winnerSource="Telnono";
            winnerPrice=networkPrice;
        }else {
            winnerSource=RemoteConfigManager.getInstance().getAdSource(pid);
            winnerBid=cachedAd;
            winnerPrice=cachedPrice;
        }

        // When all three prices are 0, the source names and price are cleared. The winner bid
        // stays as chosen above, which is the DSP entry (possibly null) because 0 >= 0 selects the
        // first branch.
        if (dspPrice==0.0F&&networkPrice==0.0F&&cachedPrice==0.0F){
            winnerSource=null;
            realSourceName=null;
            winnerPrice=0.0F;
        }

        SdkLog.logSdk("[Bidding] for "+pid+",judge win branch win:"+winnerSource+",reason:telnono price("+networkPrice
                +"),dsp price("+dspPrice+"),max price("+cachedPrice+")");

        // dspSourceEntry is passed twice, once as the request-id source and once for the DSP name.
        return createAdInfo(dspSourceEntry,pid,networkAd,networkPrice,dspPrice,dspSourceEntry,cachedAd,cachedPrice,
                winnerSource,realSourceName,winnerPrice,winnerBid);
    }

    /**
     * Shows whatever DSP entry is currently cached for the placement.
     */
    public void showBanner(String pid, NoxBannerView bannerView, OnBannerShowListener listener){
        SdkLog.logSdk("[Bidding] for "+pid+",show dsp banner ad");

        CachedSourceEntry sourceEntry= SourceCacheManager.getInstance().getEntry(pid);

        showBannerWithResult(pid,sourceEntry,bannerView,listener);
    }

    /**
     * The entry's ad must be an SDKBidResponseEntity. The placement's cached entry is removed and
     * a new prebid started before rendering, so the banner uses up the bid even when the caller
     * supplied the entry. Any other case reports onBannerError(-1).
     */
    public void showBannerWithResult(String pid, CachedSourceEntry bestPriceEntry, NoxBannerView bannerView, OnBannerShowListener listener){
        SdkLog.logSdk("[Bidding] for "+pid+",show dsp banner ad with result");

        if (bestPriceEntry!=null){
            Object response=bestPriceEntry.getAd();

            if (response!=null&&response instanceof SDKBidResponseEntity){
                SourceCacheManager.getInstance().removeEntry(pid);

                getInstance().requestPrebidAsync(pid,getInstance().getAdSize(pid));

                showBannerHtml(pid,(SDKBidResponseEntity)response,bannerView,listener);

            }else {
                if (listener!=null){
                    listener.onBannerError(-1,"show error,ad source is not normal");
                }
            }

        }else {
            if (listener!=null){
                listener.onBannerError(-1,"show error,ad source is not normal");
            }
        }
    }


    public void showInterstitial(String pid, OnInterstitialShowListener listener){
        SdkLog.logSdk("[Bidding] for "+pid+",show dsp interstitial ad");

        CachedSourceEntry sourceEntry= SourceCacheManager.getInstance().getEntry(pid);
        showInterstitialWithResult(pid,sourceEntry,listener);
    }

    /**
     * This method does not touch the cache; showBidInterstitial removes the entry once the
     * environment and ad data checks pass.
     */
    public void showInterstitialWithResult(String pid, CachedSourceEntry bestPriceEntry, OnInterstitialShowListener listener){

        SdkLog.logSdk("[Bidding] for "+pid+",show dsp interstitial ad with result");

        if (bestPriceEntry!=null) {
            Object response = bestPriceEntry.getAd();
            if (response != null && response instanceof SDKBidResponseEntity) {


                showBidInterstitial(pid, (SDKBidResponseEntity) response, listener);

            } else {

                SdkLog.logSdk("[Bidding] for " + pid + ",show dsp banner ad with result,error:entity error");

                if (listener != null) {
                    listener.onInterstitialError(-1, "show entity error");
                }
            }
        }else {
            SdkLog.logSdk("[Bidding] for " + pid + ",show dsp banner ad with result,error:entity error");

            if (listener != null) {
                listener.onInterstitialError(-1, "show entity error");
            }
        }
    }

    /**
     * Checks the main context and the ad data, removes the cached entry, then refreshes: an
     * immediate prebid when load-before-show is on, otherwise a 30-second timer. It reports the
     * network status, then sends data type 2 to the VAST path and every other type to the HTML
     * activity.
     */
    private void showBidInterstitial(final String pid, SDKBidResponseEntity response, OnInterstitialShowListener listener){

        SdkLog.logSdk("[Bidding] for "+pid+",show dsp banner ad by telnono");
        MainContext mainContext=(MainContext) ContextRegistry.getMainContext();
        if (mainContext==null||mainContext.getContext()==null){
            SdkLog.logSdk("[Bidding] for "+pid+",show dsp banner ad by telnono,error:env error");

            if (listener!=null){
                listener.onInterstitialError(-1,"env error");
            }
            return;
        }

        if (response.getAdDatas()==null||response.getAdDatas().size()==0){
            SdkLog.logSdk("[Bidding] for "+pid+",show dsp banner ad by telnono,error:ad data null");
            if (listener!=null){
                listener.onInterstitialError(-1,"ad data null");
            }
            return;
        }

        final OfflineAd ad=response.getAdDatas().get(0);

        ad.setRequestId(response.getRequestId());

        // Removal comes before the refresh so the new bid is not hidden by the one being shown.
        SourceCacheManager.getInstance().removeEntry(pid);
        //refresh
        if (RemoteConfigManager.getInstance().isNoxBiddingLoadBeforeShow()){
            requestPrebidAsync(pid,getAdSize(pid));
        }else {

            startTimeout(pid);
        }

        reportDspResult(mainContext.getContext(),pid,ad);

        if (ad.getDataType() ==2){

            showVastInterstitial(pid,ad,listener);
        }else {

            showHtmlInterstitial(mainContext.getContext(),pid,ad,listener);
        }
    }


    /**
     * On the executor, probes ApiUrls.NETWORK_TEST_URL and treats HTTP 200 as reachable. It logs
     * that result together with local connectivity and the device id for the ad's request id. The
     * probe blocks, which is why it runs off the caller's thread.
     */
    private void reportDspResult(final Context context, final String pid, OfflineAd ad) {

        final String requestId=ad.getRequestId();

        Runnable statusTask = new Runnable() {
            @Override
            public void run() {
                String networkUrl = ApiUrls.NETWORK_TEST_URL;
                int statusCode = HttpClient.getInstance().getStatusCode(networkUrl);
                String deviceId = DeviceUtils.getDeviceId(context);

                if (statusCode == 200) {
                    boolean netStatus = NetworkUtils.isNetworkConnected(context);
                    AnalyticsTracker.getInstance().logDspNetworkStatus(pid,requestId, true, netStatus, deviceId, false);
                } else {
                    boolean netStatus = NetworkUtils.isNetworkConnected(context);
                    AnalyticsTracker.getInstance().logDspNetworkStatus(pid,requestId, false, netStatus, deviceId, false);
                }
            }
        };
        TaskExecutor.getInstance().execute(statusTask);
    }

    /**
     * Same probe as reportDspResult, but it logs a preload event; status is "load_start" or
     * "load_finish", and the request id is taken before the task is queued.
     */
    private void reportLoadStatus(final String pid, OfflineAd dspDataEntity, final Context context, final String status, final String detail) {

        final String requestId=dspDataEntity.getRequestId();


        Runnable statusTask = new Runnable() {
            @Override
            public void run() {
                String networkUrl = ApiUrls.NETWORK_TEST_URL;
                int statusCode = HttpClient.getInstance().getStatusCode(networkUrl);
                String deviceId = DeviceUtils.getDeviceId(context);

                if (statusCode == 200) {
                    boolean netStatus = NetworkUtils.isNetworkConnected(context);
                    AnalyticsTracker.getInstance().logResourcePreLoad(pid,requestId, true, netStatus, deviceId, status, detail);
                } else {
                    boolean netStatus = NetworkUtils.isNetworkConnected(context);
                    AnalyticsTracker.getInstance().logResourcePreLoad(pid,requestId, false, netStatus, deviceId, status, detail);
                }
            }
        };

        TaskExecutor.getInstance().execute(statusTask);
    }



    /**
     * The ad's price string is parsed and divided by 1000 to give revenue per impression; for
     * example, "2.5" becomes 0.0025. A null or unparseable price gives 0. BANNER maps to "MREC",
     * INTERSTITIAL to "INTERSTITIAL" and any other format, REWARD included, to an empty string.
     */
    private AdBase createImpressionEntity(String pid, AdFormat format, OfflineAd offlineEntity) {

        AdBase adBase = new AdBase();

        adBase.setPlacementId(pid);
        adBase.setAdId(offlineEntity.getAdId());
        adBase.setNetworkSourceName("Telnono");
        adBase.setRealSourceName("Telnono");
        adBase.setAdFormat(format == AdFormat.BANNER ? "MREC" :
                (format==AdFormat.INTERSTITIAL?"INTERSTITIAL":"")
        );

        try {
            double price = Double.parseDouble(offlineEntity.getPrice());

            adBase.setRevenue(price / 1000);
        } catch (Exception ex) {
            ex.printStackTrace();
            adBase.setRevenue(0);
        }

        adBase.setSourceId(pid);
        adBase.setRealSourceId(pid);
        adBase.setPrecisionType("DSPRETURN");
        adBase.setCurrency("USD");

        return adBase;
    }


    /**
     * Needs the main context and the VAST entity that handleBidResponse sets only after a
     * successful parse; either one missing is reported as error -1. It opens the ad through
     * AgreementManager, and the impression callback reports revenue and show analytics before
     * informing the caller.
     */
    private void showVastInterstitial(String pid, final OfflineAd ad, final OnInterstitialShowListener listener) {
        SdkLog.logSdk("[Bidding] for "+pid+",show dsp interstitial ad by telnono with vast");

        MainContext mainContext=(MainContext) ContextRegistry.getMainContext();
        if (mainContext==null||mainContext.getContext()==null){

            SdkLog.logSdk("[Bidding] for "+pid+",show dsp interstitial ad by telnono with vast,error:env error");

            if (listener!=null){
                listener.onInterstitialError(-1,"env error");
            }
            return;
        }

        final AdInfo2 vastInfo=ad.getVastEntity();

        if (vastInfo ==null){
            SdkLog.logSdk("[Bidding] for "+pid+",show dsp interstitial ad by telnono with vast,error:ad data null");

            if (listener!=null){
                listener.onInterstitialError(-1,"ad data null");
            }
            return;
        }

        AnalyticsTracker.getInstance().logVastShow(pid,vastInfo.getId());

        AgreementManager.getInstance().openAd(mainContext.getContext(), vastInfo, new AdCallback() {

            @Override
            public void onAdStart() {
                AnalyticsTracker.getInstance().logVastAdStart(pid,"bidding");
            }

            @Override
            public void onAdComplete() {
                AnalyticsTracker.getInstance().logVastAdComplete(pid,"bidding");
            }

            @Override
            public void onImpression() {
                RevenueTracker.getInstance().reportRevenue(createImpressionEntity(pid,AdFormat.INTERSTITIAL,ad));

                AnalyticsTracker.getInstance().logBiddingShow(pid,pid);

                AnalyticsTracker.getInstance().logVastImpression(pid,vastInfo.getId());

                SdkLog.logSdk("[Bidding] for "+pid+",telnono show bidding ad interstitial onInterstitialImpression");

                if (listener!=null){
                    listener.onInterstitialImpression();
                }
            }

            @Override
            public void onAdFailed(int errorCode, String errorMsg) {
                AnalyticsTracker.getInstance().logBiddingShowError(pid,pid,errorCode+errorMsg);

                SdkLog.logSdk("[Bidding] for "+pid+",telnono show bidding ad interstitial onInterstitialError code:"+errorCode+",message:"+errorMsg);

                if (listener!=null){
                    listener.onInterstitialError(errorCode,errorMsg);
                }
            }

            @Override
            public void onAdClick(String clickUrl) {

                AnalyticsTracker.getInstance().logBiddingClick(pid,pid);

                AnalyticsTracker.getInstance().logVastClick(pid,clickUrl,"bidding");

                SdkLog.logSdk("[Bidding] for "+pid+",telnono show bidding ad interstitial onInterstitialClick");

                if (listener!=null){
                    listener.onInterstitialClick();
                }
            }

            @Override
            public void onClose() {

                SdkLog.logSdk("[Bidding] for "+pid+",telnono show bidding ad interstitial onInterstitialClose");

                // Nothing to do in this branch, because showBidInterstitial already requested the
                // next bid before showing.
                if (RemoteConfigManager.getInstance().isNoxBiddingLoadBeforeShow()){

                }else {
                    // The timer started at show time is still pending, so it is cancelled and the
                    // refill starts now instead of at 30 s.
                    if (!isNoPendingTimeout(pid)){
                        cancelTimeout(pid);

                        requestPrebidAsync(pid,getAdSize(pid));
                    }
                }

                if (listener!=null){
                    listener.onInterstitialClose();
                }
            }
        });
    }

    /**
     * Stores a wrapping listener under the placement id, replacing any earlier one, then starts
     * DspInterstitialShowActivity with the same id in the placementId extra along with the HTML,
     * deep link and request id. The wrapper reports revenue and analytics and forwards each event
     * to the caller. On close it refills the same way as the VAST path.
     */
    private void showHtmlInterstitial(Context context, final String pid, final OfflineAd ad, final OnInterstitialShowListener listener) {
        SdkLog.logSdk("[Bidding] for "+pid+",show dsp interstitial ad by telnono with html");

        setInterstitialListener(pid, new OnInterstitialShowListener() {

            @Override
            public void onInterstitialImpression() {
                RevenueTracker.getInstance().reportRevenue(createImpressionEntity(pid,AdFormat.INTERSTITIAL,ad));

                AnalyticsTracker.getInstance().logBiddingShow(pid,pid);

                OfflineAdManager.getInstance().postImpression(ad);

                SdkLog.logSdk("[Bidding] for "+pid+",telnono show bidding ad interstitial onInterstitialImpression");


                if (listener!=null){
                    listener.onInterstitialImpression();
                }
            }

            @Override
            public void onInterstitialClick() {
                AnalyticsTracker.getInstance().logBiddingClick(pid,pid);

                SdkLog.logSdk("[Bidding] for "+pid+",telnono show bidding ad interstitial onInterstitialClick");

                if (listener!=null){
                    listener.onInterstitialClick();
                }

            }

            @Override
            public void onInterstitialClose() {

                SdkLog.logSdk("[Bidding] for "+pid+",telnono show bidding ad interstitial onInterstitialClose");


                // Nothing to do in this branch, because the next bid was already requested when
                // the ad was shown.
                if (RemoteConfigManager.getInstance().isNoxBiddingLoadBeforeShow()){

                }else {
                    if (!isNoPendingTimeout(pid)){
                        cancelTimeout(pid);

                        requestPrebidAsync(pid,getAdSize(pid));
                    }
                }

                if (listener!=null){
                    listener.onInterstitialClose();
                }
            }

            @Override
            public void onInterstitialError(int errorCode, String errorMsg) {

                AnalyticsTracker.getInstance().logBiddingShowError(pid,pid,errorCode+errorMsg);

                SdkLog.logSdk("[Bidding] for "+pid+",telnono show bidding ad interstitial onInterstitialError code:"+errorCode+",message:"+errorMsg);


                if (listener!=null){
                    listener.onInterstitialError(errorCode,errorMsg);
                }

            }
        });
        // The activity receives the raw ad HTML and deep link as extras; no preloaded file path is
        // passed.
        String html = ad.getAdData();
        String deepLink = ad.getDeeplink();
        String requestId=ad.getRequestId();
        Intent intent = new Intent(context, DspInterstitialShowActivity.class);
        intent.putExtra("is_offline", false);
        intent.putExtra("request_id",requestId);
        intent.putExtra("ad_html", html);
        intent.putExtra("placementId", pid);
        intent.putExtra("ad_deep_link", deepLink);
        context.startActivity(intent);
    }


    /**
     * A limit of 0 means unlimited. The count is one app-wide value under fixed keys, not a
     * per-placement value, stored with its yyyy-MM-dd date, and a stored date other than today
     * counts as 0. With a limit of 3, a count of 3 dated today returns true, while the same count
     * dated yesterday returns false. A null context or pid returns true.
     */
    public boolean isOverDailyLimit(Context context,String pid) {

        if (context!=null&&pid!=null){
            int showLimit=RemoteConfigManager.getInstance().getDspRewardShowNum(pid);

            if (showLimit==0){
                return false;
            }

            int count=KeyValueStore.getInstance(context).getInt("mmkv_app_config","count",0);
            String date=KeyValueStore.getInstance(context).getString("mmkv_app_config","date","");
            // SimpleDateFormat uses the default time zone, so the count rolls over at local
            // midnight.
            String currentTime = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
            if(!date.equals(currentTime)){
                count=0;
            }

            return count>=showLimit;
        }


        return true;
    }

    /**
     * Starts from 0 on a new day, adds 1 and writes back both the count and today's date. Null
     * arguments are ignored. In this class it is called only from the rewarded start callback.
     */
    public void increaseDailyCount(Context context,String pid) {
        if (context!=null&&pid!=null){
            int count=KeyValueStore.getInstance(context).getInt("mmkv_app_config","count",0);

            String date=KeyValueStore.getInstance(context).getString("mmkv_app_config","date","");

            String currentTime = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
            if(!date.equals(currentTime)){
                count = 0;
            }

            count=count+1;

            KeyValueStore.getInstance(context).putInt("mmkv_app_config","count",count);
            KeyValueStore.getInstance(context).putString("mmkv_app_config","date",currentTime);
        }
    }

    /**
     * Float.parseFloat throws on a null or malformed price, which the caller's catch turns into a
     * failed request. The ad id is a hash of the pid plus the current milliseconds. The new entry
     * replaces any previous one for the placement, and waiters for the pid are then notified.
     */
    private void saveBidResult(String pid, OfflineAd adEntity, SDKBidResponseEntity response){

        CachedSourceEntry cacheEntry=new CachedSourceEntry();

        cacheEntry.setAd(response);
        cacheEntry.setPrice(Float.parseFloat(adEntity.getPrice()));
        cacheEntry.setRequestId(adEntity.getRequestId());
        cacheEntry.setSourceName(adEntity.getBidderName());

        cacheEntry.setAdId(HashUtils.hash(pid + System.currentTimeMillis()));

        SourceCacheManager.getInstance().putEntry(pid,cacheEntry);
        WaitListenerManager.getInstance().notifyWaiting(pid);
    }

    /**
     * Deletes the placement's preload directory under the file cache root; it does nothing without
     * a main context.
     */
    private void clearDspCache(String pid) {

        MainContext mainContext=(MainContext) ContextRegistry.getMainContext();

        if (mainContext!=null&&mainContext.getContext()!=null){
            Context context=mainContext.getContext();
            FileCacheManager.getInstance( context )
                    .deleteDir( FileCacheManager.getInstance( context ).getRootDir() + html_path + pid );
        }
    }

    /**
     * Returns with no callback when there is no main context. The cached entry is removed before
     * its contents are checked, so an entry without a usable ad is dropped. When no ad is present,
     * the method also returns without calling the listener.
     */
    public void showRewardedVideo(final String pid, final OnRewardedVideoShowListener listener){

        MainContext mainContext=(MainContext) ContextRegistry.getMainContext();

        if (mainContext==null||mainContext.getContext()==null){
            return;
        }

        final Context context=mainContext.getContext();

        CachedSourceEntry entry= SourceCacheManager.getInstance().getEntry(pid);
        SDKBidResponseEntity response=null;
        if (entry!=null){
            response= (SDKBidResponseEntity) entry.getAd();
        }



        SourceCacheManager.getInstance().removeEntry(pid);


        if (response!=null){

            List<OfflineAd> ads=response.getAdDatas();



            if (ads!=null&&ads.size()!=0){
                final OfflineAd ad=ads.get(0);

                if (ad!=null){
                    // The wrapper is registered before the activity starts. On start it reports
                    // revenue, increments the daily count checked by isOverDailyLimit, logs the
                    // show and posts the impression before informing the caller.
                    setRewardedListener(pid, new OnRewardedVideoShowListener() {

                        @Override
                        public void onRewardedVideoStart() {
                            RevenueTracker.getInstance().reportRevenue(createImpressionEntity(pid,AdFormat.REWARD,ad));
                            increaseDailyCount(context,pid);

                            AnalyticsTracker.getInstance().logBiddingShow(pid,pid);

                            OfflineAdManager.getInstance().postImpression(ad);

                            SdkLog.logSdk("[Bidding] for "+pid+",telnono show bidding ad rewarded  OnRewardedVideoShowListener");

                            if (listener!=null){
                                listener.onRewardedVideoStart();
                            }
                        }

                        // Playing and finish events are not forwarded to the caller's listener.
                        @Override
                        public void onRewardedVideoPlaying() {

                        }

                        @Override
                        public void onRewardedVideoFinish() {

                        }

                        @Override
                        public void onRewardedVideoClose() {

                            SdkLog.logSdk("[Bidding] for "+pid+",telnono show bidding ad rewarded onRewardedVideoClose");


                            // No timer is started on this path, so when load-before-show is off,
                            // the refill is requested directly on close.
                            if (RemoteConfigManager.getInstance().isNoxBiddingLoadBeforeShow()){

                            }else {
                                requestPrebidAsync(pid,getAdSize(pid));
                            }


                            if (listener!=null){
                                listener.onRewardedVideoClose();
                            }
                        }

                        @Override
                        public void onRewardedVideoError(int errorCode, String errorMsg) {
                            AnalyticsTracker.getInstance().logBiddingShowError(pid,pid,errorCode+errorMsg);

                            SdkLog.logSdk("[Bidding] for "+pid+",telnono show bidding ad rewarded onRewardedVideoError code:"+errorCode+",message:"+errorMsg);


                            if (listener!=null){
                                listener.onRewardedVideoError(errorCode,errorMsg);
                            }
                        }

                        @Override
                        public void onRewardedVideoRewarded(String rewardDesc) {
                            SdkLog.logSdk("[Bidding] for "+pid+",telnono show bidding ad rewarded onRewardedVideoRewarded");

                            if (listener!=null){
                                listener.onRewardedVideoRewarded(rewardDesc);
                            }
                        }

                        @Override
                        public void onRewardedVideoClick() {
                            AnalyticsTracker.getInstance().logBiddingClick(pid,pid);

                            SdkLog.logSdk("[Bidding] for "+pid+",telnono show bidding ad rewarded onRewardedVideoClick");

                            if (listener!=null){
                                listener.onRewardedVideoClick();
                            }
                        }
                    });


                    // Uses the same extras as the HTML interstitial, sent to the rewarded show
                    // activity.
                    Intent intent = new Intent();
                    intent.setClass(context, DspRewardShowActivity.class);
                    intent.putExtra("is_offline", false);
                    intent.putExtra("request_id", ad.getRequestId());
                    intent.putExtra("ad_html", ad.getAdData());
                    intent.putExtra("placementId", pid);
                    intent.putExtra("ad_deep_link", ad.getDeeplink());
                    context.startActivity(intent);
                }

            }
        }

    }

}
