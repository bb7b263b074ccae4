/*
 * Builds one combined pre-bid response for a placement and reports it through a BidCallback.
 * requestBid accepts only a single network name. When remote config enables the adapter-based
 * pre-bid, it initialises that adapter and marks the shared response object with its ad unit id.
 * When remote config enables the context-based pre-bid, the result from the registered BidContext
 * is copied into the same object and passed on asynchronously. Otherwise the caller succeeds only
 * if the adapter-based pre-bid marked the response.
 */
package com.talvirio.sdk.cache;

import com.talvirio.sdk.ads.configration.AdapterManager;
import com.talvirio.sdk.ads.mediation.AbstractAdapter;
import com.talvirio.sdk.cache2.RemoteConfigManager;
import com.talvirio.sdk.context.registry.ContextRegistry;
import com.talvirio.sdk.core.MainContext;
import com.talvirio.sdk.core.bid.BidContext;
import com.talvirio.sdk.core.listener.BidCallback;
import com.talvirio.sdk.entity.AdUnitEntity;
import com.talvirio.sdk.entity.SDKBidResponseEntity;
import com.talvirio.sdk.export.entity.AdSize;

public class BidManager {
    private static BidManager instance = null;

    /**
     * Creates the instance on the first call and returns that same object on later calls.
     */
    public static BidManager getInstance() {
        if(instance == null){
            instance = new BidManager();
        }

        return instance;
    }

    public void requestBid(int type, String name, String placementId, AdSize adSize, BidCallback callback){
        // The comparison is case-sensitive, and it is called on the literal, so a null name also
        // fails here with "not support bid".
        if(!"MoPub".equals(name)){
            if(null != callback) callback.onBidFailed(null, -1, "not support bid");
            return;
        }

        // This object is final so the anonymous callback below can fill it in later; fields set on
        // it now stay in the merged result.
        final SDKBidResponseEntity response = new SDKBidResponseEntity();
        if(RemoteConfigManager.getInstance().hasCriteoPreBid(placementId)){
            final AbstractAdapter abstractAdapter = AdapterManager.getInstance().getAdapter("Criteo");
            MainContext mainContext = (MainContext) ContextRegistry.getMainContext();
            // If the adapter or main context is missing, initialisation is skipped, but the
            // response is still marked below, so the pre-bid still counts.
            if (null != abstractAdapter && null != mainContext) {
                final AdUnitEntity adUnitEntity = new AdUnitEntity();
                adUnitEntity.setNetworkAppId(RemoteConfigManager.getInstance().getCriteoPreBidAppId(placementId));
                // Exceptions and Errors thrown by initialisation are printed and swallowed so the
                // bid flow carries on.
                try {
                    abstractAdapter.initAdapter(placementId, mainContext, adUnitEntity, null);
                } catch (Exception | Error e) {
                    e.printStackTrace();
                }
            }
            response.setCriteoAdUnitId(RemoteConfigManager.getInstance().getCriteoPreBidAdUnitId(placementId));
            response.setCriteoBid(true);
        }

        if(RemoteConfigManager.getInstance().hasMopubPreBid(placementId)){
            // A missing bid context fails the whole request, even when the adapter-based pre-bid
            // was already marked on the response.
            BidContext bidContext = (BidContext) ContextRegistry.get("aiad_bid_context");
            if(null == bidContext){
                if(null != callback) callback.onBidFailed(null, -1, "inner error");
                return;
            } else {
                bidContext.requestBid(false, placementId, adSize, new BidCallback() {
                    @Override
                    public void onBidSuccess(SDKBidResponseEntity bidResponseEntity) {
                        // Only these five fields are copied, so the ad-unit pre-bid fields set
                        // earlier survive in the response sent to the caller.
                        if(null != bidResponseEntity){
                            response.setContainTopBid(bidResponseEntity.isContainTopBid());
                            response.setId(bidResponseEntity.getId());
                            response.setKeywords(bidResponseEntity.getKeywords());
                            response.setSeatbid(bidResponseEntity.getSeatbid());
                            response.setKeywordsMap(bidResponseEntity.getKeywordsMap());
                            if(null != callback) callback.onBidSuccess(response);
                        } else {
                            if(null != callback) callback.onBidFailed(null, -1, "bid fail");
                        }
                    }

                    @Override
                    public void onBidFailed(SDKBidResponseEntity bidResponseEntity, int errCode, String errMsg) {
                        // The upstream response object is dropped; only its error code and message
                        // reach the caller.
                        if(null != callback) callback.onBidFailed(null, errCode, errMsg);
                    }
                });
            }
        } else {
            // This branch runs when the context-based pre-bid is off, so the adapter-based mark
            // alone decides the outcome.
            if(response.isCriteoBid()){
                if(null != callback) callback.onBidSuccess(response);
            } else {
                if(null != callback) callback.onBidFailed(null, -1, "prebid error");
            }
        }
    }
}
