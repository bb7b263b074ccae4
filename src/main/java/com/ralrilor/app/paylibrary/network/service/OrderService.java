/*
 * Declares three form-encoded POSTs to the pay server. Each takes a flat parameter map and returns
 * the typed body wrapped in CommonResponse.
 */
package com.ralrilor.app.paylibrary.network.service;

import com.ralrilor.app.paylibrary.network.response.CommonResponse;
import com.ralrilor.app.paylibrary.network.response.RetDate;
import com.ralrilor.app.paylibrary.network.response.entity.AssetFlowBean;
import com.ralrilor.app.paylibrary.network.response.entity.GoogleCheckUpInfo;
import com.ralrilor.app.paylibrary.network.response.entity.OrderBean;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * Order calls of the pay server; the parameters are signed and encrypted by NetworkBase.
 */
public interface OrderService {

    /**
     * Order creation; the reply body parses into OrderBean.
     */
    @FormUrlEncoded
    @POST("api/order/save")
    Call<CommonResponse<OrderBean>> save(@FieldMap HashMap<String, Object> params);

    /**
     * The checkUpGoogle call; its reply body parses into GoogleCheckUpInfo.
     */
    @FormUrlEncoded
    @POST("api/order/checkUpGoogle")
    Call<CommonResponse<GoogleCheckUpInfo>> checkUpGoogle(@FieldMap HashMap<String, Object> params);

    /**
     * The list call; its reply wraps AssetFlowBean entries in RetDate, nested inside
     * CommonResponse.
     */
    @FormUrlEncoded
    @POST("api/order/list")
    Call<CommonResponse<RetDate<AssetFlowBean>>> list(@FieldMap HashMap<String, Object> params);
}
