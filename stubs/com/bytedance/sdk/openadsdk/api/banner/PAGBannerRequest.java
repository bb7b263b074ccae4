/*
 * Stand-in for Pangle's PAGBannerRequest: the banner size asked for.
 */
package com.bytedance.sdk.openadsdk.api.banner;

public class PAGBannerRequest {

    final PAGBannerSize size;

    public PAGBannerRequest(PAGBannerSize size) {
        this.size = size;
    }
}
