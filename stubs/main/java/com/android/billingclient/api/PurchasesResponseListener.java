// Stand-in for Play Billing's com.android.billingclient.api.PurchasesResponseListener (billing
// service not reachable here). Hears the owned purchases.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {

    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
