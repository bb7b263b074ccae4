/*
 * Opens a store URL in the store app and reports the outcome to an optional callback as a
 * ResponseWrapper result code.
 */
package com.talvirio.sdk.market;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.talvirio.sdk.core.listener.OpenCallback;
import com.talvirio.sdk.entity.KSAdEntity;
import com.talvirio.sdk.network.response.ResponseWrapper;

public class MarketOpener {

    /**
     * Volatile together with the double-checked lock below, so only one instance is created.
     */
    private static volatile MarketOpener instance;

    public static MarketOpener getInstance() {
        if (instance == null) {
            synchronized (MarketOpener.class) {
                if (instance == null) {
                    instance = new MarketOpener();
                }
            }
        }
        return instance;
    }

    /**
     * Any exception from parsing or starting the activity is caught, and the wrapper then carries
     * the catch-branch code instead of the one set after startActivity; the callback runs on the
     * caller's thread in both cases.
     */
    public void openStore(Context context, String storeUrl, OpenCallback callback) {
        ResponseWrapper<KSAdEntity> wrapper = new ResponseWrapper<>();
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Restricts the intent to the store app's package, so startActivity throws when that
            // app is absent instead of opening another handler.
            intent.setPackage("com.android.vending");
            intent.setData(Uri.parse(storeUrl));
            // Callers pass application contexts too, which can start an activity only in a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            wrapper.setResultCode(2031);
        } catch (Exception e) {
            e.printStackTrace();
            wrapper.setResultCode(2032);
        }
        if (callback != null) {
            callback.onResult(wrapper);
        }
    }
}
