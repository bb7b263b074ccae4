package com.telnono.noxmobiunityplugin;

import com.talvirio.sdk.export.listener.OnAdRevenueListener;

/**
 * Implemented by the game: hears the revenue of every paid ad.
 */
public interface NoxOnAdRevenueListener extends OnAdRevenueListener {
}
