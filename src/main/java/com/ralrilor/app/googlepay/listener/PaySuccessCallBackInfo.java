/*
 * Carries the order number, the raw purchase data, its signature and the app's OrderBean for a
 * successful payment, a smaller set of fields than GooglePayResultInfo holds. The single
 * constructor sets all four, the setters may replace them later, and nothing is checked, so nulls
 * are stored as given.
 */
package com.ralrilor.app.googlepay.listener;

import com.ralrilor.app.paylibrary.network.response.entity.OrderBean;

public class PaySuccessCallBackInfo {
  private String orderNum;
  private String purchaseData;
  private String signature;
  private OrderBean orderBean;

  public PaySuccessCallBackInfo(String orderNum, String purchaseData,
                                String signature, OrderBean orderBean) {
    this.orderNum = orderNum;
    this.signature = signature;
    this.purchaseData = purchaseData;
    this.orderBean = orderBean;
  }

  public OrderBean getOrderBean() {
    return orderBean;
  }

  public String getOrderNum() {
    return orderNum;
  }

  public String getPurchaseData() {
    return purchaseData;
  }

  public String getSignature() {
    return signature;
  }

  public void setOrderBean(OrderBean orderBean) {
    this.orderBean = orderBean;
  }

  public void setOrderNum(String orderNum) {
    this.orderNum = orderNum;
  }

  public void setPurchaseData(String purchaseData) {
    this.purchaseData = purchaseData;
  }

  public void setSignature(String signature) {
    this.signature = signature;
  }
}
