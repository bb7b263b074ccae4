/*
 * Revenue callback; RevenueTracker calls onPaid last in reportRevenue.
 */
package com.talvirio.sdk.export.listener;

import com.talvirio.sdk.core.ad.AdBase;

public interface OnAdRevenueListener {

    void onPaid(AdBase ad);

}
