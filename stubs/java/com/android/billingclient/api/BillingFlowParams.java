/*
 * Stand-in for Play Billing 1.x's com.android.billingclient.api.BillingFlowParams (the library is not
 * served here).
 */
package com.android.billingclient.api;

public class BillingFlowParams {
    final String mSku;
    final String mType;

    private BillingFlowParams(String sku, String type) {
        mSku = sku;
        mType = type;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private String mSku;
        private String mType;

        public Builder setSku(String sku) {
            mSku = sku;
            return this;
        }

        public Builder setType(String type) {
            mType = type;
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams(mSku, mType);
        }
    }
}
