/*
 * Stand-in for Play Billing 1.x's com.android.billingclient.api.SkuDetails (the library is not served
 * here): a product on sale and its store-formatted price. Only this package creates one.
 */
package com.android.billingclient.api;

public class SkuDetails {
    private final String mSku;
    private final String mPrice;

    SkuDetails(String sku, String price) {
        mSku = sku;
        mPrice = price;
    }

    public String getSku() {
        return mSku;
    }

    public String getPrice() {
        return mPrice;
    }
}
