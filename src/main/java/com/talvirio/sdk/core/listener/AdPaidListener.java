/*
 * Single callback carrying an AdRevenueEntity; nothing here fixes the thread it runs on.
 */
package com.talvirio.sdk.core.listener;

import com.talvirio.sdk.entity.AdRevenueEntity;

/**
 * Receives the revenue a mediation network reports for an ad.
 */
public interface AdPaidListener {
    void onAdRevenue(AdRevenueEntity adRevenueEntity);
}
