// Stand-in for Play Billing's com.android.billingclient.api.SkuDetailsResponseListener (billing
// service not reachable here). Hears the details of the asked products.
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {

    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
