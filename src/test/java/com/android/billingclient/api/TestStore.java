package com.android.billingclient.api;

/** Test-side switch of the billing stand-in to paid: puts a product on sale, or empties the store. */
public final class TestStore {
    private TestStore() {}

    public static void sell(String sku, String price) {
        synchronized (Store.class) {
            Store.forSale.add(new SkuDetails(sku, price));
        }
    }

    public static void clear() {
        synchronized (Store.class) {
            Store.owned.clear();
            Store.forSale.clear();
        }
    }
}
