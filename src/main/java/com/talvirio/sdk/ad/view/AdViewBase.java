/*
 * Extends AdBase with a constructor that passes another AdBase and a Context up to it.
 */
package com.talvirio.sdk.ad.view;

import android.content.Context;

import com.talvirio.sdk.base.context.AdBase;

public class AdViewBase extends AdBase {

    public AdViewBase(AdBase adBase, Context context) {
        super(adBase, context);
    }
}
