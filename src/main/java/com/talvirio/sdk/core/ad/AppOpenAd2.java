package com.talvirio.sdk.core.ad;

/**
 * A loaded app-open ad.
 */
public class AppOpenAd2 extends AdBase {
}
