/*
 * Static facade that keeps process-wide payment state and routes app calls to a config loader, a
 * billing client, a material cache and a countdown manager. Callers run initSdk first. It stores
 * the host, context and ids, then fetches server config asynchronously. Next comes initIAP, which
 * registers one billing status callback that maps numeric result codes to success or failure
 * callbacks for the developer. Payments go through startPay, which is guarded by the isPaying
 * lock, the init check and a pending-order check before it hands off to the billing client. Config
 * entities are turned into PlacementInfo for display, and order creation, receipt checks and
 * history queries post parameter maps, optionally encrypted, to an order service.
 */
package com.ralrilor.app.paylibrary;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.ralrilor.app.googlepay.NoxPay;
import com.ralrilor.app.googlepay.listener.GoogleSkuType;
import com.ralrilor.app.googlepay.listener.PaySuccessCallBackInfo;
import com.ralrilor.app.googlepay.sql.dao.LoseOrder;
import com.ralrilor.app.googlepay.sql.manager.LoseOrderMgr;
import com.ralrilor.app.paylibrary.config.ConfigManager;
import com.ralrilor.app.paylibrary.config.OnConfigUpdateListener;
import com.ralrilor.app.paylibrary.config.ProductIdsBucket;
import com.ralrilor.app.paylibrary.listener.OnInitListener;
import com.ralrilor.app.paylibrary.listener.OnMaterialDownloadListener;
import com.ralrilor.app.paylibrary.listener.OnPayResultListener;
import com.ralrilor.app.paylibrary.listener.OnProductLimitListener;
import com.ralrilor.app.paylibrary.material.MaterialManager;
import com.ralrilor.app.paylibrary.network.BaseCallBack;
import com.ralrilor.app.paylibrary.network.NetworkBase;
import com.ralrilor.app.paylibrary.network.response.CommonResponse;
import com.ralrilor.app.paylibrary.network.response.RetDate;
import com.ralrilor.app.paylibrary.network.response.entity.AssetFlowBean;
import com.ralrilor.app.paylibrary.network.response.entity.CheckupInfo;
import com.ralrilor.app.paylibrary.network.response.entity.GoogleCheckUpInfo;
import com.ralrilor.app.paylibrary.network.response.entity.MaterialBean;
import com.ralrilor.app.paylibrary.network.response.entity.OrderBean;
import com.ralrilor.app.paylibrary.network.response.entity.PlacementEntity;
import com.ralrilor.app.paylibrary.network.response.entity.ProductBean;
import com.ralrilor.app.paylibrary.network.service.OrderService;
import com.ralrilor.app.paylibrary.paysdk.CreateOrderListener;
import com.ralrilor.app.paylibrary.paysdk.NoxPayBaseCallBack;
import com.ralrilor.app.paylibrary.paysdk.PayMode;
import com.ralrilor.app.paylibrary.paysdk.PayResultInfo;
import com.ralrilor.app.paylibrary.paysdk.VipType;
import com.ralrilor.app.paylibrary.timelimit.TimeLimitManager;
import com.ralrilor.app.paylibrary.utils.FirebaseLog;
import com.ralrilor.app.paylibrary.utils.MathUtils;
import com.ralrilor.app.paylibrary.utils.SDKLog;

import retrofit2.Call;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Every field and method here is static, so all callers in the process share one init state, one
 * payment lock and one result listener.
 */
public class PaySdk {

    private static final String TAG = "[PaySdk]";
    public static final String NOXPAYLOG = "noxPayLog";
    private static String mHost;
    private static String appId;
    /**
     * Becomes true only inside the config onSuccess callback. Together with isIAPInit, it gates
     * startPay, checkUpGoogle, createOrder and the limit monitor through isInitSuccess.
     */
    private static boolean isInitialized;
    private static boolean isInitializing;//防止多次调用init，影响正常初始化
    /**
     * Set only after initIAP registers the billing status callback without throwing; nothing in
     * this class sets it back to false.
     */
    private static boolean isIAPInit;
    /**
     * Application context assigned in initSdk before the config request; getContext returns
     * whatever was stored here.
     */
    private static Application mContext;
    private static boolean isCountDownLogEnable = true;
    /**
     * Starts as true and has no setter in this class, so every request map built here goes through
     * NetworkBase.paramEncrypt.
     */
    private static boolean isNeedEncrypt = true;
    private static boolean isDebug;
    private static boolean isSandbox;
    /**
     * Single-payment lock: startPay sets it, and resetPayState clears it on every early failure
     * and on each billing result other than codes 6 and 1. A second startPay while it is set fails
     * at once with code -1.
     */
    private static boolean isPaying;
    /**
     * Replaced by initIAP and again by each startPay that passes the init check, so billing
     * results go to the listener of the most recent payment.
     */
    private static OnPayResultListener payResultListener;
    private static String clientId;
    /**
     * Becomes true when the billing client reports code 1; after that, code 6 no longer triggers a
     * goods detail query.
     */
    private static boolean hasQueryGoods;

    public static String getHost() {
        return mHost;
    }

    public static String getAppId() {
        return appId;
    }

    public static boolean isDebug() {
        return isDebug;
    }

    public static boolean isSandbox() {
        return isSandbox;
    }

    public static void setSandboxMode(boolean sandboxMode) {
        isSandbox = sandboxMode;
    }

    public static void setDebug(boolean debug) {
        isDebug = debug;
    }

    public static void setCountDownLogEnable(boolean countDownLogEnable) {
        isCountDownLogEnable = countDownLogEnable;
    }

    public static boolean isCountDownLogEnable() {
        return isCountDownLogEnable;
    }

    /**
     * Both steps must have finished: config init through initSdk and billing registration through
     * initIAP. initSdk alone leaves startPay, checkUpGoogle and the limit monitor reporting
     * not-initialized.
     */
    public static boolean isInitSuccess() {
        return isInitialized && isIAPInit;
    }

    public static String getClientId() {
        return clientId;
    }

    public static boolean isNeedEncrypt() {
        return isNeedEncrypt;
    }

    /**
     * 初始化SDK，根据是否为沙盒模式选择服务器地址
     *
     * @param context  上下文
     * @param clientId 客户端ID
     * @param appId    应用ID
     */
    public static void initSdk(Application context,
                               String clientId,
                               String appId,
                               OnInitListener listener) {
        // Sandbox mode must be set before this call, since the host is chosen once here and kept
        // for later requests. Both addresses come from the settings "paysdk.sandbox.host" and
        // "paysdk.host" (system properties).
        String host = isSandbox() ? System.getProperty("paysdk.sandbox.host") : System.getProperty("paysdk.host");
        // If the chosen system property is unset, System.getProperty returns null and that null is
        // stored as the host.
        initSdk(context, host, clientId, appId, listener);
    }

    /**
     * 初始化SDK
     *
     * @param context  上下文
     * @param host     服务器地址
     * @param clientId 客户端ID
     * @param appId    应用ID
     */
    public static void initSdk(Application context,
                               String host,
                               String clientId,
                               String appId,
                               OnInitListener listener) {
        // Anything thrown synchronously in this block becomes an onInitFailed callback with the
        // EXCEPTION code and clears both init flags.
        try {
            SDKLog.log(TAG, "initSdk start");
            // A repeat call after success, or while a request is pending, returns without calling
            // the listener; the new host, ids and listener are then ignored.
            if (isInitialized) {
                SDKLog.log(TAG, "initSdk has initialized");
                Log.w("NoxPaySdk", "sdk has initialized");
                return;
            }
            if (isInitializing) {
                SDKLog.log(TAG, "initSdk is initializing");
                Log.w("NoxPaySdk", "sdk is initializing");
                return;
            }
            isInitializing = true;
            // Host, context and ids are stored before the config request so the static getters
            // already return them while the request runs.
            mHost = host;
            mContext = context;
            PaySdk.appId = appId;
            PaySdk.clientId = clientId;
            // Analytics init uses the context stored just above, so this order of assignments
            // matters.
            FirebaseLog.getInstance().init(mContext);
            // The request is asynchronous: initSdk returns before either callback runs, and
            // isInitSuccess stays false at least until onSuccess fires.
            ConfigManager.getInstance().requestServerConfig(appId, new OnConfigUpdateListener() {
                @Override
                public void onFailed(int code, String msg) {
                    SDKLog.log(TAG, "initSdk failed code:" + code + ",message:" + msg);
                    // Clearing both flags lets a later initSdk call start over.
                    isInitializing = false;
                    isInitialized = false;
                    if (null != listener) {
                        listener.onInitFailed(code, msg);
                    }
                }

                @Override
                public void onSuccess() {
                    SDKLog.log(TAG, "initSdk success");
                    // Failures in starting countdowns or downloading materials are only printed,
                    // so init still counts as successful once the config itself has arrived.
                    try {
                        TimeLimitManager.getInstance().startAllTimeLimitCountDown();
                        MaterialManager.getInstance().downloadMaterials();
                    } catch (Exception | Error e) {
                        e.printStackTrace();
                    }
                    // Flags are updated before onInitSuccess is called, so the listener may
                    // already call methods that check isInitialized.
                    isInitializing = false;
                    isInitialized = true;
                    if (null != listener) {
                        listener.onInitSuccess();
                    }
                }
            });
        } catch (Exception | Error e) {
            e.printStackTrace();
            SDKLog.log(TAG, "initSdk exception");
            isInitializing = false;
            isInitialized = false;
            if (null != listener) {
                listener.onInitFailed(SDKError.EXCEPTION.getCode(), SDKError.EXCEPTION.getMessage());
            }
        }
    }

    /**
     * 注册支付结果回调监听
     *
     * @param payResultListener 支付结果回调监听
     */
    public static void registerInitPayResultListener(OnPayResultListener payResultListener) {
        // Overwrites any earlier listener; with null, results are only logged and tracked.
        PaySdk.payResultListener = payResultListener;
    }

    /**
     * 对支付结果状态码进行分类并且通过回调返回给开发者
     */
    private static void registerPayStatusListener() {
        SDKLog.log(TAG, "registerPayStatusListener start");
        // Registers the one callback through which every later billing event arrives, including
        // the outcome of each payment started by startPay.
        NoxPay.getInstance().init(getContext(), new NoxPayBaseCallBack() {
            @Override
            public void queryResult(int code, Object data) {
                SDKLog.log(TAG, "registerPayStatusListener get result code:" + code);
                // Placement id and developer extra default to empty strings and are filled here
                // only when data is an OrderBean; the success and pending branches read them from
                // other data shapes.
                String placementId = "";
                String devExtra = "";
                boolean isOrderDataType = false;
                if (data instanceof OrderBean) {
                    OrderBean orderBean = (OrderBean) data;
                    placementId = orderBean.getPlacementId();
                    devExtra = orderBean.getDeveloperExtra();
                    isOrderDataType = true;
                }
                // The code picks the outcome. -3 is a token failure, 6 and 1 drive the goods
                // query, 2 is success, -13 is pending, a fixed set of negative codes is a generic
                // failure, and anything else is an unknown failure. Every branch except 6 and 1
                // releases the payment lock.
                switch (code) {
                    case -3:
                        //token无效导致支付失败
                        resetPayState();
                        // Tracking records the raw billing code -3, while the listener receives
                        // the TOKEN_INVALID code and message instead.
                        FirebaseLog.getInstance().trackIapCallback(code, placementId, (OrderBean) data);
                        if (payResultListener != null) {
                            payResultListener.onPayFailed(placementId, devExtra, SDKError.TOKEN_INVALID.getCode(), SDKError.TOKEN_INVALID.getMessage());
                        }
                        break;
                    case 6:
                        // The query is skipped only after code 1 has arrived, so repeated code 6
                        // events before that each start another query.
                        if (hasQueryGoods) {
                            break;
                        }
                        SDKLog.log(TAG, "registerPayStatusListener query goods detail start");
                        // Only the inapp ids of the bucket are queried, with SKUTYPE_INAPP. If the
                        // config has no bucket, nothing is queried and hasQueryGoods stays false.
                        ProductIdsBucket allIncludedProductsIds = ConfigManager.getInstance().getAllIncludedProductsIds();
                        if (allIncludedProductsIds != null) {
                            ArrayList<String> inappList = allIncludedProductsIds.getInappProductIds();
                            SDKLog.log(TAG, "registerPayStatusListener query goods detail start bucket:" + allIncludedProductsIds);
                            SDKLog.log(TAG, "registerPayStatusListener query goods detail start inapp list:" + inappList);
                            NoxPay.getInstance().queryGoodsDetail(inappList, GoogleSkuType.SKUTYPE_INAPP);
                        }
                        break;
                    case 1:
                        // Code 1 sends nothing to the developer listener and leaves isPaying
                        // unchanged.
                        hasQueryGoods = true;
                        break;
                    case 2:
                        SDKLog.log(TAG, "developer callback----支付成功!");
                        // For code 2 the data is a PaySuccessCallBackInfo. Its order bean supplies
                        // placement, product and extra, while the order number comes from the
                        // wrapper, so the number is set even when the bean is null.
                        PaySuccessCallBackInfo paySuccessCallBackInfo = (PaySuccessCallBackInfo) data;
                        OrderBean orderBean = paySuccessCallBackInfo.getOrderBean();
                        String productId = "";
                        String orderNum = paySuccessCallBackInfo.getOrderNum();
                        if (orderBean != null) {
                            placementId = orderBean.getPlacementId();
                            productId = orderBean.getProductId();
                            devExtra = orderBean.getDeveloperExtra();
                        }
                        // The third field is always an empty string; for example, a bean with
                        // placement p1, product sku1 and extra x plus order number N gives
                        // PayResultInfo(p1, sku1, "", N, x).
                        PayResultInfo payResultInfo = new PayResultInfo(placementId, productId, "", orderNum, devExtra);
                        resetPayState();
                        // Success is tracked with code 1, not with the billing code 2.
                        FirebaseLog.getInstance().trackIapCallback(1, placementId, paySuccessCallBackInfo.getOrderBean());
                        if (payResultListener != null) {
                            payResultListener.onPaySuccess(payResultInfo);
                        }
                        break;
                    case -13:
                        SDKLog.log(TAG, "developer callback----Pending订单!");
                        resetPayState();
                        // For code -13 the data is a CheckupInfo or an OrderBean. The placement id and
                        // developer extra come from the (nested) order bean, and the raw code -13 is
                        // passed to the listener as the error code.
                        OrderBean pendingOrderBean = data instanceof CheckupInfo ? ((CheckupInfo) data).getOrderBean() : (OrderBean) data;
                        if (pendingOrderBean != null) {
                            placementId = pendingOrderBean.getPlacementId();
                            devExtra = pendingOrderBean.getDeveloperExtra();
                        }
                        FirebaseLog.getInstance().trackIapCallback(code, placementId, pendingOrderBean);
                        if (payResultListener != null) {
                            payResultListener.onPayFailed(placementId, devExtra, code, SDKError.PAY_ERROR_PENDING.getMessage());
                        }
                        break;
                    // These codes share one outcome: the listener receives the billing code itself
                    // as the error code, with the generic PAY_ERROR message.
                    case -17:
                    case -15:
                    case -12:
                    case -11:
                    case -10:
                    case -9:
                    case -7:
                    case -6:
                    case -5:
                    case -4:
                    case -2:
                        SDKLog.log(TAG, "developer callback----支付失败!，原因：" + code);
                        resetPayState();
                        FirebaseLog.getInstance().trackIapCallback(code, placementId, (OrderBean) data);
                        if (payResultListener != null) {
                            payResultListener.onPayFailed(placementId, devExtra, code, SDKError.PAY_ERROR.getMessage());
                        }
                        break;
                    // Unknown codes are reported with PAY_ERROR_UNKNOWN's code, and the raw
                    // billing code is prefixed to its message; code 9 gives "9" followed by the
                    // unknown-error text. The isOrderDataType check avoids casting other data
                    // types for tracking.
                    default:
                        SDKLog.log(TAG, "developer callback----支付失败!，不知道啥原因：" + code);
                        resetPayState();
                        if (isOrderDataType) {
                            FirebaseLog.getInstance().trackIapCallback(code, placementId, (OrderBean) data);
                        } else {
                            FirebaseLog.getInstance().trackIapCallback(code, placementId, null);
                        }
                        if (payResultListener != null) {
                            payResultListener.onPayFailed(placementId, devExtra, SDKError.PAY_ERROR_UNKNOWN.getCode(), code + SDKError.PAY_ERROR_UNKNOWN.getMessage());
                        }
                        break;
                }

            }
        });
    }

    /**
     * 初始化
     */
    public static void initIAP(OnPayResultListener paymentResultListener) {
        SDKLog.log(TAG, "initIAP start");
        // A repeat call returns before the listener is stored, so a new paymentResultListener
        // passed here is ignored once registration has succeeded.
        if (isIAPInit) {
            SDKLog.log(TAG, "initIAP has initialized");
            Log.w("NoxPaySdk", "iap sdk has initialized");
            return;
        }
        // The listener is stored before registration. If registration throws, the listener stays
        // set while isIAPInit remains false, so initIAP can be called again.
        registerInitPayResultListener(paymentResultListener);
        try {
            registerPayStatusListener();
        } catch (Exception | Error e) {
            // e.g. initIAP before initSdk: there is no context yet
            e.printStackTrace();
            SDKLog.log(TAG, "initIAP exception");
            return;
        }
        // Reached only when registration did not throw.
        isIAPInit = true;
    }

    /**
     * 对某个商品位发起支付
     *
     * @param activity    传入支付Activity上下文
     * @param placementId 商品位ID
     */
    public static void startPay(Activity activity,
                                String placementId,
                                String userId,
                                String userToken,
                                OnPayResultListener payResultListener) {
        // Delegates with an empty developer extra.
        startPay(activity, placementId, userId, userToken, "", payResultListener);
    }

    /**
     * @param activity       支付会用到的Activity
     * @param placementId    商品位ID
     * @param userId         支付人ID
     * @param userToken      支付人userToken
     * @param developerExtra 开发者额外信息
     */
    public static void startPay(final Activity activity,
                                String placementId,
                                String userId,
                                String userToken,
                                String developerExtra,
                                OnPayResultListener payResultListener) {
        try {
            SDKLog.log(TAG, "startPay start");
            // Every call is tracked with status -1 before any check, including the calls rejected
            // below.
            FirebaseLog.getInstance().trackDeveloperPayInvoke(placementId, -1, clientId, userId, "");
            // A call during a running payment is rejected without touching isPaying or the stored
            // listener, so the running payment keeps its lock and its callback.
            if (isPaying) {
                if (payResultListener != null) {
                    payResultListener.onPayFailed(placementId, developerExtra, -1, "paying now,can not call \"startPay\"");
                }
                return;
            }
            // The lock is taken before the init check, so each early return below must call
            // resetPayState to release it.
            isPaying = true;
            if (!isInitSuccess()) {
                SDKLog.log(TAG, "startPay not init");
                resetPayState();
                FirebaseLog.getInstance().trackDeveloperPayInvoke(placementId, 0, clientId, userId, "not init");
                if (payResultListener != null) {
                    payResultListener.onPayFailed(placementId, developerExtra, -1, "SDK is not initialized,call \"initSdk\" first!");
                }
                return;
            }
            // From here on, billing results are delivered to this call's listener.
            PaySdk.payResultListener = payResultListener;
            try {
                // A local lost-order record with status 1 for this placement blocks a new payment
                // with code -2. Errors while reading the record are only printed, and the payment
                // continues.
                LoseOrder loseOrder = LoseOrderMgr.queryData(placementId);
                // 状态为1表示订单正在处理中
                if (loseOrder != null && 1 == loseOrder.getOrderStatus()) {
                    resetPayState();
                    if (payResultListener != null) {
                        payResultListener.onPayFailed(placementId, developerExtra, -2, "Order is dealing");
                    }
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Both the product and the placement config must exist; if either is null, the call
            // ends with "no product config" and code -1.
            ProductBean productBean = ConfigManager.getInstance().getProduct(placementId);
            PlacementEntity placementProductInfo = ConfigManager.getInstance().getPlacementInfo(placementId);
            if (productBean == null || placementProductInfo == null) {
                String noProductInfo = "no product config";
                resetPayState();
                FirebaseLog.getInstance().trackDeveloperPayInvoke(placementId, 0, clientId, userId, noProductInfo);
                if (payResultListener != null) {
                    payResultListener.onPayFailed(placementId, developerExtra, -1, noProductInfo);
                }
                return;
            }
            int placementShowType = placementProductInfo.getPlacementShowType();
            String productId = productBean.getCommodityKey();
            // The developer extra is stored on the cached placement entity; fillOrderBean later
            // copies it into order beans, which is how it reaches the result callbacks.
            placementProductInfo.setLocalDeveloperExtra(developerExtra);
            FirebaseLog.getInstance().trackDeveloperPayStart(placementId, placementShowType, clientId, userId, productId);
            // isPaying stays set after this hand-off and is released only when the status callback
            // receives a result code other than 6 or 1.
            NoxPay.getInstance().startInAppPay(activity, userId, userToken, placementId, placementProductInfo, productBean);
        } catch (Exception | Error e) {
            // Any exception or error in the flow releases the lock, is tracked as "pay exception",
            // and is reported with the EXCEPTION code to this call's listener.
            e.printStackTrace();
            SDKLog.log(TAG, "startPay exception");
            resetPayState();
            FirebaseLog.getInstance().trackDeveloperPayInvoke(placementId, 0, clientId, userId, "pay exception");
            if (payResultListener != null) {
                payResultListener.onPayFailed(placementId, developerExtra, SDKError.EXCEPTION.getCode(), SDKError.EXCEPTION.getMessage());
            }
        }
    }

    public static void addMaterialDownloadListener(OnMaterialDownloadListener listener) {
        try {
            SDKLog.log(TAG, "addMaterialDownloadListener");
            // If registration throws, the same listener is told through onDownloadFailed with
            // EXCEPTION.
            MaterialManager.getInstance().addDownloadListener(listener);
        } catch (Exception | Error e) {
            e.printStackTrace();
            SDKLog.log(TAG, "addMaterialDownloadListener exception");
            if (listener != null) {
                listener.onDownloadFailed(SDKError.EXCEPTION);
            }
        }
    }

    public static Context getContext() {
        return mContext;
    }

    /**
     * 获取缓存的本地素材
     *
     * @param placementId
     * @param materialType
     */
    public static MaterialBean getCachedMaterial(String placementId, int materialType) {

        try {
            SDKLog.log(TAG, "getCachedMaterial");

            // An exception during the lookup also yields null, just as a missing material may.
            return MaterialManager.getInstance().getCachedMaterial(placementId, materialType);

        } catch (Exception | Error e) {
            e.printStackTrace();
            SDKLog.log(TAG, "getCachedMaterial exception");
        }

        return null;

    }

    public static PlacementInfo getPlacementInfo(String placementId) {
        // A null config entity yields a null PlacementInfo.
        return transformProductBeanToProductInfo(ConfigManager.getInstance().getPlacementInfo(placementId));
    }

    private static void resetPayState() {
        isPaying = false;
    }

    /**
     * Never returns null: a missing or empty group gives an empty list, and entries keep the
     * group's order.
     */
    public static LinkedList<PlacementInfo> getPlacementInfos(String placementId) {
        LinkedList<PlacementEntity> placementEntities = ConfigManager.getInstance().getGroupPlacementInfos(placementId);
        LinkedList<PlacementInfo> placementInfos = new LinkedList<>();
        if (placementEntities != null && placementEntities.size() > 0) {
            for (int i = 0; i < placementEntities.size(); i++) {
                PlacementEntity placementEntity = placementEntities.get(i);
                placementInfos.add(transformProductBeanToProductInfo(placementEntity));
            }
        }
        return placementInfos;
    }


    /**
     * Copies display fields from a config entity into a PlacementInfo. The price comes from the
     * store price string when present, reformatted by the currency's fraction digits, and
     * otherwise from the config commodity price.
     */
    private static PlacementInfo transformProductBeanToProductInfo(PlacementEntity entity) {
        if (entity == null) {
            return null;
        }
        // Fallback format keeps at least two and at most three decimals: 4.5 becomes "4.50", and
        // 4.125 stays "4.125".
        DecimalFormat df = new DecimalFormat("0.00#");

        SDKLog.log(TAG, "transformProductBeanToProductInfo : " + entity);
        PlacementInfo productInfo = new PlacementInfo();
        productInfo.setPlacementId(entity.getPlacementKey());
        productInfo.setPlacementShowType(entity.getPlacementShowType());
        productInfo.setCountDownEnable(entity.isCountDownEnable());
        ProductBean bean = entity.getCommodity();
        if (null != bean) {
            productInfo.setProductId(bean.getCommodityKey());
            productInfo.setProductType(bean.getCommodityType());
            productInfo.setOriginProductName(bean.getCommodityName());
            productInfo.setOriginProductPrice(bean.getCommodityPrice());
            productInfo.setOriginProductCurrency(bean.getCurrencyType());
            // The store currency wins over the config currency when present, and the Currency
            // lookup below uses this value.
            productInfo.setProductCurrency(TextUtils.isEmpty(bean.getProductCurrency()) ? bean.getCurrencyType() : bean.getProductCurrency());
            try {
                String realPrice = bean.getProductPrice();
                Log.e(TAG, "price price price : " + realPrice);
                if (!TextUtils.isEmpty(bean.getProductPrice())) {
                    // A decimal comma is turned into a point before parsing, so "4,99" parses as
                    // 4.99.
                    double res = Double.parseDouble(realPrice.contains(",") ? realPrice.replace(",", ".") : realPrice);
                    // When the parsed value is 0, no product price is set on the info.
                    if (res != 0) {
                        Currency currency = Currency.getInstance(productInfo.getProductCurrency());
                        int fractionDigits = currency.getDefaultFractionDigits();
                        // Currencies without minor units get a grouped whole number, and others
                        // get two decimals. For example, 1500 in JPY gives "1,500" and 1234.5 in
                        // USD gives "1,234.50", with separators from the default locale.
                        DecimalFormat decimalFormat = fractionDigits == 0 ? new DecimalFormat("#,###") : new DecimalFormat("#,##0.00");
                        realPrice = decimalFormat.format(res);
                        Log.e(TAG, "price price price result:" + realPrice);
                        productInfo.setProductPrice(realPrice);
                    }
                } else {
                    realPrice = df.format(bean.getCommodityPrice());
                    productInfo.setProductPrice(realPrice);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A parse failure or an unknown currency code falls back to the config price in
                // the 0.00# format.
                productInfo.setProductPrice(df.format(bean.getCommodityPrice()));
            }

            // The store name is preferred over the config name.
            productInfo.setProductName(TextUtils.isEmpty(bean.getProductName()) ? bean.getCommodityName() : bean.getProductName());
            // Without a formatted price, the text is "USD" followed directly by the raw store
            // price string, with no space.
            productInfo.setProductFormattedPrice(TextUtils.isEmpty(bean.getFormattedPrice()) ? "USD" + bean.getProductPrice() : bean.getFormattedPrice());
        }
        SDKLog.log(TAG, "transformProductBeanToProductInfo end: " + productInfo);
        return productInfo;
    }


    public static void checkUpGoogle(String packgeName,
                                     @VipType int vipType,
                                     String googleSign,
                                     String transactionId,
                                     String purchaseToken,
                                     String userId,
                                     String noxOrderId,
                                     BaseCallBack<GoogleCheckUpInfo> baseCallBack) {
        try {
            SDKLog.log(TAG, "checkUpGoogle start");
            // Needs both init steps; NOT_INIT is reported through onFail rather than thrown.
            if (!isInitSuccess()) {
                SDKLog.log(TAG, "checkUpGoogle not init");
                if (null != baseCallBack) {
                    baseCallBack.onFail(SDKError.NOT_INIT.getCode(), SDKError.NOT_INIT.getMessage());
                }
                return;
            }

            // purchaseData carries googleSign, accessToken carries purchaseToken, and orderNum
            // carries noxOrderId. purchaseType is 2 for vipType 0 and 1 for any other value.
            HashMap<String, Object> data = new HashMap<>();
            data.put("purchaseData", googleSign);
            data.put("clientId", getClientId());
            data.put("transactionId", transactionId);
            data.put("accessToken", purchaseToken);
            data.put("uid", userId);
            data.put("orderNum", noxOrderId);
            data.put("purchaseType", vipType == 0 ? 2 : 1);
            SDKLog.log(TAG, "checkUpGoogle params:" + data.toString());
            // The result of paramEncrypt is not used; the same map object is then passed to the
            // service.
            if (isNeedEncrypt()) {
                NetworkBase.paramEncrypt(data);
            }
            // The response arrives asynchronously on baseCallBack, after this method has returned.
            NetworkBase.createService(OrderService.class).checkUpGoogle(data).enqueue(baseCallBack);
        } catch (Exception | Error e) {
            e.printStackTrace();
            SDKLog.log(TAG, "checkUpGoogle exception");
            if (null != baseCallBack) {
                baseCallBack.onFail(SDKError.EXCEPTION.getCode(), SDKError.EXCEPTION.getMessage());
            }
        }
    }

    /**
     * Creates a server order and reports a result code plus an OrderBean built from local product
     * data. Code 1 means created in Google mode, 2 means failed or an empty order number, and 3
     * stands for server code 10004. Server codes 10402 and 101005 pass through, and NOT_INIT or
     * EXCEPTION codes come from SDKError.
     */
    private static void createOrder(String userId,
                                    String accessToken,
                                    String placementId,
                                    @VipType int vipType,
                                    @PayMode int payMode,
                                    PlacementEntity placementInfo,
                                    ProductBean productBean,
                                    CreateOrderListener createOrderListener) {
        SDKLog.log(TAG, "createOrder start");
        if (!isInitSuccess()) {
            SDKLog.log(TAG, "createOrder not init");
            if (null != createOrderListener) {
                createOrderListener.createOrderResult(SDKError.NOT_INIT.getCode(), null);
            }
            return;
        }

        String productId = productBean.getCommodityKey();
        String productName = productBean.getCommodityName();
        // The amount is in micros: the store micros when known, otherwise the config price times
        // 1,000,000, so a config price of 4.99 gives 4990000.
        long amount = productBean.getProductPriceMicros();
        String currencyType = productBean.getProductCurrency();
        if (amount == 0) {
            amount = (long) (productBean.getCommodityPrice() * 1000000);
        }
        // Currency follows the same order: the store currency first, then the config currency.
        if (TextUtils.isEmpty(currencyType)) {
            currencyType = productBean.getCurrencyType();
        }
        try {
            HashMap<String, Object> params = new HashMap<>();
            params.put("clientId", PaySdk.getClientId());
            params.put("uid", userId);
            params.put("accessToken", accessToken);
            params.put("vipType", vipType);
            params.put("clientType", payMode);
            params.put("amount", amount);
            params.put("currencyType", currencyType);
            params.put("telnonoProductName", productName);
            params.put("telnonoProductId", productId);
            params.put("telnonoPlacementId", placementId);
            if (isNeedEncrypt()) {
                NetworkBase.paramEncrypt(params);
            }
            String saveOriginAmount = String.valueOf(amount);
            // Converts micros back to a unit price for the order beans by dividing the string
            // amount by 1000000, so 4990000 becomes 4.99.
            double finalOriginAmount = MathUtils.div(saveOriginAmount, "1000000", 2);

            // currencyType is reassigned above, so the anonymous callback needs this final copy.
            String finalCurrencyType = currencyType;
            NetworkBase.createService(OrderService.class).save(params)
                    .enqueue(new BaseCallBack<OrderBean>() {
                        @Override
                        public void onFail(int code, String msg) {
                            super.onFail(code, msg);
                            SDKLog.log(TAG, "createOrder onFail code:" + code + ",message:" + msg);
                            OrderBean orderBean = new OrderBean();
                            fillOrderBean(orderBean, placementId, placementInfo, productId, productName, finalOriginAmount, finalCurrencyType, userId);
                            int pay_create_code;
                            // Server error codes map to listener codes: 10004 becomes 3, 10402 and
                            // 101005 pass through unchanged, and any other code becomes 2. The
                            // bean is built locally because the server returned no order.
                            switch (code) {
                                case 10004:
                                    pay_create_code = 3;
                                    break;
                                case 10402:
                                    pay_create_code = 10402;
                                    break;
                                case 101005:
                                    pay_create_code = 101005;
                                    break;
                                default:
                                    pay_create_code = 2;
                                    break;
                            }
                            createOrderListener.createOrderResult(pay_create_code, orderBean);
                        }

                        @Override
                        public void onFailure(Call<CommonResponse<OrderBean>> call, Throwable t) {
                            super.onFailure(call, t);
                            SDKLog.log(TAG, "createOrder onFailure");
                            OrderBean orderBean = new OrderBean();
                            fillOrderBean(orderBean, placementId, placementInfo, productId, productName, finalOriginAmount, finalCurrencyType, userId);
                            // Transport failures are reported with code 2 and a locally built
                            // bean.
                            createOrderListener.createOrderResult(2, orderBean);
                        }

                        @Override
                        public void onSuccess(OrderBean orderBean) {
                            // The server bean is overlaid with the local placement, product,
                            // price, currency, user and developer extra before it is reported.
                            fillOrderBean(orderBean, placementId, placementInfo, productId, productName, finalOriginAmount, finalCurrencyType, userId);
                            SDKLog.log(TAG, "createOrder success orderBean:" + orderBean.toString());
                            // An empty order number counts as failure with code 2. With a number,
                            // code 1 is reported in GOOGLE pay mode, the only mode callers in this
                            // class pass.
                            if (TextUtils.isEmpty(orderBean.getOrderNum())) {
                                createOrderListener.createOrderResult(2, orderBean);
                            } else if (payMode == PayMode.GOOGLE) {
                                createOrderListener.createOrderResult(1, orderBean);
                            }
                        }
                    });
        } catch (Exception | Error e) {
            e.printStackTrace();
            SDKLog.log(TAG, "createOrder exception");
            OrderBean orderBean = new OrderBean();
            // Uses the amount and currency computed before the try block, so this bean matches the
            // ones the callbacks would build.
            fillOrderBean(orderBean, placementId, placementInfo, productId, productName, MathUtils.div(String.valueOf(amount), "1000000", 2), currencyType, userId);
            if (null != createOrderListener) {
                createOrderListener.createOrderResult(SDKError.EXCEPTION.getCode(), orderBean);
            }
        }
    }

    /**
     * Overwrites the order fields with local values. placementInfo must be non-null, because its
     * show type and stored developer extra are read.
     */
    private static void fillOrderBean(OrderBean orderBean,
                                      String placementId,
                                      PlacementEntity placementInfo,
                                      String productId,
                                      String productName,
                                      double amount,
                                      String currencyType,
                                      String userId) {
        orderBean.setPlacementId(placementId);
        orderBean.setPlacementType(placementInfo.getPlacementShowType());
        orderBean.setProductId(productId);
        orderBean.setProductName(productName);
        orderBean.setPrice(amount);
        orderBean.setCurrency(currencyType);
        orderBean.setUserId(userId);
        orderBean.setDeveloperExtra(placementInfo.getLocalDeveloperExtra());
    }

    /**
     * 通过谷歌的订阅接口，发起订阅请求
     *
     * @param userId              用户ID
     * @param accessToken         用户Token
     * @param placementId         商品位ID
     * @param vipType
     * @param placementEntity
     * @param productBean
     * @param createOrderListener
     */
    public static void googleSubscribe(String userId,
                                       String accessToken,
                                       String placementId,
                                       @VipType int vipType,
                                       PlacementEntity placementEntity,
                                       ProductBean productBean,
                                       final CreateOrderListener createOrderListener) {
        // Public entry to createOrder fixed to GOOGLE pay mode, so a non-empty order number yields
        // code 1.
        createOrder(userId, accessToken, placementId, vipType, PayMode.GOOGLE, placementEntity, productBean, createOrderListener);
    }

    /**
     * 查询该用户购买物品的记录
     *
     * @param userId      用户ID
     * @param accessToken 用户Token
     */
    public static void list(String userId, String accessToken, BaseCallBack<RetDate<AssetFlowBean>> baseCallBack) {
        // Here clientId is filled from the app id, unlike the other requests, and the paging
        // values are fixed at offset 1 and size 10000. There is no init check or try block, so
        // anything thrown propagates to the caller.
        HashMap<String, Object> params = new HashMap<>();
        params.put("clientId", PaySdk.getAppId());
        params.put("uid", userId);
        params.put("offset", 1);
        params.put("size", 10000);
        params.put("accessToken", accessToken);
        if (isNeedEncrypt()) {
            NetworkBase.paramEncrypt(params);
        }
        NetworkBase.createService(OrderService.class).list(params).enqueue(baseCallBack);
    }

    /**
     * 限时折扣倒计时相关接口
     *
     * @param id
     * @param listener
     */
    public static void monitorProductLimitStatus(String id, OnProductLimitListener listener) {
        try {
            SDKLog.log(TAG, "monitorProductLimitStatus");
            // Requires both init steps; failures reach the listener's onError as NOT_INIT or
            // EXCEPTION rather than being thrown.
            if (!isInitSuccess()) {
                SDKLog.log(TAG, "monitorProductLimitStatus not init");
                if (listener != null) {
                    listener.onError(SDKError.NOT_INIT);
                }
                return;
            }
            // The listener is keyed by id; removeProductLimitStatusListener must be called with
            // the same id to detach it.
            TimeLimitManager.getInstance().addProductLimitListener(id, listener);
        } catch (Exception | Error e) {
            e.printStackTrace();
            SDKLog.log(TAG, "monitorProductLimitStatus exception");
            if (listener != null) {
                listener.onError(SDKError.EXCEPTION);
            }
        }
    }


    public static void removeProductLimitStatusListener(String id) {
        // Has no init check or try block, unlike the add method.
        TimeLimitManager.getInstance().removeProductLimitListener(id);
    }

    /**
     * 手动刷新限时折扣时间信息
     *
     * @param id
     */
    @Deprecated
    public static void refreshProductLimitStatus(String id) {
        try {
            SDKLog.log(TAG, "refreshProductLimitStatus");
            // Before full init, the refresh is skipped with only a log entry and no callback.
            if (!isInitSuccess()) {
                SDKLog.log(TAG, "refreshProductLimitStatus not init");
                return;
            }
            TimeLimitManager.getInstance().refreshTimeLimitInfo(id);
        } catch (Exception | Error e) {
            e.printStackTrace();
            SDKLog.log(TAG, "refreshProductLimitStatus exception");
        }
    }
}
