/*
 * Fetches the placement config from the pay server, keeps it as one shared list and answers
 * lookups over it. Until requestServerConfig succeeds, placements stays null, lookups see an empty
 * list and getAllIncludedProductsIds returns null. updatePlacementInfo then writes store names and
 * prices into the same entity objects, so every later lookup sees them. All lookups are
 * synchronized on the instance and share that lock with the list swap in onSuccess.
 */
package com.ralrilor.app.paylibrary.config;

import com.google.gson.Gson;
import com.ralrilor.app.googlepay.listener.GoogleSkuType;
import com.ralrilor.app.paylibrary.PaySdk;
import com.ralrilor.app.paylibrary.network.NetworkBase;
import com.ralrilor.app.paylibrary.network.SDKBaseCallBack;
import com.ralrilor.app.paylibrary.network.response.entity.PlacementEntity;
import com.ralrilor.app.paylibrary.network.response.entity.ProductBean;
import com.ralrilor.app.paylibrary.network.service.ConfigService;
import com.ralrilor.app.paylibrary.utils.MathUtils;
import com.ralrilor.app.paylibrary.utils.SDKLog;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * Holds the placements and products of the pay server config and the store prices filled in
 * from the SKU details.
 */
public class ConfigManager {
    private static final String TAG = "[ConfigManager]";
    private static ConfigManager instance;
    /** null until a config has been received */
    private LinkedList<PlacementEntity> placements;

    /** The config's data JSON. */
    private static class Config {
        /**
         * Stays null when the JSON has no placements key, and onSuccess turns that case into an
         * empty list.
         */
        LinkedList<PlacementEntity> placements;
    }

    public static synchronized ConfigManager getInstance() {
        if (instance == null) {
            instance = new ConfigManager();
        }
        return instance;
    }

    /**
     * Asynchronous: the method returns once the call is queued, and the listener later hears
     * exactly one of onSuccess or onFailed. A successful reply replaces the whole list with fresh
     * objects, so store prices written earlier by updatePlacementInfo are lost until it runs
     * again.
     */
    public void requestServerConfig(String appId, OnConfigUpdateListener listener) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("appId", appId);
        params.put("clientId", PaySdk.getClientId());
        // The body holds appId and clientId, and it goes through NetworkBase.paramEncrypt only
        // when PaySdk asks for encryption.
        if (PaySdk.isNeedEncrypt()) {
            NetworkBase.paramEncrypt(params);
        }
        NetworkBase.createService(ConfigService.class).config(params).enqueue(new SDKBaseCallBack<String>() {
            @Override
            public void onSuccess(String content) {
                Config config;
                // Malformed JSON ends here with code 1002 and leaves the previous placements
                // untouched.
                try {
                    config = new Gson().fromJson(content, Config.class);
                } catch (Exception e) {
                    e.printStackTrace();
                    listener.onFailed(1002, "config parse error");
                    return;
                }
                // The field is swapped under the instance lock so that no synchronized lookup sees
                // it half set. A reply with no data or no placements still counts as received and
                // is stored as an empty, non-null list.
                synchronized (ConfigManager.this) {
                    placements = config != null && config.placements != null ? config.placements : new LinkedList<>();
                }
                SDKLog.log(TAG, "config placements:" + placements);
                listener.onSuccess();
            }

            @Override
            public void onFail(int code, String msg) {
                listener.onFailed(code, msg);
            }
        });
    }

    /** Every placement of the config, group members included. */
    public synchronized LinkedList<PlacementEntity> getAllPlacements() {
        // Flattens one level: each top-level placement, followed by its members. Example: [G with
        // members A and B, C] gives [G, A, B, C], and members of A are not included. The list is
        // new on each call but holds the same entity objects, so changes made to them persist.
        LinkedList<PlacementEntity> all = new LinkedList<>();
        if (placements != null) {
            for (PlacementEntity entity : placements) {
                all.add(entity);
                if (entity.getSubPlacements() != null) {
                    all.addAll(entity.getSubPlacements());
                }
            }
        }
        return all;
    }

    /** The in-app product ids of all placements, or null before a config has been received. */
    public synchronized ProductIdsBucket getAllIncludedProductsIds() {
        if (placements == null) {
            return null;
        }
        ProductIdsBucket bucket = new ProductIdsBucket();
        for (PlacementEntity entity : getAllPlacements()) {
            ProductBean product = entity.getCommodity();
            // Skips products without a key, subscriptions and ids already taken, so a product
            // shared by several placements is listed once. An empty config gives an empty bucket,
            // not null.
            if (product != null && product.getCommodityType() != GoogleSkuType.SKUTYPE_SUBS
                    && product.getCommodityKey() != null && !bucket.getInappProductIds().contains(product.getCommodityKey())) {
                bucket.getInappProductIds().add(product.getCommodityKey());
            }
        }
        return bucket;
    }

    public synchronized PlacementEntity getPlacementInfo(String placementId) {
        // Searches in the order of getAllPlacements, so a top-level placement wins over a group
        // member with the same key. A null id matches nothing.
        for (PlacementEntity entity : getAllPlacements()) {
            if (entity.getPlacementKey() != null && entity.getPlacementKey().equals(placementId)) {
                return entity;
            }
        }
        return null;
    }

    public synchronized ProductBean getProduct(String placementId) {
        PlacementEntity entity = getPlacementInfo(placementId);
        // Null for an unknown placement or for one without a product.
        return entity == null ? null : entity.getCommodity();
    }

    /**
     * The placements of a group placement, or the placement alone when it is no group; null for an
     * unknown id.
     */
    public synchronized LinkedList<PlacementEntity> getGroupPlacementInfos(String placementId) {
        PlacementEntity entity = getPlacementInfo(placementId);
        if (entity == null) {
            return null;
        }
        LinkedList<PlacementEntity> group = new LinkedList<>();
        // Example: group G with members A and B gives [A, B] without G itself, and plain C gives
        // [C]. A group whose member list is empty counts as plain.
        if (entity.getSubPlacements() != null && !entity.getSubPlacements().isEmpty()) {
            group.addAll(entity.getSubPlacements());
        } else {
            group.add(entity);
        }
        return group;
    }

    /**
     * Puts the store's name and price of the SKU into every product with that id.
     */
    public synchronized void updatePlacementInfo(String name, String sku, long priceMicros, String currency, String formattedPrice) {
        // A null sku changes nothing. Every placement carrying the SKU is updated, because groups
        // and members may share a product.
        for (PlacementEntity entity : getAllPlacements()) {
            ProductBean product = entity.getCommodity();
            if (product != null && sku != null && sku.equals(product.getCommodityKey())) {
                product.setProductName(name);
                product.setProductPriceMicros(priceMicros);
                product.setProductCurrency(currency);
                // Store prices come in micros, millionths of a currency unit, so the price text is
                // priceMicros divided by 1000000, with 2 passed to MathUtils.div as the scale. For
                // example, 4990000 micros stands for 4.99.
                product.setProductPrice(String.valueOf(MathUtils.div(String.valueOf(priceMicros), "1000000", 2)));
                product.setFormattedPrice(formattedPrice);
            }
        }
    }
}
