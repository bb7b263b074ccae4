/*
 * Stand-in for Pangle's PAGNativeRequest.
 */
package com.bytedance.sdk.openadsdk.api.nativeAd;

public class PAGNativeRequest {
}
