package com.talvirio.sdk.export.entity;

import com.talvirio.sdk.core.ad.AdBase;

/**
 * Native ad object
 */
public class AiadNative extends AdBase {
}
