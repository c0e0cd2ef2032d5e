/*
 * Stand-in for the Play Store side of Play Billing 1.x (com.android.billingclient:billing, not served
 * here): what the device's account owns and what it can buy. Empty, so the app stays unpaid; only
 * code in this package (tests) can fill it.
 */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

final class Store {
    /** In-app products the account owns. */
    static final List<Purchase> owned = new ArrayList<>();
    /** Products on sale to the account; a purchase flow for any other ends ITEM_UNAVAILABLE. */
    static final List<SkuDetails> forSale = new ArrayList<>();

    private Store() {
    }

    static synchronized SkuDetails find(String sku) {
        for (SkuDetails details : forSale) {
            if (details.getSku().equals(sku)) return details;
        }
        return null;
    }

    static synchronized boolean owns(String sku) {
        for (Purchase purchase : owned) {
            if (purchase.getSku().equals(sku)) return true;
        }
        return false;
    }
}
