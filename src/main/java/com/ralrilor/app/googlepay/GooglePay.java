/*
 * Wraps the Play Billing client in one shared instance that connects, loads product details,
 * starts purchase flows and reports each outcome as an integer code through
 * GooglePayResultListener. A successful connection queries owned in-app and subscription
 * purchases. Once both lists arrive, rows from the LoseOrder table are verified with the server
 * through PaySdk.checkUpGoogle, matching purchases are consumed, and leftover in-app purchases in
 * the PURCHASED state are consumed. A purchase must start with setupGooglePay, which records the
 * order in purchasingOrderBean and needs product details already cached by queryGoogleSkuDetail.
 * All state sits in fields of the single instance and is shared by the asynchronous callbacks.
 */
package com.ralrilor.app.googlepay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.ralrilor.app.googlepay.listener.GooglePayResultInfo;
import com.ralrilor.app.googlepay.listener.GooglePayResultListener;
import com.ralrilor.app.googlepay.listener.GoogleSkuType;
import com.ralrilor.app.googlepay.sql.dao.LoseOrder;
import com.ralrilor.app.googlepay.sql.manager.LoseOrderMgr;
import com.ralrilor.app.paylibrary.PaySdk;
import com.ralrilor.app.paylibrary.config.ConfigManager;
import com.ralrilor.app.paylibrary.network.BaseCallBack;
import com.ralrilor.app.paylibrary.network.response.entity.CheckupInfo;
import com.ralrilor.app.paylibrary.network.response.entity.GoogleCheckUpInfo;
import com.ralrilor.app.paylibrary.network.response.entity.OrderBean;
import com.ralrilor.app.paylibrary.paysdk.NoxPayBaseCallBack;
import com.ralrilor.app.paylibrary.utils.FirebaseLog;
import com.ralrilor.app.paylibrary.utils.SDKLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the builder's listener in initBillingClient, so results of flows started by
 * launchBillingFlow arrive in onPurchasesUpdated.
 */
public class GooglePay implements PurchasesUpdatedListener {
    private static final String TAG = "[GooglePay]";

    /**
     * volatile is what makes the double-checked locking in getInstance publish a fully constructed
     * instance to other threads.
     */
    private static volatile GooglePay googlePay;
    /**
     * Taken from the first getInstance call only; contexts passed to later calls are ignored.
     */
    private Context mContext;
    /**
     * Null until initBillingClient builds it; endConnection is the only place that sets it back to
     * null.
     */
    private BillingClient mBillingClient;
    /**
     * Kept so that later initBillingClient calls can set the listener on it again without building
     * a second client.
     */
    private BillingClient.Builder builder;
    private GooglePayResultListener googlePayResultListener;
    private NoxPayBaseCallBack noxPayBaseCallBack;
    /**
     * Filled by queryGoogleSkuDetail; getSkuType uses both lists to classify a purchased sku, and
     * a sku missing from both never produces a success result.
     */
    private List<String> inAppSKUS = new ArrayList<>();
    private List<String> subsSKUS = new ArrayList<>();
    /**
     * Keyed by sku. It holds copies of orders whose purchase is pending (state 2) or that the
     * server answered with 10005, so a later onPurchasesUpdated for that sku is matched to the
     * right order instead of to purchasingOrderBean.
     */
    private Map<String, OrderBean> pendingOrderMap = new HashMap<>();
    /**
     * The no-argument Handler binds to the looper of the thread that first calls getInstance;
     * reconnect and consume retries are posted to it.
     */
    private Handler retryHandler = new Handler();
    /**
     * Counts disconnect retries; it is only ever incremented, so at most ten reconnects are
     * scheduled over the life of the instance.
     */
    private int connectNum = 0;
    /**
     * Makes handleLoseOrder run once per instance; nothing in this class resets it.
     */
    private boolean isHandleLoseOrder = false;
    /**
     * Set by setupGooglePay and read by onPurchasesUpdated to attach the store result to the order
     * that started the flow.
     */
    private OrderBean purchasingOrderBean;
    /**
     * Set false when a consume starts and true once an outcome is settled; retry paths check it so
     * an outcome is not reported twice.
     */
    private boolean isConsumed = false;
    /**
     * Shared by every consume started through the public consumePurchase; it is reset to 0 only
     * when the retry limit is reached.
     */
    private int consumeRetryTimes = 0;
    private Map<String, SkuDetails> googleSkuDetailsMap = new HashMap<>();
    /**
     * Both lists are appended to on every successful queryPurchase and shrink only through
     * getLosePurchaseByOrderId.
     */
    private List<Purchase> loseInappPurchaseList = new ArrayList<>();
    private List<Purchase> loseSubsPurchaseList = new ArrayList<>();
    /**
     * Each flag is set by its own successful query; handleLoseOrder runs only once both are true.
     */
    private boolean isQueryInappFinish = false;
    private boolean isQuerySubsFinish = false;
    /**
     * Token of an existing subscription. purchase() adds replacement parameters whenever it is
     * non-empty, whatever kind of product is being bought.
     */
    private String purchaseToken;
    /**
     * Once true, queryGoogleSkuDetail returns at once and disconnects no longer schedule
     * reconnects.
     */
    private boolean hasQueryDetailSuccess;

    private GooglePay(Context context) {
        mContext = context;
    }

    /**
     * Double-checked locking: the unsynchronized check avoids the lock after creation, and the
     * second check stops two threads from both constructing.
     */
    public static GooglePay getInstance(Context context) {
        if (null == googlePay) {
            synchronized (GooglePay.class) {
                if (null == googlePay) {
                    googlePay = new GooglePay(context);
                }
            }
        }
        return googlePay;
    }

    /**
     * Both listeners are replaced on every call. A client that already exists gets a new
     * connection attempt only while isReady() returns false.
     */
    public void initGooglePay(GooglePayResultListener googlePayResultListener, NoxPayBaseCallBack noxPayBaseCallBack) {
        this.googlePayResultListener = googlePayResultListener;
        this.noxPayBaseCallBack = noxPayBaseCallBack;
        if (mBillingClient == null) {
            initBillingClient(mContext);
        } else {
            if (!mBillingClient.isReady()) {
                startConnection();
            }
        }
    }

    /**
     * With no client, initBillingClient builds one and calls back here. With a client, a
     * connection is requested only when it is not ready, so repeated calls while connected do
     * nothing.
     */
    public void startConnection() {
        SDKLog.log(TAG, "startConnection start");
        if (mBillingClient == null) {
            initBillingClient(mContext);
        } else {
            if (!mBillingClient.isReady()) {
                mBillingClient.startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(BillingResult billingResult) {
                        SDKLog.log(TAG, "startConnection result:" + billingResult.getResponseCode());
                        // Code 0 is the library's OK. The listener gets 6, and both owned-purchase
                        // queries start, which drive lost-order recovery.
                        if (billingResult.getResponseCode() == 0) {
                            if (googlePayResultListener != null) {
                                googlePayResultListener.payResult(6, null);
                            }
                            // The two queries finish in either order; each sets its own flag, and
                            // whichever completes second triggers handleLoseOrder.
                            queryPurchaseInApp();
                            queryPurchaseSubs();
                        } else {
                            if (googlePayResultListener != null) {
                                Log.e("demoPayLog", "connectFailCode====>" + billingResult.getResponseCode() + "connectFailMsg===>" + billingResult.getDebugMessage());
                                googlePayResultListener.payResult(-6, null);
                            }
                        }
                    }

                    @Override
                    public void onBillingServiceDisconnected() {
                        SDKLog.log(TAG, "startConnection disconnect");
                        // After product details have loaded once, no reconnect is scheduled; later
                        // work reconnects on demand through isConnected(true).
                        if (hasQueryDetailSuccess) {
                            return;
                        }
                        // Linear backoff: the delay is connectNum × 2000 ms, so the first retry
                        // waits 2 s and the tenth waits 20 s. The eleventh disconnect schedules
                        // nothing.
                        connectNum += 1;
                        if (connectNum > 10) return;
                        if (mContext == null) return;
                        retryHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // With an existing client, this only re-sets the listener and then
                                // calls startConnection on the same client.
                                initBillingClient(mContext);
                            }
                        }, connectNum * 1000 * 2);
                    }
                });
            }
        }
    }

    /**
     * Acts only when the client is ready. Nulling the field makes the next use build a fresh
     * client; a client that is not ready is left as it is.
     */
    public void endConnection() {
        if (mBillingClient != null && isConnected(false)) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
    }

    /**
     * The client is built once under the class lock; later calls only repeat builder.setListener(this). It
     * always ends in startConnection, which does nothing while isReady() is true. No loop occurs because
     * startConnection calls back here only when mBillingClient is null.
     */
    private void initBillingClient(Context context) {
        // Same double-checked pattern as getInstance, so two concurrent callers cannot build two
        // clients.
        if (null == mBillingClient) {
            synchronized (GooglePay.class) {
                if (null == mBillingClient) {
                    builder = BillingClient.newBuilder(context);
                    // Allows flows to return purchases in the pending state (state 2), which
                    // onPurchasesUpdated handles separately.
                    builder.enablePendingPurchases();
                    mBillingClient = builder.setListener(this).build();
                } else {
                    builder.setListener(this);
                }
            }
        } else {
            builder.setListener(this);
        }
        startConnection();
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // The loop returns after the first purchase it can classify. Only that one is reported;
        // purchases with no known sku are tracked and skipped.
        SDKLog.log(TAG, "onPurchasesUpdated result:" + billingResult.getResponseCode());
        if (googlePayResultListener == null) return;
        // A zero code with a null or empty list is not handled here; it falls through to the final
        // branch and is reported as -2.
        if (billingResult.getResponseCode() == 0 && purchases != null && purchases.size() > 0) {
            GooglePayResultInfo googlePayResultInfo;
            String skuType;
            for (Purchase purchase : purchases) {
                // Only the first entry of getSkus() is treated as the sku.
                String sku = purchase.getSkus().get(0);
                // State 2 is PENDING. The order is stored under the sku so the later completion
                // finds it, the listener gets -13, and the method returns.
                if (2 == purchase.getPurchaseState()) {
                    if (purchasingOrderBean != null) {
                        purchasingOrderBean.setThirdOrderNum(purchase.getOrderId());
                        // The JSON round trip yields a separate object, so a later setupGooglePay
                        // that replaces purchasingOrderBean does not change the stored copy.
                        OrderBean mOrderBean = OrderBean.parseOrderBean(purchasingOrderBean.toJsonString());
                        if (!TextUtils.isEmpty(sku)) {
                            pendingOrderMap.put(sku, mOrderBean);
                        }
                    }
                    FirebaseLog.getInstance().trackIAPSystemPayStatus(0,
                            purchasingOrderBean.getPlacementId(), purchasingOrderBean, "-1 pay pending");
                    // Pending results are tagged SKUTYPE_INAPP and carry purchasingOrderBean
                    // together with the store's order id and token.
                    googlePayResultInfo = new GooglePayResultInfo(purchasingOrderBean.getPlacementId(),
                            GoogleSkuType.SKUTYPE_INAPP, purchasingOrderBean.getOrderNum(),
                            purchase.getOriginalJson(), "", purchase.getOrderId(), purchase.getPurchaseToken(), purchase.getDeveloperPayload(), purchase.getSignature(),
                            purchasingOrderBean);
                    googlePayResultListener.payResult(-13, googlePayResultInfo);
                    return;
                }
                // A stored pending order wins over purchasingOrderBean. For example, if sku A was
                // pending and a flow for B was then started, A's completion uses A's stored order,
                // not B's.
                OrderBean mOrderBean;
                if (pendingOrderMap.containsKey(sku)) {
                    mOrderBean = pendingOrderMap.get(sku);
                } else {
                    mOrderBean = purchasingOrderBean;
                }
                // The entry is removed whichever order was used, so each pending match is consumed
                // once.
                pendingOrderMap.remove(sku);
                // A blank OrderBean stands in when neither source has an order, so the tracking
                // calls below still get an object.
                if (mOrderBean == null) mOrderBean = new OrderBean();
                // skuType stays null when the sku is in neither list, for example before
                // queryGoogleSkuDetail has run; such a purchase reaches only the tracking call at
                // the end of the loop.
                if (sku != null && (skuType = getSkuType(sku)) != null) {
                    mOrderBean.setThirdOrderNum(purchase.getOrderId());
                    FirebaseLog.getInstance().trackIAPSystemPayStatus(1, mOrderBean.getPlacementId(), mOrderBean, "success");
                    if (skuType.equals("inapp")) {
                        SDKLog.log(TAG, "onPurchasesUpdated inapp success");
                        googlePayResultInfo = new GooglePayResultInfo(mOrderBean.getPlacementId(),
                                GoogleSkuType.SKUTYPE_INAPP, mOrderBean.getOrderNum(),
                                purchase.getOriginalJson(), "", purchase.getOrderId(), purchase.getPurchaseToken(), purchase.getDeveloperPayload(), purchase.getSignature(),
                                mOrderBean);
                        googlePayResultListener.payResult(2, googlePayResultInfo);
                        return;
                    } else if (skuType.equals("subs")) {
                        SDKLog.log(TAG, "onPurchasesUpdated subs success");
                        // The purchase token is stored under the sku through SPUtils, apparently
                        // so a later subscription change can supply it as the old token.
                        SPUtils.getInstance().put(purchase.getSkus().get(0), purchase.getPurchaseToken());
                        String orderId = purchase.getOrderId();
                        // For an order id like "abc..1", arr[0] is "abc" and is passed as the
                        // fifth argument; an id without ".." passes an empty string instead.
                        String[] arr = orderId.split("\\.\\.");
                        googlePayResultInfo = new GooglePayResultInfo(mOrderBean.getPlacementId(),
                                GoogleSkuType.SKUTYPE_SUBS, mOrderBean.getOrderNum(),
                                purchase.getOriginalJson(), orderId.contains("..") ? arr[0] : "", orderId,
                                purchase.getPurchaseToken(), purchase.getSignature(), mOrderBean);
                        googlePayResultListener.payResult(2, googlePayResultInfo);
                        return;
                    }
                }
                FirebaseLog.getInstance().trackIAPSystemPayStatus(0,
                        mOrderBean.getPlacementId(), mOrderBean, "-1 no sku or skuType");
            }
        } else if (billingResult.getResponseCode() == 1) {
            SDKLog.log(TAG, "onPurchasesUpdated failed code:" + billingResult.getResponseCode());
            FirebaseLog.getInstance().trackIAPSystemPayStatus(0,
                    purchasingOrderBean.getPlacementId(), purchasingOrderBean, "-15 user cancel");
            googlePayResultListener.payResult(-15, purchasingOrderBean);
        } else {
            SDKLog.log(TAG, "onPurchasesUpdated failed code:" + billingResult.getResponseCode());
            FirebaseLog.getInstance().trackIAPSystemPayStatus(0,
                    purchasingOrderBean.getPlacementId(), purchasingOrderBean, billingResult.getResponseCode() + ":-2 buy failed");
            googlePayResultListener.payResult(-2, purchasingOrderBean);
        }
    }

    /**
     * The in-app list is checked first, so a sku present in both lists counts as "inapp". Null
     * means neither list has it.
     */
    private String getSkuType(String sku) {
        if (inAppSKUS.contains(sku)) {
            return "inapp";
        } else {
            if (subsSKUS.contains(sku)) {
                return "subs";
            }
        }
        return null;
    }

    /**
     * When the client is not ready, isConnected(true) starts a connection and the runnable is
     * neither run nor kept, so the caller has to call again after connecting.
     */
    private void executeServiceRequest(Runnable runnable) {
        if (isConnected(true)) {
            runnable.run();
        }
    }

    /**
     * Returns true only when the client exists and isReady() is true. With needConnect, a connection
     * attempt starts, but this call still returns false.
     */
    public boolean isConnected(boolean needConnect) {
        if (mBillingClient == null) {
            if (needConnect) {
                initBillingClient(mContext);
            }
        } else {
            if (mBillingClient.isReady()) {
                return true;
            } else {
                if (needConnect) {
                    initBillingClient(mContext);
                }
            }
        }
        return false;
    }

    /**
     * When the client is not ready on entry, nothing runs and callBack is never invoked. After one
     * successful query, any later call returns early here, including a call for the other sku
     * type, whose list then stays as it was.
     */
    public void queryGoogleSkuDetail(ArrayList<String> skuids, String skuType, NoxPayBaseCallBack callBack) {
        SDKLog.log(TAG, "queryGoogleSkuDetail start skuids:" + skuids);
        if (hasQueryDetailSuccess) {
            SDKLog.log(TAG, "queryGoogleSkuDetail end has query succeed");
            return;
        }
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                // Readiness is checked again inside the runnable; if that check fails, -6 goes to
                // the callback and nothing is queried.
                if (!isConnected(true)) {
                    SDKLog.log(TAG, "queryGoogleSkuDetail disconnect");
                    FirebaseLog.getInstance().trackProductListFetchStatus(0, skuType, skuids.toString(), "not connect in googlepay");
                    if (callBack != null) {
                        callBack.queryResult(-6, null);
                    }
                    return;
                }
                // Any type other than "inapp" replaces subsSKUS. The ids are registered before the
                // query returns, so getSkuType recognises them even if the query fails.
                if (skuType.equals("inapp")) {
                    inAppSKUS.clear();
                    inAppSKUS.addAll(skuids);
                } else {
                    subsSKUS.clear();
                    subsSKUS.addAll(skuids);
                }
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(skuids).setType(skuType);
                mBillingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
                        SDKLog.log(TAG, "queryGoogleSkuDetail result:" + billingResult.getResponseCode() + ",list:" + (list == null ? "" : list.toString()));
                        // With a null callBack the response is only logged: the success flag is
                        // not set and nothing is cached.
                        if (callBack != null) {
                            // Ids are collected only for the tracking label; an empty or null list
                            // gives "[]".
                            List<String> skuIds = new ArrayList<>();
                            if (list != null && list.size() > 0) {
                                for (SkuDetails skuDetails : list) {
                                    skuIds.add(skuDetails.getSku());
                                }
                            }
                            if (billingResult.getResponseCode() == 0) {
                                //查询Sku信息成功
                                hasQueryDetailSuccess = true;
                                // Caches each detail by sku for setupGooglePay and pushes its name
                                // and price to ConfigManager.
                                saveGoogleSkuDetails(list);
                                FirebaseLog.getInstance().trackProductListFetchStatus(1, skuType, skuIds.toString(), "success");
                                callBack.queryResult(1, list);
                            } else {
                                //查询Sku信息失败
                                int failCode = billingResult.getResponseCode();
                                String failMsg = billingResult.getDebugMessage();
                                Log.e("demoPayLog","failCode===>" + failCode + failMsg);
                                FirebaseLog.getInstance().trackProductListFetchStatus(0, skuType, skuIds.toString(), failCode + failMsg);
                                callBack.queryResult(-1, null);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Details are keyed by getSku(), so a repeated key overwrites the earlier entry.
     */
    private void saveGoogleSkuDetails(List<SkuDetails> list) {
        // A null or empty list leaves both the cache and ConfigManager untouched.
        if (list == null || list.size() == 0) return;
        SDKLog.log(TAG, "saveGoogleSkuDetails");
        for (SkuDetails skuDetails : list) {
            googleSkuDetailsMap.put(skuDetails.getSku(), skuDetails);
            fillGoodsList(skuDetails);
        }
    }

    /**
     * A non-empty "name" from the JSON returned by getOriginalJson() overrides getTitle(). On a parse failure, getTitle() is
     * kept.
     */
    private void fillGoodsList(SkuDetails details) {
        String googleSku = details.getSku();
        String googleCurrency = details.getPriceCurrencyCode();
        // Price in micros, where one currency unit is 1,000,000 micros; for example, 1990000 is
        // 1.99 in the currency from getPriceCurrencyCode.
        long googlePrice = details.getPriceAmountMicros();
        String googleSkuName = details.getTitle();
        SDKLog.log(TAG, "fillGoodsList googleSku:" + googleSku + ",googleCurrency:" + googleCurrency + ",googlePrice:" + googlePrice + ",googleSkuName:" + googleSkuName);
        String googleFormattedPrice = details.getPrice();

        try {
            //解析背后的的name
            JSONObject jsonObject = new JSONObject(details.getOriginalJson());
            // optString returns an empty string when "name" is absent, so the title stays in that
            // case.
            String skuName = jsonObject.optString("name");
            if (!TextUtils.isEmpty(skuName)) {
                googleSkuName = skuName;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        SDKLog.log(TAG, "fillGoodsList googleSkuName:" + googleSkuName + ",googleFormattedPrice:" + googleFormattedPrice);
        // Placement info is keyed by the sku and gets the resolved name, micros price, currency
        // code and formatted price string.
        ConfigManager.getInstance().updatePlacementInfo(googleSkuName,googleSku,googlePrice,googleCurrency,googleFormattedPrice);
    }

    /**
     * Runs only when the client is ready, and does not retry itself; the successful-connection
     * path in startConnection calls it again.
     */
    public void queryPurchase(String skuType) {
        SDKLog.log(TAG, "queryPurchase start type:" + skuType);
        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.queryPurchasesAsync(skuType, new PurchasesResponseListener() {
                @Override
                public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                    SDKLog.log(TAG, "queryPurchase result:" + billingResult.getResponseCode() + ",skuType:" + skuType + ",list:" + list);
                    // On a non-zero code the matching finish flag stays false, so lost-order
                    // handling waits for a later successful query of that type.
                    if (billingResult.getResponseCode() == 0) {
                        if (skuType.equals("inapp")) {
                            //应用内购买的补单
                            SDKLog.log(TAG, "queryPurchase done inapp");
                            loseInappPurchaseList.addAll(list);
                            isQueryInappFinish = true;
                        } else if (skuType.equals("subs")) {
                            SDKLog.log(TAG, "queryPurchase done subs");
                            loseSubsPurchaseList.addAll(list);
                            isQuerySubsFinish = true;
                        }
                        // Reached by whichever of the two queries completes second.
                        if (isQueryInappFinish && isQuerySubsFinish) {
                            SDKLog.log(TAG, "queryPurchase done handle lose order");
                            //已经查询完应用内商品和订阅，处理本地表订单信息
                            handleLoseOrder();
                        }
                    }
                }
            });
        } else {
            SDKLog.log(TAG, "queryPurchase is not ready");
        }
    }

    public void queryPurchaseInApp() {
        queryPurchase("inapp");
    }

    public void queryPurchaseSubs() {
        queryPurchase("subs");
    }

    /**
     * Rows with status 2 are deleted. Every other row is sent to checkUpGoogle, and only the row
     * at the last index gets isEnd true, which later leads to dealLeftPurchases. For rows with
     * statuses [3, 2, 3], row 0 is checked with false, row 1 is deleted and row 2 is checked with
     * true. For [3, 2], the last row is deleted, so no row gets isEnd.
     */
    private void handleLoseOrder() {
        if (isHandleLoseOrder) return;
        isHandleLoseOrder = true;
        List<LoseOrder> loseOrderList = LoseOrderMgr.queryAllData();
        // With no stored rows, leftover in-app purchases are consumed right away.
        if (loseOrderList != null && loseOrderList.size() > 0) {
            for (int i = 0; i < loseOrderList.size(); i++) {
                LoseOrder loseOrder = loseOrderList.get(i);
                int status = loseOrder.getOrderStatus();
                if (2 == status) {
                    LoseOrderMgr.deleteOrder(loseOrder);
                } else if (i == loseOrderList.size() - 1) {
                    //是最后一条，需要处理Google的补单信息
                    checkUpGoogle(loseOrder, true);
                } else {
                    checkUpGoogle(loseOrder, false);
                }
            }
        } else {
            //查询Google里的补单信息，进行消耗操作
            dealLeftPurchases();
        }
    }

    @SuppressLint("WrongConstant")
    public void checkUpGoogle(LoseOrder loseOrder, boolean isEnd) {
        SDKLog.log(TAG, "checkUpGoogle start");
        if (loseOrder == null) {
            SDKLog.log(TAG, "checkUpGoogle no order info");
            dealLeftPurchases();
            return;
        }
        try {
            Purchase tempPurchase = null;
            OrderBean orderBean = null;
            // Only status 3 rows are matched to a store purchase; other rows are verified with
            // whatever purchase data they already hold.
            if (3 == loseOrder.getOrderStatus()) {
                //按商品id匹配未消耗的应用内购买
                for (Purchase purchase : loseInappPurchaseList) {
                    String sku = purchase.getSkus().get(0);
                    // Parsed again for each purchase; the first purchase whose first sku equals
                    // the row's product id is used.
                    OrderBean parseBean = OrderBean.parseOrderBean(loseOrder.getOrderData());
                    if (parseBean != null && sku.equals(parseBean.getProductId())) {
                        tempPurchase = purchase;
                        orderBean = parseBean;
                        break;
                    }
                }
                // The store order id and JSON replace the row's transaction id and purchase data,
                // and the order id is also written into the stored order JSON. The server call
                // below uses these values.
                if (tempPurchase != null) {
                    loseOrder.setTransactionId(tempPurchase.getOrderId());
                    loseOrder.setPurchaseData(tempPurchase.getOriginalJson());
                    orderBean.setThirdOrderNum(tempPurchase.getOrderId());
                    loseOrder.setOrderData(orderBean.toJsonString());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        String placementId = loseOrder.getPlacementId();
        FirebaseLog.getInstance().trackCheckUpStatus("lose", -1, placementId, OrderBean.parseOrderBean(loseOrder.getOrderData()), 0, "start");
        // Asynchronous; exactly one of onFail or onSuccess settles this row.
        PaySdk.checkUpGoogle(placementId, loseOrder.getVipType(),
                loseOrder.getPurchaseData(), loseOrder.getTransactionId(), loseOrder.getUserToken(),
                loseOrder.getUserId(),loseOrder.getServiceOrderNum(),
                new BaseCallBack<GoogleCheckUpInfo>() {
                    @Override
                    public void onFail(int code, String msg) {
                        super.onFail(code, msg);
                        SDKLog.log(TAG, "checkUpGoogle failed code:" + code + ",message:" + msg);
                        FirebaseLog.getInstance().trackCheckUpStatus("lose", 0, placementId,
                                OrderBean.parseOrderBean(loseOrder.getOrderData()), 0, code + msg);
                        // The listed server codes delete the row. 10005 and 10402 act as shown
                        // below, and any other code leaves the row in the table.
                        switch (code) {
                            case 10001:
                            case 10002:
                            case 40001:
                            case 40004:
                            case 40005:
                            case 40013:
                                LoseOrderMgr.deleteOrder(loseOrder);
                                break;
                            // The order goes into pendingOrderMap only when its product id has no
                            // entry yet, so a later onPurchasesUpdated for that sku is matched to
                            // this order.
                            case 10005:
                                OrderBean productInfo = OrderBean.parseOrderBean(loseOrder.getOrderData());
                                if (productInfo != null) {
                                    String productId = productInfo.getProductId();
                                    if (!pendingOrderMap.containsKey(productId)) {
                                        pendingOrderMap.put(productId, productInfo);
                                    }
                                }
                                break;
                            // The row's details are handed to noxPayBaseCallBack with code -8; the
                            // row stays in the table.
                            case 10402:
                                if (noxPayBaseCallBack != null) {
                                    CheckupInfo checkupInfo = new CheckupInfo();
                                    checkupInfo.setVipType(loseOrder.getVipType());
                                    checkupInfo.setServiceOrderNum(loseOrder.getServiceOrderNum());
                                    checkupInfo.setTransactionId(loseOrder.getTransactionId());
                                    checkupInfo.setPurchaseData(loseOrder.getPurchaseData());
                                    checkupInfo.setOrderBean(OrderBean.parseOrderBean(loseOrder.getOrderData()));
                                    noxPayBaseCallBack.queryResult(-8, checkupInfo);
                                }
                                break;
                        }
                    }

                    @Override
                    public void onSuccess(GoogleCheckUpInfo googleCheckUpInfo) {
                        SDKLog.log(TAG, "checkUpGoogle success :" + googleCheckUpInfo.toString());
                        FirebaseLog.getInstance().trackCheckUpStatus("lose", 1, placementId,
                                OrderBean.parseOrderBean(loseOrder.getOrderData()), 0, "success");
                        // This is the transaction id set from the matched purchase above, or the
                        // one already stored in the row.
                        String orderId = loseOrder.getTransactionId();
                        CheckupInfo checkupInfo = new CheckupInfo();
                        checkupInfo.setVipType(loseOrder.getVipType());
                        checkupInfo.setServiceOrderNum(loseOrder.getServiceOrderNum());
                        checkupInfo.setTransactionId(loseOrder.getTransactionId());
                        checkupInfo.setPurchaseData(loseOrder.getPurchaseData());
                        checkupInfo.setOrderBean(OrderBean.parseOrderBean(loseOrder.getOrderData()));
                        // With a matching stored purchase the server verified (status 0), the
                        // row's fate depends on the consume response; an unverified one is not
                        // consumed and its row stays. Without one, the row is deleted only when the
                        // server status is 0.
                        if (!TextUtils.isEmpty(orderId)) {
                            //消耗掉商品
                            Purchase tempPurchase = getLosePurchaseByOrderId(orderId);
                            if (tempPurchase != null && googleCheckUpInfo.getStatus() == 0) {
                                //进行消耗查询到的Orderid
                                consumePurchase(tempPurchase, loseOrder, checkupInfo, true, isEnd);
                            } else {
                                if (googleCheckUpInfo.getStatus() == 0) {
                                    LoseOrderMgr.deleteOrder(loseOrder);
                                }
                            }
                        } else if (googleCheckUpInfo.getStatus() == 0) {
                            LoseOrderMgr.deleteOrder(loseOrder);
                        }
                    }
                });
    }

    /**
     * Searches the in-app list first, then the subscription list. Removing inside the for-each is
     * safe only because the method returns at once, before the iterator advances. Returns null
     * when neither list matches.
     */
    private Purchase getLosePurchaseByOrderId(String orderId) {
        Purchase tempPurchase = null;
        for (Purchase purchase : loseInappPurchaseList) {
            if (TextUtils.equals(purchase.getOrderId(), orderId)) {
                tempPurchase = purchase;
                loseInappPurchaseList.remove(tempPurchase);
                return tempPurchase;
            }
        }
        for (Purchase purchase : loseSubsPurchaseList) {
            if (TextUtils.equals(purchase.getOrderId(), orderId)) {
                tempPurchase = purchase;
                loseSubsPurchaseList.remove(tempPurchase);
                return tempPurchase;
            }
        }
        return tempPurchase;
    }

    /**
     * handlePurchase acts only on in-app entries whose getPurchaseState() is 1. Subscription entries pass through
     * unchanged.
     */
    private void dealLeftPurchases() {
        // consumePurchase only starts an asynchronous request, so the lists are not modified while
        // these loops iterate.
        for (Purchase purchase : loseInappPurchaseList) {
            handlePurchase(purchase, "inapp");
        }

        for (Purchase purchase : loseSubsPurchaseList) {
            handlePurchase(purchase, "subs");
        }
    }

    /**
     * The value passed as orderId is what the consume request uses as the purchase token. With
     * isCallback false, nothing is reported: the response only sets isConsumed. On success, the
     * LoseOrder row rebuilt from checkupInfo is deleted and the listener gets 5.
     */
    public void consumePurchase(String userToken, String developerPayload, String orderId, CheckupInfo checkupInfo, boolean isCallback) {
        SDKLog.log(TAG, "consumePurchase 111111 start");
        // With no listener, the method returns before any consume is started.
        if (googlePayResultListener == null) return;
        if (isConnected(true)) {
            isConsumed = false;
            ConsumeParams.Builder params = ConsumeParams.newBuilder();
            params.setPurchaseToken(orderId);
            mBillingClient.consumeAsync(params.build(), new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(BillingResult billingResult, String s) {
                    SDKLog.log(TAG, "consumePurchase 111111 result:" + billingResult.getResponseCode() + ",back:" + isCallback);
                    if (!isCallback) {
                        isConsumed = true;
                        return;
                    }
                    if (billingResult.getResponseCode() == 0) {
                        SDKLog.log(TAG, "consumePurchase 111111 result ok ok");
                        // checkupInfo and its OrderBean must be non-null when isCallback is true
                        // and the consume succeeds.
                        String placementId = checkupInfo.getOrderBean().getPlacementId();
                        String userId = checkupInfo.getOrderBean().getUserId();
                        LoseOrderMgr.deleteOrder(new LoseOrder(placementId, userId, userToken, checkupInfo.getPurchaseData(), checkupInfo.getVipType(), checkupInfo.getTransactionId(),
                                checkupInfo.getServiceOrderNum(), checkupInfo.getOrderBean().toJsonString(), 0));
                        isConsumed = true;
                        googlePayResultListener.payResult(5, checkupInfo);
                    } else {
                        SDKLog.log(TAG, "consumePurchase 111111 result fail");
                        // Another attempt has already settled the outcome, so no retry is
                        // scheduled.
                        if (isConsumed) return;
                        // The retry passes s, the token returned with the response, as the token
                        // for the next attempt.
                        consumeRetry(userToken, developerPayload, s, checkupInfo, isCallback, billingResult);
                    }
                }
            });
        } else {
            SDKLog.log(TAG, "consumePurchase 111111 disconnect");
            // Without isCallback, a disconnected client is not reported.
            if(!isCallback) return;
            googlePayResultListener.payResult(-6, null);
        }
    }

    /**
     * Up to three retries 3 s apart. A first failure retries at 3 s, 6 s and 9 s; the fourth
     * failure resets the counter and reports by the last response code: 5 (DEVELOPER_ERROR) gives
     * -13, -1 (SERVICE_DISCONNECTED) gives -6 unless already settled, and any other code gives
     * -17.
     */
    private void consumeRetry(String userToken, String developerPayload, String purchaseToken, CheckupInfo checkupInfo, boolean isCallback, BillingResult billingResult) {
        if (retryHandler == null) {
            retryHandler = new Handler();
        }
        if (consumeRetryTimes >= 3) {
            consumeRetryTimes = 0;
            if (billingResult.getResponseCode() == 5) {
                isConsumed = true;
                googlePayResultListener.payResult(-13, checkupInfo);
            } else if (billingResult.getResponseCode() == -1) {
                if (isConsumed) return;
                isConsumed = true;
                googlePayResultListener.payResult(-6, checkupInfo);
            } else {
                isConsumed = true;
                googlePayResultListener.payResult(-17, checkupInfo);
            }
        } else {
            consumeRetryTimes += 1;
            retryHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    consumePurchase(userToken, developerPayload, purchaseToken, checkupInfo, isCallback);
                }
            }, 3000);
        }
    }

    /**
     * checkUpGoogle calls this with isLose true and its isEnd; handlePurchase calls it with isLose
     * true and isEnd false, so for leftovers the response is only logged.
     */
    private void consumePurchase(Purchase purchase, LoseOrder loseOrder, CheckupInfo checkupInfo, boolean isLose, boolean isEnd) {
        SDKLog.log(TAG, "consumePurchase1 start");
        // When the client is not ready, only a log line is written. A last row that takes this
        // path never reaches dealLeftPurchases from here.
        if (mBillingClient != null && mBillingClient.isReady()) {
            isConsumed = false;
            ConsumeParams.Builder params = ConsumeParams.newBuilder();
            params.setPurchaseToken(purchase.getPurchaseToken());
            mBillingClient.consumeAsync(params.build(), new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(BillingResult billingResult, String s) {
                    SDKLog.log(TAG, "consumePurchase1 result:" + billingResult.getResponseCode());
                    if (isLose) {
                        // For the last row, dealLeftPurchases runs whatever the consume result
                        // was; only on code 0 is the row deleted and 5 reported.
                        if (isEnd) {
                            if (billingResult.getResponseCode() == 0) {
                                if (loseOrder != null) {
                                    LoseOrderMgr.deleteOrder(loseOrder);
                                }
                                isConsumed = true;
                                //成功进行消耗
                                googlePayResultListener.payResult(5, checkupInfo);
                            }
                            dealLeftPurchases();
                        }
                    } else {
                        // With isLose false, the outcome maps to codes the same way as the final
                        // step of consumeRetry.
                        if (billingResult.getResponseCode() == 0) {
                            if (loseOrder != null) {
                                LoseOrderMgr.deleteOrder(loseOrder);
                            }
                            isConsumed = true;
                            //成功进行消耗
                            googlePayResultListener.payResult(5, checkupInfo);
                        } else {
                            if (billingResult.getResponseCode() == 5) {
                                isConsumed = true;
                                googlePayResultListener.payResult(-13, checkupInfo);
                            } else if (billingResult.getResponseCode() == -1) {
                                if (isConsumed) return;
                                isConsumed = true;
                                googlePayResultListener.payResult(-6, checkupInfo);
                            } else {
                                isConsumed = true;
                                googlePayResultListener.payResult(-17, checkupInfo);
                            }
                        }
                    }
                }
            });
        } else {
            SDKLog.log(TAG, "consumePurchase1 is not ready");
        }
    }

    /**
     * Acknowledges by purchase token; the response code is only logged.
     */
    private void acknowledgePurchase(Purchase purchase) {
        SDKLog.log(TAG, "acknowledgePurchase start");
        if (mBillingClient != null && mBillingClient.isReady()) {
            AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
            AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                    SDKLog.log(TAG, "acknowledgePurchase result:" + billingResult.getResponseCode());
                }
            };
            mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
        } else {
            SDKLog.log(TAG, "acknowledgePurchase is not ready");
        }
    }

    /**
     * 过滤没有消耗商品的Purchase , 直接调用去消耗
     */
    public void handlePurchase(Purchase purchase, String skuType) {
        // Only in-app purchases with getPurchaseState() equal to 1 are consumed; subscriptions are left as they
        // are.
        if (purchase != null && purchase.getPurchaseState() == 1) {
            if (skuType.equals("inapp")) {
                consumePurchase(purchase, null, null, true, false);
            }
        }
    }

    /**
     * Null when queryGoogleSkuDetail has not cached the product.
     */
    private SkuDetails getGoogleSkuDetails(String productId) {
        if (googleSkuDetailsMap.containsKey(productId)) {
            return googleSkuDetailsMap.get(productId);
        } else {
            return null;
        }
    }

    /**
     * Starts the flow directly; unlike purchaseSubs, there is no feature-support check.
     */
    public void purchaseInApp(Activity activity, String placementId, OrderBean orderBean, SkuDetails skuDetails) {
        purchase(activity, placementId, orderBean, skuDetails);
    }

    /**
     * Requires mBillingClient to be non-null. The isFeatureSupported("subscriptions") result must have code 0,
     * otherwise -5 is reported and no flow starts.
     */
    public void purchaseSubs(Activity activity, String placementId, OrderBean orderBean, SkuDetails skuDetails) {
        if (mBillingClient.isFeatureSupported("subscriptions")
                .getResponseCode() == 0) {
            purchase(activity, placementId, orderBean, skuDetails);
        } else {
            //订阅不支持
            FirebaseLog.getInstance().trackIAPSystemPayStatus(0,
                    placementId, orderBean, "-5 device not support");
            if (googlePayResultListener != null) {
                googlePayResultListener.payResult(-5, orderBean);
            }
        }
    }

    /**
     * The client must be ready at the moment of the call; otherwise a connection attempt starts
     * and the listener gets -6 right away. The flow's outcome arrives later in onPurchasesUpdated.
     */
    private void purchase(Activity activity, String placementId, OrderBean orderBean, SkuDetails skuDetails) {
        SDKLog.log(TAG, "purchase start");
        if (isConnected(true)) {
            BillingFlowParams.Builder builder = BillingFlowParams.newBuilder().setSkuDetails(skuDetails);
            if (!TextUtils.isEmpty(purchaseToken)) {
                // Proration mode 2 is applied with the stored old token, so the new product
                // replaces the subscription that token belongs to.
                builder.setSubscriptionUpdateParams(BillingFlowParams.SubscriptionUpdateParams.newBuilder().setOldSkuPurchaseToken(purchaseToken).setReplaceSkusProrationMode(2).build());
            }
            BillingFlowParams flowParams = builder.build();
            SDKLog.log(TAG, "purchase real start");
            mBillingClient.launchBillingFlow(activity, flowParams);
        } else {
            SDKLog.log(TAG, "purchase failed disconnect");
            FirebaseLog.getInstance().trackIAPSystemPayStatus(0,
                    placementId, orderBean, "-6 connect fail");
            if (googlePayResultListener != null)
                googlePayResultListener.payResult(-6, orderBean);
        }
    }

    /**
     * purchasingOrderBean is set before anything else so onPurchasesUpdated can find it. The
     * listener must be non-null here, because the missing-product path calls it without a check.
     * Any skuType other than SKUTYPE_SUBS takes the in-app path.
     */
    public void setupGooglePay(Activity activity, String placementId, OrderBean orderBean, String purchaseToken, int skuType) {
        purchasingOrderBean = orderBean;
        if (skuType == GoogleSkuType.SKUTYPE_SUBS) {
            // Only subscription setups replace the stored old token; an in-app setup keeps
            // whatever token is already stored.
            this.purchaseToken = purchaseToken;
        }
        FirebaseLog.getInstance().trackIAPSystemPayStatus(-1, placementId, orderBean, "");
        String productId = orderBean.getProductId();
        // Details come only from the cache filled by queryGoogleSkuDetail; an uncached product id
        // reports -14 and starts no flow.
        SkuDetails skuDetails = getGoogleSkuDetails(productId);
        if (skuDetails == null) {
            FirebaseLog.getInstance().trackIAPSystemPayStatus(0, placementId, orderBean,
                    "-14 no product found");
            googlePayResultListener.payResult(-14, orderBean);
            return;
        }
        if (skuType == GoogleSkuType.SKUTYPE_SUBS) {
            SDKLog.log(TAG, "setupGooglePay subs");
            purchaseSubs(activity, placementId, orderBean, skuDetails);
        } else {
            SDKLog.log(TAG, "setupGooglePay inapp");
            purchaseInApp(activity, placementId, orderBean, skuDetails);
        }
    }

    /**
     * Only the listener is cleared; the client stays connected. onPurchasesUpdated then returns
     * early, and the null-checked paths drop their results.
     */
    public void releaseGooglePay() {
        if (googlePayResultListener != null) {
            googlePayResultListener = null;
        }
    }

    /**
     * Looks up one product and launches its flow with an empty placement and a null order. Neither
     * purchasingOrderBean nor the detail cache is touched. The client must already be ready, since
     * executeServiceRequest drops the request otherwise.
     */
    public void subSkuQuery(Activity activity, String subId, int skuType) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                if (isConnected(true)) {
                    ArrayList<String> skuList = new ArrayList<>();
                    skuList.add(subId);
                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                    // Any skuType other than SKUTYPE_SUBS queries in-app products.
                    params.setSkusList(skuList).setType(skuType == GoogleSkuType.SKUTYPE_SUBS ? "subs" : "inapp");
                    mBillingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
                            // Only the first returned detail is bought. A subscription still
                            // passes through purchaseSubs' feature check, whose -5 path would
                            // carry a null order.
                            if (billingResult.getResponseCode() == 0
                                    && list != null && list.size() > 0) {
                                if (skuType == GoogleSkuType.SKUTYPE_SUBS) {
                                    purchaseSubs(activity, "", null, list.get(0));
                                } else {
                                    purchaseInApp(activity, "", null, list.get(0));
                                }
                            } else {
                                // A failed query or an empty result reports -1 to the listener,
                                // when one is set.
                                int failCode = billingResult.getResponseCode();
                                String failMsg = billingResult.getDebugMessage();
                                Log.e("demoPayLog","failCode===>" + failCode + "failMsg===>"+failMsg);
                                if (googlePayResultListener != null) {
                                    googlePayResultListener.payResult(-1, null);
                                }
                            }
                        }
                    });
                } else {
                    if (googlePayResultListener != null) {
                        googlePayResultListener.payResult(-6, null);
                    }
                }
            }
        });
    }
}
