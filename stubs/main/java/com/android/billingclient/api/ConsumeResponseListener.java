// Stand-in for Play Billing's com.android.billingclient.api.ConsumeResponseListener (billing
// service not reachable here). Hears the outcome of consuming a purchase.
package com.android.billingclient.api;

public interface ConsumeResponseListener {

    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
