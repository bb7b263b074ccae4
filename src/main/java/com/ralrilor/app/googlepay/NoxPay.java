/*
 * Bridges an app's purchase flow to Google Play billing and a payment server, reporting every
 * outcome through a single NoxPayBaseCallBack as integer codes. A purchase runs in order: startPay
 * asks the server to create an order, saves it as a LoseOrder record, then hands it to GooglePay,
 * which reports back through payResult. A successful payment updates the stored record and is
 * verified with the server by checkUpGoogleReal, which retries failed checks on the main thread
 * every 3 seconds, counting attempts per placement id in a shared map. One-time products are
 * consumed only after the server accepts them. The userId and userToken fields are shared by all
 * these steps and are overwritten on each startPay.
 */
package com.ralrilor.app.googlepay;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ralrilor.app.googlepay.listener.GooglePayResultInfo;
import com.ralrilor.app.googlepay.listener.GooglePayResultListener;
import com.ralrilor.app.googlepay.listener.GoogleSkuType;
import com.ralrilor.app.googlepay.listener.PaySuccessCallBackInfo;
import com.ralrilor.app.googlepay.sql.dao.LoseOrder;
import com.ralrilor.app.googlepay.sql.manager.LoseOrderMgr;
import com.ralrilor.app.paylibrary.PaySdk;
import com.ralrilor.app.paylibrary.network.BaseCallBack;
import com.ralrilor.app.paylibrary.network.response.CommonResponse;
import com.ralrilor.app.paylibrary.network.response.RetDate;
import com.ralrilor.app.paylibrary.network.response.entity.AssetFlowBean;
import com.ralrilor.app.paylibrary.network.response.entity.CheckupInfo;
import com.ralrilor.app.paylibrary.network.response.entity.GoogleCheckUpInfo;
import com.ralrilor.app.paylibrary.network.response.entity.OrderBean;
import com.ralrilor.app.paylibrary.network.response.entity.PlacementEntity;
import com.ralrilor.app.paylibrary.network.response.entity.ProductBean;
import com.ralrilor.app.paylibrary.paysdk.CreateOrderListener;
import com.ralrilor.app.paylibrary.paysdk.NoxPayBaseCallBack;
import com.ralrilor.app.paylibrary.utils.FirebaseLog;
import com.ralrilor.app.paylibrary.utils.MathUtils;
import com.ralrilor.app.paylibrary.utils.SDKLog;

import retrofit2.Call;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Acts as the GooglePayResultListener that GooglePay calls back, so purchase results from billing
 * always arrive through payResult on this object.
 */
public class NoxPay implements GooglePayResultListener {
    private static final String TAG = "[NoxPay]";
    /**
     * Set by startPay and read later by saveTempData, successOrderDeal, pendingOrderDeal,
     * deleteOrder and preStartPay, so those use whichever user started the most recent purchase.
     */
    private String userId;
    private String userToken;
    private static NoxPay instance;
    private GooglePay googlePay;
    private Context mContext;
    private NoxPayBaseCallBack baseCallBack;
    /**
     * Counts verification retries per placement id; two orders sharing a placement id share one
     * counter.
     */
    private Map<String, Integer> checkUpRetryTimeMap = new HashMap<>();
    /**
     * Bound to the main Looper, so delayed verification retries run on the main thread.
     */
    private Handler retryHandler = new Handler(Looper.getMainLooper());

    /**
     * Creates the instance on the first call and returns that same object afterwards.
     */
    public static NoxPay getInstance() {
        if (null == instance) {
            instance = new NoxPay();
        }
        return instance;
    }

    /**
     * @param context  上下文
     * @param callBack 回调
     */
    public void init(Context context, NoxPayBaseCallBack callBack) {
        // Must run before queryGoodsDetail, startPay or googleSubUpgrade, since those call methods
        // on googlePay, which is only assigned here.
        baseCallBack = callBack;
        // Keeps the application context rather than the passed one, so the singleton does not hold
        // on to an Activity.
        mContext = context.getApplicationContext();
        googlePay = GooglePay.getInstance(context);
        googlePay.initGooglePay(this, callBack);
    }


    /**
     * 查询商品信息
     *
     * @param productKeys 商品列表
     */
    public void queryGoodsDetail(ArrayList<String> productKeys, @GoogleSkuType int googleSkuType) {
        // Logs a start event with status -1 and the sku type string, then queries Google only when
        // billing reports a connection; otherwise it logs status 0 with a reason and the callback
        // gets nothing from this method.
        String skuType = googleSkuType == GoogleSkuType.SKUTYPE_SUBS ? "subs" : "inapp";
        FirebaseLog.getInstance().trackProductListFetchStatus(-1, skuType, productKeys.toString(), "");
        if (googlePay.isConnected(false)) {
            if (GoogleSkuType.SKUTYPE_SUBS == googleSkuType) {
                googlePay.queryGoogleSkuDetail(productKeys, "subs", baseCallBack);
            } else {
                googlePay.queryGoogleSkuDetail(productKeys, "inapp", baseCallBack);
            }
        } else {
            FirebaseLog.getInstance().trackProductListFetchStatus(0, skuType, productKeys.toString(), "not connected in noxpay");
        }
    }

    /**
     * 内购发起
     *
     * @param context
     * @param userId
     * @param placementId
     * @param parentPlacementBean
     * @param commodityBean       商品
     */
    public void startInAppPay(Activity context, String userId, String userToken, String placementId, PlacementEntity parentPlacementBean, ProductBean commodityBean) {
        startPay(context, userId, userToken, placementId, parentPlacementBean, commodityBean, 0, "", GoogleSkuType.SKUTYPE_INAPP);
    }

    /**
     * 订阅发起
     *
     * @param context
     * @param userId              userid
     * @param upgradePurchaseKey  升级的商品id
     * @param prorationMode       升级策略
     * @param parentPlacementBean 父广告位信息
     * @param commodityBean       商品
     */
    public void startSubPay(Activity context, String userId, String userToken, String placementId, int prorationMode, PlacementEntity parentPlacementBean, ProductBean commodityBean, String upgradePurchaseKey) {
        startPay(context, userId, userToken, placementId, parentPlacementBean, commodityBean, prorationMode, upgradePurchaseKey, GoogleSkuType.SKUTYPE_SUBS);
    }

    /**
     * 商品开通
     *
     * @param context      activity
     * @param userId       用户id
     * @param placementId  广告位id
     * @param entity       广告位实体
     * @param commodityBean 商品
     */
    public void startPay(Activity context, String userId, String userToken, String placementId, PlacementEntity entity, ProductBean commodityBean, int prorationMode, String upgradePurchaseKey, @GoogleSkuType int skuType) {
        // Builds an OrderBean only for the create-order log event; the server request itself
        // receives the entity and product directly.
        SDKLog.log(TAG, "startPay start");
        this.userId = userId;
        this.userToken = userToken;
        OrderBean bean = new OrderBean();
        bean.setPlacementId(placementId);
        bean.setUserId(userId);
        bean.setProductId(commodityBean.getCommodityKey());
        bean.setPlacementType(entity.getPlacementShowType());
        bean.setDeveloperExtra(entity.getLocalDeveloperExtra());
        try {
            // When the store price in micro-units is non-zero it replaces the configured price and
            // currency, e.g. 4990000 micros divided by 1000000 with scale 2 gives 4.99 in the
            // store currency; a failure here leaves price and currency unset but the order is
            // still created.
            long priceMicros = commodityBean.getProductPriceMicros();
            String currencyCode = commodityBean.getCurrencyType();
            double commodityPrice = commodityBean.getCommodityPrice();
            if (priceMicros != 0) {
                commodityPrice = MathUtils.div(String.valueOf(priceMicros), "1000000", 2);
                currencyCode = commodityBean.getProductCurrency();
            }
            bean.setPrice(commodityPrice);
            bean.setCurrency(currencyCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
        FirebaseLog.getInstance().trackCreateOrderStatus(-1, placementId, bean, "start");
        PaySdk.googleSubscribe(userId, userToken, placementId, prorationMode, entity, commodityBean, new CreateOrderListener<OrderBean>() {
            @Override
            public void createOrderResult(int code, OrderBean obj) {
                // Server code 1 means the order exists: it is saved locally first, so a crash
                // during billing still leaves a record, and then the Google billing flow is
                // launched with the server's OrderBean.
                if (1 == code) {
                    SDKLog.log(TAG, "startPay createOrder success orderNum:" + obj.getOrderNum());
                    FirebaseLog.getInstance().trackCreateOrderStatus(1, placementId, obj, "success");
                    saveTempData(obj);
                    googlePay.setupGooglePay(context, placementId, obj, upgradePurchaseKey, skuType);
                } else if (10402 == code) {
                    SDKLog.log(TAG, "startPay createOrder failed : token expire");
                    FirebaseLog.getInstance().trackCreateOrderStatus(0, placementId, obj, "token expire");
                    if (baseCallBack == null) {
                        return;
                    }
                    baseCallBack.queryResult(-3, obj);
                } else if (3 == code) {
                    SDKLog.log(TAG, "startPay createOrder failed : operating frequency");
                    FirebaseLog.getInstance().trackCreateOrderStatus(0, placementId, obj, "operating frequency");
                    if (baseCallBack == null) {
                        return;
                    }
                    baseCallBack.queryResult(-9, obj);
                } else {
                    SDKLog.log(TAG, "startPay createOrder failed code:" + code);
                    FirebaseLog.getInstance().trackCreateOrderStatus(0, placementId, obj, "fail code:" + code);
                    if (baseCallBack == null) {
                        return;
                    }
                    baseCallBack.queryResult(-4, obj);
                }
            }
        });
    }

    /**
     * 保存临时数据，防止丢单
     *
     * @param obj
     */
    private void saveTempData(OrderBean obj) {
        // Stores the freshly created order with empty purchase data, vipType 0 and a final status
        // argument of 3, which successOrderDeal and pendingOrderDeal later update with 0 and 1.
        if (null == obj) {
            return;
        }
        LoseOrder order = new LoseOrder(obj.getPlacementId(), userId, userToken, "",
                0, "", obj.getOrderNum(), obj.toJsonString(), 3);
        LoseOrderMgr.insertOrder(order);
    }

    /**
     * Translates GooglePay result codes into callback codes; with no callback registered nothing
     * runs, including verification of a successful payment.
     */
    @Override
    public void payResult(int resultCode, Object obj) {
        SDKLog.log(TAG, "payResult code:" + resultCode);
        if (baseCallBack == null) {
            return;
        }
        switch (resultCode) {
            // Code 2 is a raw Google success; it is not forwarded directly but goes to server
            // verification.
            case 2:
                GooglePayResultInfo resultInfo = (GooglePayResultInfo) obj;
                successOrderDeal(resultInfo);
                break;
            case 3:
                // nothing is forwarded for this code
                break;
            // Code 5 is forwarded to the client as code 2, wrapping the verified order number,
            // purchase data, signature and OrderBean.
            case 5:
                CheckupInfo checkupInfo = (CheckupInfo) obj;
                SDKLog.log(TAG, "payResult finish listener:" + baseCallBack + ",obj:" + checkupInfo);
                PaySuccessCallBackInfo paySuccess = new PaySuccessCallBackInfo(checkupInfo.getServiceOrderNum(),
                        checkupInfo.getPurchaseData(), checkupInfo.getSignature(), checkupInfo.getOrderBean());
                baseCallBack.queryResult(2, paySuccess);
                break;
            case 6:
            case -1:
                baseCallBack.queryResult(resultCode, null);
                break;
            case -15:
                cancelOrderDeal(obj);
                break;
            // A -14 result removes the stored record before telling the client, so that order is
            // no longer tracked.
            case -14:
                OrderBean orderBean = (OrderBean) obj;
                deleteOrder(orderBean);
                baseCallBack.queryResult(-14, orderBean);
                break;
            case -13:
                pendingOrderDeal(obj);
                break;
            // For -6 and the default case only an OrderBean payload is forwarded; any other
            // payload type becomes null.
            case -6:
                if (obj instanceof OrderBean) {
                    baseCallBack.queryResult(resultCode, obj);
                } else {
                    baseCallBack.queryResult(resultCode, null);
                }
                break;
            case -5:
                baseCallBack.queryResult(resultCode, (OrderBean) obj);
                break;
            // For -4, -3 and -2 the stored record is deleted only when the payload is an
            // OrderBean, since deleteOrder needs its placement id and order number.
            case -4:
            case -3:
            case -2:
                if (obj instanceof OrderBean) {
                    deleteOrder((OrderBean) obj);
                    baseCallBack.queryResult(resultCode, obj);
                } else {
                    baseCallBack.queryResult(resultCode, null);
                }
                break;
            default:
                if (obj instanceof OrderBean) {
                    baseCallBack.queryResult(resultCode, obj);
                } else {
                    baseCallBack.queryResult(resultCode, null);
                }
                break;
        }
    }

    /**
     * 取消订单处理
     *
     * @param obj
     */
    private void cancelOrderDeal(Object obj) {
        // Deletes the stored order and reports -15; if that throws, it reports -15 once more,
        // substituting a new empty OrderBean when obj is null.
        try {
            deleteOrder((OrderBean) obj);
            baseCallBack.queryResult(-15, (OrderBean) obj);
        } catch (Exception e) {
            e.printStackTrace();
            if (null == obj) {
                obj = new OrderBean();
            }
            baseCallBack.queryResult(-15, (OrderBean) obj);
        }
    }

    /**
     * 挂起订单处理
     *
     * @param obj
     */
    private void pendingOrderDeal(Object obj) {
        // A CheckupInfo payload is reported as -13 with just its OrderBean; a GooglePayResultInfo
        // is turned into a CheckupInfo and stored; any other type reports -13 with null.
        CheckupInfo checkupInfo = null;
        if (obj instanceof CheckupInfo) {
            baseCallBack.queryResult(-13, ((CheckupInfo) obj).getOrderBean());
            return;
        } else if (obj instanceof GooglePayResultInfo) {
            GooglePayResultInfo resultInfo = (GooglePayResultInfo) obj;
            if (null == resultInfo) {
                return;
            }
            int vipType = 0;
            checkupInfo = new CheckupInfo();
            checkupInfo.setPurchaseData(resultInfo.getPurchaseData());
            checkupInfo.setServiceOrderNum(resultInfo.getOrderNum());
            checkupInfo.setTransactionId(resultInfo.getTransactionId());
            checkupInfo.setSignature(resultInfo.getSignature());
            checkupInfo.setOrderBean(resultInfo.getOrderBean());
            String pid = resultInfo.getPlacementId();
            // Subscriptions get vipType 4 and everything else 0; both branches store the record
            // with final status argument 1, which marks the pending state here rather than the 0
            // used after success.
            if (resultInfo.getSkuType() == GoogleSkuType.SKUTYPE_SUBS) {
                vipType = 4;
                SDKLog.log(TAG, "payResult subs ready to checkup order:" + resultInfo.toString());
                LoseOrderMgr.updateOrder(new LoseOrder(pid, userId, userToken, resultInfo.getPurchaseData(),
                        vipType, resultInfo.getTransactionId(), resultInfo.getOrderNum(), resultInfo.getOrderBean().toJsonString(), 1));
            } else {
                SDKLog.log(TAG, "payResult inapp ready to consume order:" + resultInfo.toString());
                LoseOrderMgr.updateOrder(new LoseOrder(pid, userId, userToken, resultInfo.getPurchaseData(),
                        vipType, resultInfo.getTransactionId(), resultInfo.getOrderNum(), resultInfo.getOrderBean().toJsonString(), 1));
            }
            // vipType is set after storing the record, but the stored LoseOrder already carries
            // the same value.
            checkupInfo.setVipType(vipType);
        }
        baseCallBack.queryResult(-13, checkupInfo);
    }

    /**
     * 服务支付成功回调处理
     *
     * @param obj
     */
    private void successOrderDeal(GooglePayResultInfo obj) {
        // Copies the Google result into a CheckupInfo, updates the stored order with final status
        // argument 0, then starts verification; a null result returns without any callback.
        SDKLog.log(TAG, "payResult success obj:" + obj);
        if (null == obj) {
            return;
        }
        int vipType = 0;
        CheckupInfo checkupInfo = new CheckupInfo();
        checkupInfo.setPurchaseData(obj.getPurchaseData());
        checkupInfo.setServiceOrderNum(obj.getOrderNum());
        checkupInfo.setTransactionId(obj.getTransactionId());
        checkupInfo.setSignature(obj.getSignature());
        checkupInfo.setOrderBean(obj.getOrderBean());
        String pid = obj.getPlacementId();
        if (obj.getSkuType() == GoogleSkuType.SKUTYPE_SUBS) {
            vipType = 4;
            SDKLog.log(TAG, "payResult subs ready to checkup order:" + obj.toString());
            LoseOrderMgr.updateOrder(new LoseOrder(pid, userId, userToken, obj.getPurchaseData(),
                    vipType, obj.getTransactionId(), obj.getOrderNum(), obj.getOrderBean().toJsonString(), 0));
        } else {
            SDKLog.log(TAG, "payResult inapp ready to consume order:" + obj.toString());
            LoseOrderMgr.updateOrder(new LoseOrder(pid, userId, userToken, obj.getPurchaseData(),
                    vipType, obj.getTransactionId(), obj.getOrderNum(), obj.getOrderBean().toJsonString(), 0));
        }
        checkupInfo.setVipType(vipType);
        // Uses the userId and userToken fields, so verification runs for the user of the latest
        // startPay.
        checkUpGoogle(userId, userToken, pid, checkupInfo, obj);
    }

    /**
     * 查询当前订单购买数据
     *
     * @param userId
     */
    public static void queryOrderList(String userId, String userToken, BaseCallBack<RetDate<AssetFlowBean>> assetFlowBeanBaseCallBack) {
        // Static, so it works without init; it passes the credentials straight to PaySdk.list.
        PaySdk.list(userId, userToken, assetFlowBeanBaseCallBack);
    }


    /**
     * googlePay验证
     *
     * @param userId
     * @param placementId
     * @param checkupInfo
     * @param googlePayResultInfo
     */
    public void checkUpGoogle(String userId, String userToken, String placementId, CheckupInfo checkupInfo, GooglePayResultInfo googlePayResultInfo) {
        // Public entry that starts verification with an attempt count of 0.
        checkUpGoogleReal(userId, userToken, placementId, checkupInfo, googlePayResultInfo, 0);
    }

    /**
     * googlePay验证
     *
     * @param userId
     * @param placementId
     * @param checkupInfo
     * @param googlePayResultInfo
     */
    private void checkUpGoogleReal(String userId, String userToken, String placementId, CheckupInfo checkupInfo, GooglePayResultInfo googlePayResultInfo, int retryTimes) {
        // Verifies one purchase with the server; retryTimes is the attempt number, 0 for the first
        // call and up to 3 for retries.
        SDKLog.log(TAG, "checkUpGoogle start");
        OrderBean orderBean = googlePayResultInfo.getOrderBean();
        FirebaseLog.getInstance().trackCheckUpStatus("pay", -1, placementId, orderBean, retryTimes, "start");
        // Stops early with -7 when the placement's counter is above 3, resetting it to 0 so later
        // purchases start fresh.
        if (isOverCheckUp(placementId)) {
            FirebaseLog.getInstance().trackCheckUpStatus("pay", 0, placementId, orderBean, retryTimes, "-1 checkup times over");
            baseCallBack.queryResult(-7, orderBean);
            return;
        }
        if (null == checkupInfo) {
            FirebaseLog.getInstance().trackCheckUpStatus("pay", 0, placementId, orderBean, retryTimes, "-1 checkup info null");
            baseCallBack.queryResult(-7, orderBean);
            return;
        }
        SDKLog.log(TAG, "checkUpGoogle info:" + checkupInfo.toString());
        PaySdk.checkUpGoogle(placementId, checkupInfo.getVipType(), checkupInfo.getPurchaseData(), checkupInfo.getTransactionId(), userToken, userId,
                checkupInfo.getServiceOrderNum(), new BaseCallBack<GoogleCheckUpInfo>() {
                    @Override
                    public void onSuccess(GoogleCheckUpInfo obj) {
                        SDKLog.log(TAG, "checkUpGoogle success:" + obj.toString());
                        // Status 0 with a callback present counts as verified; one-time products
                        // are consumed with the flag true, while subscriptions need no consumption
                        // here.
                        if (null != baseCallBack && obj.getStatus() == 0) {
                            FirebaseLog.getInstance().trackCheckUpStatus("pay", 1, placementId, orderBean, retryTimes, "success");
                            if (googlePayResultInfo.getSkuType() != GoogleSkuType.SKUTYPE_SUBS) {
                                googlePay.consumePurchase(userToken,
                                        googlePayResultInfo.getDeveloperPayload(),
                                        googlePayResultInfo.getPurchaseToken(), checkupInfo, true);
                            }
                        } else {
                            FirebaseLog.getInstance().trackCheckUpStatus("pay", 0, placementId, orderBean, retryTimes, "-7 checkup failed");
                            // With retryTimes 0, 1 and 2 another attempt is scheduled, so at most
                            // four server calls are made in all; the attempt with retryTimes 3
                            // resets the counter and reports -7.
                            if (retryTimes < 3) {
                                checkUpRetry(placementId, userId, userToken, checkupInfo, googlePayResultInfo);
                            } else {
                                checkUpRetryTimeMap.put(placementId, 0);
                                baseCallBack.queryResult(-7, orderBean);
                            }
                        }
                    }

                    @Override
                    public void onFail(int code, String msg) {
                        super.onFail(code, msg);
                        SDKLog.log(TAG, "checkUpGoogle fail code:" + code + ",msg:" + msg);
                        FirebaseLog.getInstance().trackCheckUpStatus("pay", 0, placementId, orderBean, retryTimes, code + msg);
                        // Code 10001 is never retried; other codes retry like a failed status
                        // until retryTimes reaches 3.
                        if (10001 != code && retryTimes < 3) {
                            checkUpRetry(placementId, userId, userToken, checkupInfo, googlePayResultInfo);
                        } else {
                            checkUpRetryTimeMap.put(placementId, 0);
                            // On 10001 the stored record is removed and the purchase is consumed
                            // with the flag false before reporting -16, so the Google purchase
                            // does not stay unconsumed.
                            if (code == 10001) {
                                LoseOrder order = new LoseOrder(placementId, userId, userToken, checkupInfo.getPurchaseData(),
                                        checkupInfo.getVipType(), checkupInfo.getTransactionId(), checkupInfo.getServiceOrderNum(),
                                        checkupInfo.getOrderBean().toJsonString(), 0);
                                LoseOrderMgr.deleteOrder(order);
                                googlePay.consumePurchase(userToken,
                                        googlePayResultInfo.getDeveloperPayload(),
                                        googlePayResultInfo.getPurchaseToken(), checkupInfo, false);
                                baseCallBack.queryResult(-16, orderBean);
                            } else if (code == 10005) {
                                baseCallBack.queryResult(-13, orderBean);
                            } else if (code == 10402) {
                                baseCallBack.queryResult(-8, checkupInfo);
                            } else {
                                baseCallBack.queryResult(-7, orderBean);
                            }

                        }
                    }

                    @Override
                    public void onFailure(Call<CommonResponse<GoogleCheckUpInfo>> call, Throwable e) {
                        super.onFailure(call, e);
                        SDKLog.log(TAG, "checkUpGoogle onFailure exception:" + e.getMessage());
                        FirebaseLog.getInstance().trackCheckUpStatus("pay", 0, placementId, orderBean, retryTimes, "-11" + e.getMessage());
                        // Network failures retry the same way; once retries run out, -11 is sent
                        // only when the throwable is an Exception and a callback exists.
                        if (retryTimes < 3) {
                            checkUpRetry(placementId, userId, userToken, checkupInfo, googlePayResultInfo);
                        } else {
                            checkUpRetryTimeMap.put(placementId, 0);
                            if (e instanceof Exception) {
                                if (null != baseCallBack) {
                                    baseCallBack.queryResult(-11, orderBean);
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Reads the counter through getCheckUpRetryTime, so checking also creates a 0 entry for an
     * unknown placement.
     */
    public boolean isOverCheckUp(String placementId) {
        int retry = getCheckUpRetryTime(placementId);
        if (retry > 3) {
            checkUpRetryTimeMap.put(placementId, 0);
            return true;
        }
        return false;
    }

    /**
     * Returns 0 for a placement with no entry and records that 0, so later puts and gets always
     * find a key.
     */
    private int getCheckUpRetryTime(String placementId) {
        int retry;
        if (checkUpRetryTimeMap.containsKey(placementId)) {
            retry = checkUpRetryTimeMap.get(placementId);
        } else {
            retry = 0;
            checkUpRetryTimeMap.put(placementId, 0);
        }
        return retry;
    }

    /**
     * Increments the placement's counter before posting, e.g. a stored 1 becomes 2 and the delayed
     * call runs with retryTimes 2; a counter already above 3 is reset and nothing is scheduled, so
     * no callback follows.
     */
    public void checkUpRetry(final String placementId, final String userId, final String userToken, final CheckupInfo checkupInfo, final GooglePayResultInfo googlePayResultInfo) {
        int retryTime = getCheckUpRetryTime(placementId);
        if (retryTime > 3) {
            checkUpRetryTimeMap.put(placementId, 0);
            return;
        }
        SDKLog.log(TAG + " work for pid:" + placementId + ",third load retry ready,retry time:" + retryTime);
        final int retryTimes = retryTime + 1;
        checkUpRetryTimeMap.put(placementId, retryTimes);
        if (null == retryHandler) {
            retryHandler = new Handler(Looper.getMainLooper());
        }
        // The 3000 ms delay spaces attempts, so three retries add about 9 seconds before a final
        // result.
        retryHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                checkUpGoogleReal(userId, userToken, placementId, checkupInfo, googlePayResultInfo, retryTimes);
            }
        }, 3000);
    }

    /**
     * Builds a LoseOrder key from the order's placement id and order number with final status
     * argument 2; a null order or any failure is caught and printed, so callers continue and still
     * report their result.
     */
    private void deleteOrder(OrderBean obj) {
        try {
            LoseOrder loseOrder = new LoseOrder(obj.getPlacementId(), userId, userToken, "",
                    0, "", obj.getOrderNum(), "", 2);
            LoseOrderMgr.deleteOrder(loseOrder);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Launches the Google billing flow for an existing OrderBean without creating a new server
     * order or saving a LoseOrder record.
     */
    public void googleSubUpgrade(Activity activity, String placementId, OrderBean orderBean, String upgradePurchaseKey, @GoogleSkuType int skuType) {
        googlePay.setupGooglePay(activity, placementId, orderBean, upgradePurchaseKey, skuType);
    }

    /**
     * 商品开通
     *
     * @param context           activity
     * @param placementId       广告位id
     * @param productBean       商品
     * @param isAdResultFail    广告拉取结果失败或配置关闭广告
     * @param placementShowType 广告位展示类型
     */
    public boolean preStartPay(Activity context, String placementId, ProductBean productBean, boolean isAdResultFail, int placementShowType, String placementPriority, int newPlacementShowType) {
        // Returns true, meaning no purchase was launched here, when the ad result failed or for
        // the listed placementShowType and newPlacementShowType pairs, e.g. 4 with 10 or 10 with
        // 5.
        if (isAdResultFail) {
            return true;
        } else if (((placementShowType == 4 || placementShowType == 15) && (newPlacementShowType == 10 || newPlacementShowType == 5 || newPlacementShowType == 8))
                ||
                (placementShowType == 10 && (newPlacementShowType == 5 || newPlacementShowType == 8))) {
            return true;
        } else {
            // In every other case a subscription flow is started directly with placement type 1
            // and the stored userId, and false is returned so the caller knows billing has already
            // begun.
            OrderBean orderBean = new OrderBean();
            orderBean.setPlacementId(placementId);
            orderBean.setUserId(userId);
            orderBean.setProductId(productBean.getCommodityKey());
            orderBean.setPrice(productBean.getCommodityPrice());
            orderBean.setPlacementType(1);
            googleSubUpgrade(context, placementId, orderBean, "testtest", GoogleSkuType.SKUTYPE_SUBS);
            return false;
        }
    }
}
