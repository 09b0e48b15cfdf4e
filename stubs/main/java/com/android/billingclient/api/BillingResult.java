// Stand-in for Play Billing's com.android.billingclient.api.BillingResult (billing service not
// reachable here). The response code of one billing call.
package com.android.billingclient.api;

public final class BillingResult {

    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
