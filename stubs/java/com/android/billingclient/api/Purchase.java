/*
 * Stand-in for Play Billing 1.x's com.android.billingclient.api.Purchase (the library is not served
 * here): an owned in-app product. Only this package creates one.
 */
package com.android.billingclient.api;

import java.util.List;

public class Purchase {
    private final String mSku;

    Purchase(String sku) {
        mSku = sku;
    }

    public String getSku() {
        return mSku;
    }

    public static class PurchasesResult {
        private final int mResponseCode;
        private final List<Purchase> mPurchases;

        PurchasesResult(int responseCode, List<Purchase> purchases) {
            mResponseCode = responseCode;
            mPurchases = purchases;
        }

        public int getResponseCode() {
            return mResponseCode;
        }

        public List<Purchase> getPurchasesList() {
            return mPurchases;
        }
    }
}
