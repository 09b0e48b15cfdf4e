/*
 * Shows the premium subscription screen and moves it through server status, Play Billing purchase
 * lookup and, when needed, server verification and acknowledgement. onCreate asks the server
 * whether the user is premium; after a 200 it connects the billing client and queries subscription
 * purchases, and checkPurchaseStatus picks the next step from the server flag and the purchase
 * found. A purchased but unverified subscription is sent to the server and then acknowledged; with
 * no purchase and no premium, the price is fetched and the buy button offered. Billing callbacks
 * are reposted to the main-thread handler before views change, and canExit blocks leaving during
 * server verification.
 */
package com.lantafen;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.google.gson.JsonObject;
import com.lantafen.app.AppController;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import okhttp3.ResponseBody;

import api.ApiServices;

import app.util.AppUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import app.dialog.SimpleAlertDialog;
import app.dialog.ConnectionErrorDialog;

public class PremiumSubscriptionActivity extends BaseActivity {
    private BillingClient billingClient;
    /**
     * Last subscription purchase whose SKU list text contains premium, or null if none was found;
     * read by checkPurchaseStatus, acknowledgement, the server upload and showSubscriptionState.
     */
    private Purchase purchase;
    private Handler handler;
    /**
     * Cleared only while sendPurchaseToServer waits for the server; onBackPressed, and through it
     * both close buttons, does nothing while it is false.
     */
    private boolean canExit = true;
    private LinearLayout loader;
    private TextView price;
    /**
     * Store details of the premium subscription, set in onSkuDetailsReceived just before the
     * purchase content (and its buy button) becomes visible; launchBillingFlow depends on it.
     */
    private SkuDetails skuDetails;
    private ScrollView premiumContent;
    private ScrollView noPremiumContent;
    /**
     * Server flag, set in fetchPremiumStatus before startBillingConnection is called, so
     * checkPurchaseStatus reads the value from this screen's own request.
     */
    private boolean premium;

    /**
     * Requires a non-null purchase; the result arrives on a billing thread and is forwarded by
     * onAcknowledgeScheduled to onAcknowledgeResult on the main thread.
     */
    private void acknowledgePurchase() {
        AcknowledgePurchaseParams params = AcknowledgePurchaseParams
                .newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();
        billingClient.acknowledgePurchase(params, this::onAcknowledgeScheduled);
    }

    private void startBillingConnection() {
        // billingClient is null after onDestroy, so a late status response ends here instead of
        // connecting.
        if (Objects.isNull(billingClient)) {
            showBillingError();
            return;
        }

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    queryPurchases();
                } else {
                    showBillingError();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A lost connection is not retried; the error dialog closes the screen.
                showBillingError();
            }
        });
    }

    private void queryPurchases() {
        PurchasesResponseListener responseListener = this::onPurchasesQueried;
        // Only subscription purchases are queried; results go to onPurchasesQueried.
        billingClient.queryPurchasesAsync("subs", responseListener);
    }

    /**
     * Purchases completed through launchBillingFlow are reported to onPurchasesUpdated; pending
     * purchases are enabled so a payment not yet settled can come back with state PENDING.
     */
    private void initBillingClient() {
        billingClient =
                BillingClient.newBuilder(this)
                        .setListener(this::onPurchasesUpdated)
                        .enablePendingPurchases()
                        .build();
    }

    /**
     * Premium with an acknowledged purchase shows the active state, and premium with an
     * unacknowledged one acknowledges it first. Not premium with a PURCHASED purchase sends it to
     * the server, PENDING shows the awaiting-payment state, and any other state calls fail. With
     * no purchase, premium on the server shows the unreachable-subscription layout, otherwise the
     * price is loaded for buying.
     */
    private void checkPurchaseStatus() {
        if (purchase != null) {
            if (premium) {
                if (purchase.isAcknowledged()) {
                    showSubscriptionState(false);
                } else {
                    acknowledgePurchase();
                }
            } else {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    sendPurchaseToServer();
                } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                    showSubscriptionState(false);
                } else {
                    fail();
                }
            }
        } else {
            if (premium) {
                showSubscriptionState(true);
            } else {
                querySkuDetails();
            }
        }
    }

    private void onAcknowledgeResult(BillingResult billingResult) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            showSubscriptionState(false);
        } else {
            showBillingError();
        }
    }

    /**
     * The loop keeps the last matching purchase, so with several matches the later one wins. The
     * SKU list is matched as text, e.g. a list printing as [premium_monthly] matches. The decision
     * is then posted to the main thread because it touches views.
     */
    private void onPurchasesQueried(BillingResult billingResult, List<Purchase> purchases) {
        if (!purchases.isEmpty()) {
            for (Purchase purchase : purchases) {
                if (purchase.getSkus().toString().contains("premium")) {
                    this.purchase = purchase;
                }
            }
        }
        handler.post(this::checkPurchaseStatus);
    }

    /**
     * A successful premium purchase restarts this activity with its own intent, so the full server
     * and billing check runs again and routes the new purchase to the server. Other results leave
     * the screen unchanged.
     */
    private void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                if (purchase.getSkus().toString().contains("premium")) {
                    finish();
                    startActivity(getIntent());
                }
            }
        }
    }

    /**
     * Runs on the main thread via onSkuDetailsScheduled. Only the first returned SKU is used, and
     * an empty list is treated as a billing error because the buy button would have nothing to
     * launch. The price label is the store price string followed directly by the per-month text.
     */
    private void onSkuDetailsReceived(BillingResult billingResult, List<SkuDetails> skuDetails) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            if (skuDetails != null && !skuDetails.isEmpty()) {
                this.skuDetails = skuDetails.get(0);
                price.setText(String.format("%s%s", this.skuDetails.getPrice(), getString(R.string.per_month)));
                loader.setVisibility(View.GONE);
                noPremiumContent.setVisibility(View.VISIBLE);
            } else {
                showBillingError();
            }
        } else {
            showBillingError();
        }
    }

    private void openSubscriptionManagement(View view) {
        startActivity(new Intent(Intent.ACTION_VIEW)
                .setData(Uri.parse("https://play.google.com/store/account/subscriptions?sku=premium&package=com.lantafen")));
    }

    /**
     * Hides all content and blocks leaving while the server checks the purchase token and order
     * id. A 200 leads to acknowledgement, which then shows the active state; 403 shows the
     * other-account dialog, which closes the screen; 401 goes to handleUnauthorized.
     */
    private void sendPurchaseToServer() {
        canExit = false;
        loader.setVisibility(View.VISIBLE);
        premiumContent.setVisibility(View.GONE);
        noPremiumContent.setVisibility(View.GONE);
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("purchase_token", purchase.getPurchaseToken());
        jsonObject.addProperty("order_id", purchase.getOrderId());
        ApiServices.getPurchaseApi().handlePurchase(jsonObject).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                AppUtils.showDialog(PremiumSubscriptionActivity.this, ConnectionErrorDialog.MODE_FULL);
                // Exit is allowed again after a transport failure as well as after every HTTP
                // response.
                canExit = true;
            }

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.code() == 200) {
                    acknowledgePurchase();
                } else if (response.code() == 403) {
                    showAnotherAccountError();
                } else if (response.code() == 401) {
                    handleUnauthorized();
                } else {
                    AppUtils.showDialog(PremiumSubscriptionActivity.this, ConnectionErrorDialog.MODE_FULL);
                }
                canExit = true;
            }
        });
    }

    /**
     * The buy button only becomes visible after skuDetails is set; the outcome of the flow arrives
     * in onPurchasesUpdated.
     */
    private void launchBillingFlow() {
        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .build();
        billingClient.launchBillingFlow(this, flowParams);
    }

    private void showAnotherAccountError() {
        // Not cancelable, and dismissing it finishes the activity.
        new SimpleAlertDialog()
                .withMessage(getString(R.string.another_account_subscription))
                .withCancelable(false)
                .withListener(this::finish)
                .showIn(this);
    }

    private void showBillingError() {
        // Async billing callbacks can arrive after the activity is gone, and then no dialog is
        // shown.
        if (isDestroyed()) {
            return;
        }
        new SimpleAlertDialog()
                .withMessage(getString(R.string.billing_service_error))
                .withCancelable(false)
                .withListener(this::finish)
                .showIn(this);
    }

    /**
     * The premium layout is hidden while the single premium subscription SKU is looked up; the
     * answer is posted to the main thread by onSkuDetailsScheduled.
     */
    private void querySkuDetails() {
        premiumContent.setVisibility(View.GONE);
        List<String> skuList = new ArrayList<>();
        skuList.add("premium");
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);
        billingClient.querySkuDetailsAsync(params.build(), this::onSkuDetailsScheduled);
    }

    /**
     * With expired true, order details, renewal and management are hidden and the unreachable
     * alert is shown; this branch never reads purchase, so it is reached with purchase null. With
     * expired false, purchase must be non-null: a PURCHASED one shows its order id and a checked
     * or unchecked auto-renew icon, any other state is shown as awaiting payment.
     */
    private void showSubscriptionState(boolean expired) {
        loader.setVisibility(View.GONE);
        noPremiumContent.setVisibility(View.GONE);
        premiumContent.setVisibility(View.VISIBLE);
        TextView orderId = findViewById(R.id.order_id);
        if (expired) {
            orderId.setVisibility(View.GONE);
            findViewById(R.id.auto_renewing_container).setVisibility(View.GONE);
            findViewById(R.id.unreachable_subscription_alert).setVisibility(View.VISIBLE);
            findViewById(R.id.manage_subscription).setVisibility(View.GONE);
        } else {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                orderId.setText(getString(R.string.order_id_prefix) + purchase.getOrderId());
                ((ImageView) findViewById(R.id.auto_renewing)).setImageDrawable(ContextCompat.getDrawable(this, purchase.isAutoRenewing() ? R.drawable.icon_checkbox_marked_circle_outline : R.drawable.icon_unchecked));
            } else {
                findViewById(R.id.congratulations_alert).setVisibility(View.GONE);
                orderId.setVisibility(View.GONE);
                findViewById(R.id.auto_renewing_container).setVisibility(View.GONE);
                findViewById(R.id.pending_payment_alert).setVisibility(View.VISIBLE);
            }
            // The manage button is wired only when there is a purchase; in the expired branch it
            // is hidden instead.
            findViewById(R.id.manage_subscription).setOnClickListener(this::openSubscriptionManagement);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_premium_subscription);
        loader = findViewById(R.id.loader);
        premiumContent = findViewById(R.id.premium_content);
        noPremiumContent = findViewById(R.id.no_premium_content);
        price = findViewById(R.id.price);
        findViewById(R.id.purchase).setOnClickListener(this::onPurchaseClicked);
        findViewById(R.id.close).setOnClickListener(this::onCloseClicked);
        findViewById(R.id.close2).setOnClickListener(this::onCloseSecondaryClicked);
        // Main-looper handler that moves billing callbacks onto the UI thread; it exists before
        // any billing call is made.
        handler = new Handler(Looper.getMainLooper());
        initBillingClient();
        // Billing starts only from a 200 status response, so premium is known before purchases are
        // examined.
        fetchPremiumStatus();
    }

    // Leaving is blocked while the purchase is being verified by the server
    @Override
    public void onBackPressed() {
        if (canExit) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        if (billingClient != null) {
            // Nulling the client after ending the connection lets startBillingConnection detect a
            // destroyed activity.
            billingClient.endConnection();
            billingClient = null;
        }
        super.onDestroy();
    }

    private void fetchPremiumStatus() {
        ApiServices.getUserStatusApi().getPremiumStatus().enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.code() == 200) {
                    JsonObject jsonResponse = response.body();
                    premium = jsonResponse.get("premium").getAsBoolean();
                    // Preferences are written only when the stored value differs from the
                    // server's.
                    if (AppController.preferences.getBoolean("premium", false) != premium) {
                        AppController.preferences.edit().putBoolean("premium", premium).apply();
                    }
                    startBillingConnection();
                } else if (response.code() == 401) {
                    handleUnauthorized();
                } else {
                    AppUtils.showDialog(PremiumSubscriptionActivity.this, ConnectionErrorDialog.MODE_FULL);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                AppUtils.showDialog(PremiumSubscriptionActivity.this, ConnectionErrorDialog.MODE_FULL);
            }
        });
    }

    // Billing callbacks are moved to the main thread before touching the views
    private void onAcknowledgeScheduled(BillingResult billingResult) {
        handler.post(() -> onAcknowledgeResult(billingResult));
    }

    private void onPurchaseClicked(View view) {
        launchBillingFlow();
    }

    /**
     * Both close buttons go through onBackPressed so the canExit rule applies to them too.
     */
    private void onCloseClicked(View view) {
        onBackPressed();
    }

    private void onCloseSecondaryClicked(View view) {
        onBackPressed();
    }

    private void onSkuDetailsScheduled(BillingResult billingResult, List<SkuDetails> skuDetails) {
        handler.post(() -> onSkuDetailsReceived(billingResult, skuDetails));
    }
}
