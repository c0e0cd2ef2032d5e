/*
 * Stand-in for Play Billing 1.x's com.android.billingclient.api.BillingClient (the library is not
 * served here): answers from the account state in Store and delivers results on the main thread.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {

    public interface BillingResponse {
        int OK = 0;
        int ITEM_UNAVAILABLE = 4;
        int ITEM_ALREADY_OWNED = 7;
    }

    public interface SkuType {
        String INAPP = "inapp";
    }

    private final PurchasesUpdatedListener mListener;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener listener) {
        mListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener mListener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            mListener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(mListener);
        }
    }

    /**
     * This stub reports OK on the main thread without connecting to anything, where the library
     * binds to the Play Store's billing service first.
     */
    public void startConnection(final BillingClientStateListener listener) {
        mMainHandler.post(() -> listener.onBillingSetupFinished(BillingResponse.OK));
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        synchronized (Store.class) {
            // the store sells in-app products only
            return new Purchase.PurchasesResult(BillingResponse.OK,
                    SkuType.INAPP.equals(skuType) ? new ArrayList<>(Store.owned) : new ArrayList<>());
        }
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final List<SkuDetails> found = new ArrayList<>();
        for (String sku : params.mSkus) {
            SkuDetails details = SkuType.INAPP.equals(params.mType) ? Store.find(sku) : null;
            if (details != null) found.add(details);
        }
        mMainHandler.post(() -> listener.onSkuDetailsResponse(BillingResponse.OK, found));
    }

    /**
     * This stub ignores the activity and buys at once with no purchase screen, where the library
     * opens the Play Store's purchase flow for the user.
     */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        final int response;
        final List<Purchase> bought;
        synchronized (Store.class) {
            if (Store.owns(params.mSku)) {
                response = BillingResponse.ITEM_ALREADY_OWNED;
                bought = null;
            } else if (!SkuType.INAPP.equals(params.mType) || Store.find(params.mSku) == null) {
                response = BillingResponse.ITEM_UNAVAILABLE;
                bought = null;
            } else {
                Purchase purchase = new Purchase(params.mSku);
                Store.owned.add(purchase);
                response = BillingResponse.OK;
                bought = Collections.singletonList(purchase);
            }
        }
        mMainHandler.post(() -> mListener.onPurchasesUpdated(response, bought));
        return response;
    }
}
