/*
 * Sells consumable in-app token packs through the Play Billing client and credits them through a
 * server call. onCreate binds views and opens a billing connection. Once setup reports OK, the
 * three product IDs are queried and their details fill the price button, with the 200 pack
 * selected. A finished purchase, or one the user picks from the restored list, is sent to the
 * server, and only on HTTP 200 is it consumed through the billing client; then the dialog closes
 * and the restore section resets. Billing callbacks are posted to mainHandler so UI work runs on
 * the main thread, and canGoBack blocks back presses while a server or consume step runs.
 */
package com.lantafen;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import adapter.PurchaseAdapter;

import api.ApiServices;

import app.dialog.ConnectionErrorDialog;
import app.dialog.LoadingDialog;

import app.util.AppUtils;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BuyTokensActivity extends BaseActivity {

    private LinearLayout loaderView;

    private TextView tokens200View;
    private TextView tokens400View;
    private TextView tokens800View;

    private TextView purchaseButton;
    private TextView restoreButton;

    private TextView noPendingPurchasesView;
    private ImageView progressBarView;

    private RecyclerView pendingPurchasesList;

    /**
     * Filled by onSkuDetailsLoaded from matching product IDs; any of the three stays null if the
     * store returns no entry for that ID.
     */
    private SkuDetails sku200;
    private SkuDetails sku400;
    private SkuDetails sku800;

    /**
     * The product launchBillingFlow buys; it is set to sku200 once details load, so onBuyClicked
     * ignores a buy tap before then.
     */
    private SkuDetails selectedSku;

    private BillingClient billingClient;

    /**
     * False from the moment a purchase is sent to the server until the server reply arrives, and
     * again from consumption until onPurchaseCompleted; onBackPressed ignores back presses while
     * false.
     */
    private boolean canGoBack = true;

    private final LoadingDialog loadingDialog = LoadingDialog.newInstance();

    /**
     * Billing client callbacks are re-posted through this handler so every view update happens on
     * the main looper.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Receives the result of each billing flow launched on this client; it is handed to the
     * builder in startBillingConnection.
     */
    private final PurchasesUpdatedListener purchasesListener = (result, purchases) -> onPurchasesUpdated(result, purchases);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_buy_tokens);

        setupToolbar(R.string.buy_tokens);

        bindViews();

        // Showing the products waits on the asynchronous setup result, so the content stays hidden
        // behind the loader until then.
        startBillingConnection();
    }


    @Override
    protected void onDestroy() {
        // when the activity no longer needed, close the connection
        if(billingClient != null) {
            // Nulling the field after ending the connection means the null check skips a second
            // endConnection call.
            billingClient.endConnection();
            billingClient = null;
        }

        super.onDestroy();
    }


    @Override
    public void onBackPressed() {
        // While a server or consume step is pending, back presses do nothing; otherwise the
        // activity just finishes.
        if(canGoBack) {
            finish();
        }
    }

    private void bindViews() {
        loaderView = findViewById(R.id.loader);

        tokens200View = findViewById(R.id.tokens_200);
        tokens400View = findViewById(R.id.tokens_400);
        tokens800View = findViewById(R.id.tokens_800);

        purchaseButton = findViewById(R.id.purchase);

        restoreButton = findViewById(R.id.restore_purchases);

        noPendingPurchasesView = findViewById(R.id.no_unconfirmed_purchases);
        pendingPurchasesList = findViewById(R.id.rv_pending_purchases);

        progressBarView = findViewById(R.id.purchased_products_progressbar);

        // tokens
        tokens200View.setOnClickListener(view -> selectTokens200(view));
        tokens400View.setOnClickListener(view -> selectTokens400(view));
        tokens800View.setOnClickListener(view -> selectTokens800(view));

        // purchase button
        purchaseButton.setOnClickListener(view -> onBuyClicked(view));

        // restore
        restoreButton.setOnClickListener(view -> onRestoreClicked(view));
    }

    private void onRestoreClicked(View view) {
        // restore purchases
        restorePurchases();
    }

    /**
     * position indexes the same list given to the adapter, so the tapped row maps to its Purchase;
     * true makes the final toast say the purchase was restored.
     */
    private void onRestoreItemClicked(List<Purchase> purchases, int position) {
        sendPurchaseToServer(purchases.get(position), true);
    }

    private void onPendingPurchasesLoaded(List<Purchase> purchases) {
        showPendingPurchases(purchases);
    }

    /**
     * Last step of both the buy and restore paths, reached from onConsumeResponse on the main
     * thread; it releases the back lock set by consumePurchase.
     */
    private void onPurchaseCompleted(boolean purchaseWasFromRestore) {
        // make sure to hide the dialog
        loadingDialog.dismissAllowingStateLoss();

        // show a message
        showToastResource(purchaseWasFromRestore ? R.string.purchase_restored : R.string.tokens_added);

        // allow going back
        canGoBack = true;

        // reset the restore section
        showRestoreOnlyState();
    }

    /**
     * A non-OK code or a null or empty list leaves nothing to sell, so the screen shows an error
     * and closes.
     */
    private void onSkuDetailsLoaded(BillingResult result, List<SkuDetails> list) {
        // make sure there is no problem
        if(result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            showToastResource(R.string.billing_service_error);

            finish();

            return;
        }

        if(list == null || list.isEmpty()) {
            showToastResource(R.string.billing_service_error);

            finish();

            return;
        }

        // put the products in the correct place
        for (SkuDetails it : list) {
            String sku = it.getSku();
            // Products are matched by ID, so the order of the returned list does not matter; other
            // IDs fall through the switch and are ignored.
            switch (sku) {
                case "tokens_200":
                    sku200 = it;
                    break;
                case "tokens_400":
                    sku400 = it;
                    break;
                case "tokens_800":
                    sku800 = it;
                    break;
            }
        }

        // show the content
        showProducts();

        // select and set the first product
        selectedSku = sku200;
    }


    /**
     * Clears all three highlights first so only the tapped pack looks selected, then puts that
     * pack's store price on the buy button.
     */
    private void selectTokens200(View view) {
        resetTokenSelection();

        // select the item
        selectedSku = sku200;

        // change view
        tokens200View.setBackground(ContextCompat.getDrawable(BuyTokensActivity.this, R.drawable.bg_circle_transparent_gray));
        tokens200View.setTextColor(Color.WHITE);

        // set the price
        purchaseButton.setText(sku200.getPrice());
    }

    private void selectTokens400(View view) {
        resetTokenSelection();

        // select the item
        selectedSku = sku400;

        // change view
        tokens400View.setBackground(ContextCompat.getDrawable(BuyTokensActivity.this, R.drawable.bg_circle_transparent_gray));
        tokens400View.setTextColor(Color.WHITE);

        // set the price
        purchaseButton.setText(sku400.getPrice());
    }

    private void selectTokens800(View view) {
        resetTokenSelection();

        // select the item
        selectedSku = sku800;

        // change view
        tokens800View.setBackground(ContextCompat.getDrawable(BuyTokensActivity.this, R.drawable.bg_circle_transparent_gray));
        tokens800View.setTextColor(Color.WHITE);

        // set the price
        purchaseButton.setText(sku800.getPrice());
    }


    private void onBuyClicked(View view) {
        // Stays null until product details load, so early taps do nothing.
        if(selectedSku == null) {
            return;
        }

        launchBillingFlow();
    }

    /**
     * Only the first purchase in the list is sent to the server. ITEM_ALREADY_OWNED and
     * USER_CANCELED leave the screen open, and every other code shows an error and finishes the
     * activity.
     */
    private void onPurchasesUpdated(BillingResult result, List<Purchase> list) {
        // check purchase state
        if (result.getResponseCode() == BillingResponseCode.OK && list != null) {
            // purchase was completed
            // send purchase to server
            sendPurchaseToServer(list.get(0), false);
        }
        else if (result.getResponseCode() == BillingResponseCode.ITEM_ALREADY_OWNED) {
            // already owned, nothing to do
        }
        else if (result.getResponseCode() == BillingResponseCode.USER_CANCELED) {
            // the user cancelled the purchase flow
            Log.wtf("IN_APP_PURCHASE", "Cancelled.");
        }
        else {
            // unexpected response code
            showToastResource(R.string.billing_service_error);

            // finish
            finish();
        }
    }

    /**
     * Returns every pack to the unselected look, a white circle with soft red text.
     */
    private void resetTokenSelection() {
        // modify tokens
        tokens200View.setBackground(ContextCompat.getDrawable(BuyTokensActivity.this, R.drawable.bg_circle_white));
        tokens400View.setBackground(ContextCompat.getDrawable(BuyTokensActivity.this, R.drawable.bg_circle_white));
        tokens800View.setBackground(ContextCompat.getDrawable(BuyTokensActivity.this, R.drawable.bg_circle_white));
        tokens200View.setTextColor(ContextCompat.getColor(BuyTokensActivity.this, R.color.colorSoftRed));
        tokens400View.setTextColor(ContextCompat.getColor(BuyTokensActivity.this, R.color.colorSoftRed));
        tokens800View.setTextColor(ContextCompat.getColor(BuyTokensActivity.this, R.color.colorSoftRed));
    }

    /**
     * Reads sku200 for the default price, then hides the loader and reveals the content and the
     * restore button.
     */
    private void showProducts() {
        // set the default price, as the default product is 200 tokens
        purchaseButton.setText(sku200.getPrice());

        loaderView.setVisibility(View.GONE);

        restoreButton.setVisibility(View.VISIBLE);

        findViewById(R.id.content).setVisibility(View.VISIBLE);
    }

    /**
     * An empty list shows the "no unconfirmed purchases" message; otherwise each row can be tapped
     * to send that purchase to the server. The progress bar is hidden in both branches.
     */
    private void showPendingPurchases(List<Purchase> list) {
        // hide progressBar anyway
        if(list.size() == 0) {
            progressBarView.setVisibility(View.GONE);
            noPendingPurchasesView.setVisibility(View.VISIBLE);
        }
        else {
            PurchaseAdapter adapter = new PurchaseAdapter(list);
            // The lambda captures list, so the position the adapter reports is resolved against
            // the same list it displays.
            adapter.setOnItemClickListener(position -> onRestoreItemClicked(list, position));

            pendingPurchasesList.setAdapter(adapter);

            pendingPurchasesList.setVisibility(View.VISIBLE);

            progressBarView.setVisibility(View.GONE);

            adapter.notifyDataSetChanged();
        }
    }


    /**
     * Hides both the pending list and the empty message and leaves only the restore button, so a
     * new query is needed to see purchases again.
     */
    private void showRestoreOnlyState() {
        restoreButton.setVisibility(View.VISIBLE);

        noPendingPurchasesView.setVisibility(View.GONE);
        pendingPurchasesList.setVisibility(View.GONE);
    }


    // purchase helpers
    private void startBillingConnection() {
        // create a new billing client with the listener
        // this will listen for purchase updates
        billingClient = BillingClient.newBuilder(this).setListener(purchasesListener).enablePendingPurchases().build();

        // start connection
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                // A dropped connection shows an error and closes the screen rather than
                // reconnecting.
                mainHandler.post(() -> showConnectionError());
            }

            @Override
            public void onBillingSetupFinished(BillingResult result) {
                mainHandler.post(() -> handleSetupResult(result));
            }

            private void showConnectionError() {
                showToastResource(R.string.billing_service_error);

                finish();
            }

            private void handleSetupResult(BillingResult result) {
                // Product details are requested only after a successful setup; any other code
                // closes the screen.
                if(result.getResponseCode() == BillingResponseCode.OK) {
                    querySkuDetails();
                }
                else {
                    showToastResource(R.string.billing_service_error);

                    finish();
                }
            }
        });
    }

    private void querySkuDetails() {
        // These IDs must match the cases in onSkuDetailsLoaded, or the SkuDetails fields stay
        // null.
        List<String> skuList = new ArrayList<>();
        skuList.add("tokens_200");
        skuList.add("tokens_400");
        skuList.add("tokens_800");

        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        // INAPP covers one-time products, which consumePurchase later consumes so the same pack
        // can be bought again.
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);

        // query
        billingClient.querySkuDetailsAsync(params.build(), (result, list) ->  onSkuDetailsResult(result, list));
    }

    private void onSkuDetailsResult(BillingResult result, List<SkuDetails> list) {
        // Moves to the main thread before any view is touched.
        mainHandler.post(() -> onSkuDetailsLoaded(result, list));
    }

    /**
     * Hides any restored list before the purchase sheet opens; the outcome arrives later through
     * purchasesListener.
     */
    private void launchBillingFlow() {
        // start purchase flow
        // reset the restore section
        showRestoreOnlyState();

        // start
        BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(selectedSku).build();
        billingClient.launchBillingFlow(this, flowParams);
    }


    private void restorePurchases() {
        // Swaps the restore button for a spinner until the query answers.
        restoreButton.setVisibility(View.GONE);
        progressBarView.setVisibility(View.VISIBLE);

        PurchasesResponseListener responseListener = (result, list) -> onPurchasesQueried(result, list);
        // Lists INAPP purchases the store still reports as owned; a purchase consumed by
        // consumePurchase no longer counts as owned.
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, responseListener);
    }

    private void onPurchasesQueried(BillingResult result, List<Purchase> list) {
        // Only the purchase list is passed on, and showPendingPurchases runs on the main thread.
        mainHandler.post(() -> onPendingPurchasesLoaded(list));
    }

    /**
     * Locks back navigation and shows the dialog before the network call; both callbacks undo
     * these two steps.
     */
    private void sendPurchaseToServer(Purchase purchase, boolean wasFromRestore) {
        // make sure the going back is not allowed
        canGoBack = false;

        // show the loading dialog
        loadingDialog.showDialog(BuyTokensActivity.this);

        // prepare the parameters, send the request
        JsonObject params = new JsonObject();
        // The server gets the purchase token, the order ID and the first product ID of the
        // purchase.
        params.addProperty("purchase_token", purchase.getPurchaseToken());
        params.addProperty("order_id", purchase.getOrderId());
        params.addProperty("product_id", purchase.getSkus().get(0));

        Call<ResponseBody> response = ApiServices
                .getPurchaseApi()
                .handleBuyTokens(params);

        // enqueue
        response.enqueue(new Callback<ResponseBody>() {
            // HTTP 200 flags SendGiftActivity to refresh and then consumes the purchase; 401 goes
            // to handleUnauthorized; any other code shows the full error dialog without consuming,
            // so the purchase still shows up in a later restore query.
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // hide the loading dialog
                loadingDialog.dismissAllowingStateLoss();

                // allow the going back
                canGoBack = true;

                // check the response
                if(response.code() == 200) {
                    // set the flag
                    SendGiftActivity.needsRefresh = true;

                    // consume
                    consumePurchase(purchase, wasFromRestore);
                }
                else if(response.code() == 401) {
                    handleUnauthorized();
                }
                else {
                    // something went wrong
                    AppUtils.showDialog(BuyTokensActivity.this, ConnectionErrorDialog.MODE_FULL);
                }
            }

            // Nothing is consumed on a network failure, so the purchase can still be sent again
            // from the restore list.
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // hide the loading dialog
                loadingDialog.dismissAllowingStateLoss();

                // allow the going back
                canGoBack = true;

                // connection failure
                AppUtils.showDialog(BuyTokensActivity.this, ConnectionErrorDialog.MODE_FULL);
            }
        });
    }

    /**
     * Locks back and shows the dialog again because onResponse has just released both;
     * onPurchaseCompleted releases them once consumption reports back.
     */
    private void consumePurchase(Purchase purchase, boolean purchaseWasFromRestore) {
        // make sure the going back is not allowed
        canGoBack = false;

        // show the loading dialog
        loadingDialog.showDialog(BuyTokensActivity.this);

        // create a consume params
        ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();

        // consume
        billingClient.consumeAsync(consumeParams, (result, purchaseToken) -> onConsumeResponse(purchaseWasFromRestore, result, purchaseToken));
    }


    /**
     * Posts to the main thread, where onPurchaseCompleted closes the dialog and allows going back.
     */
    private void onConsumeResponse(boolean purchaseWasFromRestore, BillingResult result, String purchaseToken) {
        mainHandler.post(() -> onPurchaseCompleted(purchaseWasFromRestore));
    }
}
