/*
 * Holds no state or behavior of its own; the constructor only passes the parent MainContext and
 * the Android context to BaseContext.
 */
package com.talvirio.sdk.core.bidding.config;

import android.content.Context;

import com.talvirio.sdk.context.base.BaseContext;
import com.talvirio.sdk.core.MainContext;

/**
 * Bidding config sub-context of MainContext (key "aiad_bidding_config_context").
 */
public class BiddingConfigContext extends BaseContext {

    public BiddingConfigContext(MainContext parent, Context context) {
        super(parent, context);
    }
}
