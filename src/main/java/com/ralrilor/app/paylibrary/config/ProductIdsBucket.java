/*
 * Filled by ConfigManager.getAllIncludedProductsIds with no duplicates and no subscription ids.
 * The getter returns the live list, so callers can change it.
 */
package com.ralrilor.app.paylibrary.config;

import java.util.ArrayList;

/**
 * The store product ids of every placement in the config.
 */
public class ProductIdsBucket {
    private final ArrayList<String> inappProductIds = new ArrayList<>();

    public ArrayList<String> getInappProductIds() {
        return inappProductIds;
    }

    @Override
    public String toString() {
        return "ProductIdsBucket{inapp=" + inappProductIds + "}";
    }
}
