// Stand-in for Play Billing's com.android.billingclient.api.AcknowledgePurchaseResponseListener
// (billing service not reachable here). Hears the outcome of acknowledging a purchase.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {

    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
