/*
 * Stand-in for Play Billing 1.x's com.android.billingclient.api.BillingClientStateListener (the
 * library is not served here).
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(int responseCode);
}
