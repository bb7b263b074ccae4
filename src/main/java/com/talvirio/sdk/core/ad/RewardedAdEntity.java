package com.talvirio.sdk.core.ad;

/**
 * A loaded rewarded interstitial.
 */
public class RewardedAdEntity extends AdBase {
}
