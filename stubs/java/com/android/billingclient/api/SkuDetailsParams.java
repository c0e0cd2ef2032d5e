/*
 * Stand-in for Play Billing 1.x's com.android.billingclient.api.SkuDetailsParams (the library is not
 * served here).
 */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class SkuDetailsParams {
    final List<String> mSkus;
    final String mType;

    private SkuDetailsParams(List<String> skus, String type) {
        mSkus = skus;
        mType = type;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private List<String> mSkus = new ArrayList<>();
        private String mType;

        public Builder setSkusList(List<String> skus) {
            mSkus = new ArrayList<>(skus);
            return this;
        }

        public Builder setType(String type) {
            mType = type;
            return this;
        }

        public SkuDetailsParams build() {
            return new SkuDetailsParams(mSkus, mType);
        }
    }
}
