package com.talvirio.sdk.export.entity;

import com.talvirio.sdk.core.ad.AdBase;

/**
 * Interstitial ad object
 */
public class AiadInterstitial extends AdBase {
}
