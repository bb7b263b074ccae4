/*
 * Builds Firebase Analytics events for each stage of an in-app payment: fetching store products,
 * the developer's call, payment start, order creation, store payment, server verification and the
 * final callback. Each public track method fills a Bundle with placement, user, product, price and
 * order fields and passes it to the private track. The private track adds SDK version, app id and
 * environment, writes the event to SDKLog, and sends it only if init has produced a
 * FirebaseAnalytics instance. The instance is shared, so init must run once with a Context before
 * events reach Firebase; earlier events only reach the log.
 */
package com.ralrilor.app.paylibrary.utils;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.ralrilor.app.paylibrary.PaySdk;
import com.ralrilor.app.paylibrary.network.response.entity.OrderBean;

public class FirebaseLog {
    /**
     * Stays null until init succeeds; track checks it, so events sent before init, or after an
     * init that threw, are only logged.
     */
    private FirebaseAnalytics firebaseAnalytics;


    /**
     * Values callers pass as requestFlag to trackCheckUpStatus, which stores them unchanged under
     * request_flag.
     */
    public static final String REQUEST_FLAG_LOSE = "lose";
    public static final String REQUEST_FLAG_PAY = "pay";
    /**
     * Codes callers pass as the status or result argument; every method stores the int exactly as
     * given.
     */
    public static final int REQUEST_RESULT_FLAG_FAILED = 0;
    public static final int REQUEST_RESULT_FLAG_SUCCESS = 1;
    public static final int REQUEST_RESULT_FLAG_START = -1;

    private static FirebaseLog instance;


    /**
     * Created on the first call; after that every caller shares this one object and its
     * firebaseAnalytics field.
     */
    public static FirebaseLog getInstance() {
        if (null == instance) {
            instance = new FirebaseLog();
        }
        return instance;
    }

    /**
     * Catches Error as well as Exception, so a Firebase setup that fails is printed instead of
     * crashing the app; on a first failed call firebaseAnalytics stays null.
     */
    public void init(final Context context) {
        try {
            firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        } catch (Error e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * A null params gets a fresh Bundle, so the three common keys are always present; they
     * overwrite any caller key with the same name.
     */
    private void track(String event, Bundle params) {
        if (params == null) {
            params = new Bundle();
        }
        params.putString("pay_sdk_version_name", "1.3.7");
        params.putString("app_id", PaySdk.getAppId());
        params.putString("pay_sdk_env", PaySdk.isSandbox() ? "Gray" : "Online");

        // Logged before the null check, so the event shows in logcat even when Firebase was never
        // initialised.
        SDKLog.log("FirebaseLog", "event:" + event + ",params:" + params.toString());

        if (firebaseAnalytics != null) {
            firebaseAnalytics.logEvent(event, params);
        }
    }

    /**
     * 谷歌应用内购买系统商品列表拉取事件数据
     *
     * @param validProductIds 谷歌商店的支付商品信息
     * @param inAppInfo       信息，包含错误信息，或其他
     */
    public void trackProductListFetchStatus(int status, String payProductType, String validProductIds, String inAppInfo) {
        // The status goes under the key result; the id and info strings are stored as given, null
        // included.
        Bundle bundle = new Bundle();
        bundle.putInt("result", status);
        bundle.putString("valid_product_ids", validProductIds);
        bundle.putString("info", inAppInfo);
        bundle.putString("pay_product_type", payProductType);


        track("iap_fetch_products", bundle);
    }

    /**
     * 谷歌应用内购买系统发放商品事件数据
     *
     * @param info        信息，包含错误信息，或其他
     */
    public void trackIAPSystemPayStatus(int status, final String placementId, OrderBean orderBean, String info) {
        // orderBean must be non-null, since every getter is called on it; getThirdOrderNum goes
        // under transaction_id and getOrderNum under order_number.
        Bundle bundle = new Bundle();
        bundle.putString("placement_id", placementId);
        bundle.putInt("placement_type", orderBean.getPlacementType());

        bundle.putString("client_id", PaySdk.getClientId());
        bundle.putString("user_id", orderBean.getUserId());

        bundle.putString("product_id", orderBean.getProductId());
        bundle.putDouble("product_price", orderBean.getPrice());
        bundle.putString("product_currency", orderBean.getCurrency());

        bundle.putInt("result", status);
        bundle.putString("info", info);

        bundle.putString("transaction_id", orderBean.getThirdOrderNum());
        bundle.putString("order_number", orderBean.getOrderNum());

        track("iap_sys_pay", bundle);
    }


    /**
     * 支付结束事件数据
     *
     * @param orderBean 可为 null
     */
    public void trackIapCallback(int status, String placementId, OrderBean orderBean) {
        // Unlike the other events, the outcome goes under status, not result, and order fields are
        // added only for a non-null orderBean, so a null order still sends status, placement and
        // client id.
        Bundle bundle = new Bundle();

        bundle.putInt("status", status);
        bundle.putString("placement_id", placementId);

        bundle.putString("client_id", PaySdk.getClientId());

        if (null != orderBean) {
            bundle.putInt("placement_type", orderBean.getPlacementType());
            bundle.putString("user_id", orderBean.getUserId());

            bundle.putString("product_id", orderBean.getProductId());
            bundle.putDouble("product_price", orderBean.getPrice());
            bundle.putString("product_currency", orderBean.getCurrency());

            bundle.putString("transaction_id", orderBean.getThirdOrderNum());
            bundle.putString("order_number", orderBean.getOrderNum());
        }

        track("iap_pay_end", bundle);

    }

    /**
     * Client and user ids come from the arguments, not from PaySdk.getClientId or an OrderBean,
     * and no product or price fields are sent.
     */
    public void trackDeveloperPayInvoke(final String placementId, int result, final String clientId, final String userId, String info) {
        Bundle bundle = new Bundle();
        bundle.putString("placement_id", placementId);

        bundle.putString("client_id", clientId);
        bundle.putString("user_id", userId);

        bundle.putInt("result", result);
        bundle.putString("info", info);

        track("iap_pay_developer_invoke", bundle);
    }

    /**
     * Every argument is stored unchanged, and no result or status field is sent.
     */
    public void trackDeveloperPayStart(String placement_id, int placement_type, String client_id, String user_id, String product_id) {
        Bundle bundle = new Bundle();
        bundle.putString("placement_id", placement_id);
        bundle.putInt("placement_type", placement_type);

        bundle.putString("client_id", client_id);
        bundle.putString("user_id", user_id);

        bundle.putString("product_id", product_id);

        track("iap_pay_begin", bundle);
    }

    /**
     * 创建订单事件数据
     *
     * @param info        信息，包含错误信息，或其他
     */
    public void trackCreateOrderStatus(int status, final String placementId, OrderBean orderBean, String info) {
        // orderBean must be non-null; only order_number is sent, with no transaction_id.
        Bundle bundle = new Bundle();

        bundle.putString("placement_id", placementId);
        bundle.putInt("placement_type", orderBean.getPlacementType());

        bundle.putString("client_id", PaySdk.getClientId());
        bundle.putString("user_id", orderBean.getUserId());

        bundle.putString("product_id", orderBean.getProductId());
        bundle.putDouble("product_price", orderBean.getPrice());
        bundle.putString("product_currency", orderBean.getCurrency());

        bundle.putInt("result", status);
        bundle.putString("info", info);

        bundle.putString("order_number", orderBean.getOrderNum());

        track("iap_order_create", bundle);
    }


    /**
     * 交易验证事件数据
     *
     * @param info        信息，包含错误信息，或其他
     */
    public void trackCheckUpStatus(String requestFlag, int status, String placementId, OrderBean orderBean, int retryNum, String info) {

        // orderBean must be non-null. Sends the same fields as trackIAPSystemPayStatus plus
        // retry_number and request_flag; for example, retryNum 2 with REQUEST_FLAG_PAY sends
        // retry_number 2 and request_flag "pay".
        Bundle bundle = new Bundle();
        bundle.putString("placement_id", placementId);
        bundle.putInt("placement_type", orderBean.getPlacementType());

        bundle.putString("client_id", PaySdk.getClientId());
        bundle.putString("user_id", orderBean.getUserId());

        bundle.putString("product_id", orderBean.getProductId());
        bundle.putDouble("product_price", orderBean.getPrice());
        bundle.putString("product_currency", orderBean.getCurrency());

        bundle.putInt("result", status);
        bundle.putInt("retry_number", retryNum);
        bundle.putString("info", info);

        bundle.putString("transaction_id", orderBean.getThirdOrderNum());
        bundle.putString("order_number", orderBean.getOrderNum());

        bundle.putString("request_flag", requestFlag);

        track("iap_order_verify", bundle);
    }


}
