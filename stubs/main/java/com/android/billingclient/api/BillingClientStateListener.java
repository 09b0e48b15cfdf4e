// Stand-in for Play Billing's com.android.billingclient.api.BillingClientStateListener (billing
// service not reachable here). Hears the connection to the billing service.
package com.android.billingclient.api;

public interface BillingClientStateListener {

    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
