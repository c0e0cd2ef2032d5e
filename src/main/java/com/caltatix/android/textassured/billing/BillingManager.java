/*
 * Wraps the Play Billing client for in-app purchases. The constructor starts the one connection,
 * and every request goes through executeServiceRequest. That method runs a request at once when
 * setup has succeeded and otherwise queues it until onBillingSetupFinished reports OK. On a
 * successful setup and after any successful purchase flow, queryPurchases hands the listener the
 * full INAPP purchase list. The queue and the response code share one lock, so the check-and-queue
 * step and the drain step cannot interleave.
 */
package com.caltatix.android.textassured.billing;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponse;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.caltatix.android.textassured.settings.LogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Drives the Play Billing client: connects once, runs requests when connected and hands the
 * listener the complete list of owned in-app purchases.
 */
public class BillingManager implements PurchasesUpdatedListener {
    private static final String TAG = "BillingManager";

    public interface BillingUpdatesListener {
        void onBillingClientSetupFinished();
        void onPurchasesUpdated(List<Purchase> purchases);
    }

    private final Activity mActivity;
    private final BillingUpdatesListener mListener;
    private final BillingClient mBillingClient;
    // requests made before the connection is set up; guarded by itself
    private final List<Runnable> mPendingRequests = new ArrayList<>();
    /**
     * Stays -1 until setup answers; only BillingResponse.OK lets requests run directly.
     */
    private int mResponseCode = -1;

    public BillingManager(Activity activity, BillingUpdatesListener listener) {
        mActivity = activity;
        mListener = listener;
        // This object registers itself as the purchase listener, so purchase-flow results arrive
        // in onPurchasesUpdated below.
        mBillingClient = BillingClient.newBuilder(activity).setListener(this).build();
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                LogUtils.log(TAG, "Setup finished: " + responseCode);
                List<Runnable> pending;
                synchronized (mPendingRequests) {
                    // The code is set and the queue is copied under the same lock, so a request
                    // cannot be queued after the drain and then be missed.
                    mResponseCode = responseCode;
                    // On any non-OK code nothing is drained, and the queued requests stay in the
                    // list.
                    if (responseCode != BillingResponse.OK) return;
                    pending = new ArrayList<>(mPendingRequests);
                    mPendingRequests.clear();
                }
                // These calls run outside the lock. They come in this order: the listener is told
                // setup finished, then owned purchases are queried, then the earlier requests run
                // directly because mResponseCode is already OK.
                mListener.onBillingClientSetupFinished();
                queryPurchases();
                for (Runnable request : pending) request.run();
            }
        });
    }

    /**
     * Returns -1 before setup answers, and otherwise the last setup response code.
     */
    public int getBillingClientResponseCode() {
        synchronized (mPendingRequests) {
            return mResponseCode;
        }
    }

    public void queryPurchases() {
        executeServiceRequest(() -> {
            Purchase.PurchasesResult result = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
            // A failed query is only logged, and the listener is not called.
            if (result.getResponseCode() != BillingResponse.OK) {
                LogUtils.log(TAG, "queryPurchases failed: " + result.getResponseCode());
                return;
            }
            mListener.onPurchasesUpdated(result.getPurchasesList());
        });
    }

    public void initiatePurchaseFlow(String skuId, String billingType) {
        executeServiceRequest(() -> mBillingClient.launchBillingFlow(mActivity,
                BillingFlowParams.newBuilder().setSku(skuId).setType(billingType).build()));
    }

    public void querySkuDetailsAsync(String itemType, List<String> skuList, SkuDetailsResponseListener listener) {
        executeServiceRequest(() -> mBillingClient.querySkuDetailsAsync(
                SkuDetailsParams.newBuilder().setSkusList(skuList).setType(itemType).build(), listener));
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        // On OK the purchases passed in are not forwarded; queryPurchases re-reads the whole INAPP
        // list instead.
        if (responseCode == BillingResponse.OK) {
            // report everything owned, not only this flow's purchase
            queryPurchases();
        } else {
            LogUtils.log(TAG, "Purchase flow ended: " + responseCode);
        }
    }

    private void executeServiceRequest(Runnable request) {
        // Under the lock a request is either queued or let through, so setup finishing in between
        // cannot strand it.
        synchronized (mPendingRequests) {
            if (mResponseCode != BillingResponse.OK) {
                mPendingRequests.add(request);
                return;
            }
        }
        // Runs outside the lock, so the request's own billing and listener calls never hold it.
        request.run();
    }
}
