// Stand-in for Play Billing's com.android.billingclient.api.Purchase (billing service not reachable
// here). A purchase owned by the device; only a test's BillingClient.addTestPurchase makes one.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.Collections;

public class Purchase {

    public @interface PurchaseState {
        int UNSPECIFIED_STATE = 0;
        int PURCHASED = 1;
        int PENDING = 2;
    }

    private final String orderId;
    private final String sku;
    private final String purchaseToken;
    private final int purchaseState;
    private final long purchaseTime;
    private final boolean autoRenewing;
    private final boolean acknowledged;

    /**
     * Takes each field directly and is package-private, unlike the library's public constructor,
     * which reads them from the purchase JSON and its signature.
     */
    Purchase(String orderId, String sku, String purchaseToken, int purchaseState, long purchaseTime,
             boolean autoRenewing, boolean acknowledged) {
        this.orderId = orderId;
        this.sku = sku;
        this.purchaseToken = purchaseToken;
        this.purchaseState = purchaseState;
        this.purchaseTime = purchaseTime;
        this.autoRenewing = autoRenewing;
        this.acknowledged = acknowledged;
    }

    Purchase acknowledged() {
        return new Purchase(orderId, sku, purchaseToken, purchaseState, purchaseTime, autoRenewing, true);
    }

    public String getOrderId() {
        return orderId;
    }

    /**
     * Always a one-product list here.
     */
    public ArrayList<String> getSkus() {
        return new ArrayList<>(Collections.singletonList(sku));
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public boolean isAutoRenewing() {
        return autoRenewing;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }
}
