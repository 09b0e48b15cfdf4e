// Stand-in for Play Billing's com.android.billingclient.api.BillingClient: the billing service
// cannot be reached here, and it answers unpaid. startConnection succeeds; querySkuDetailsAsync
// answers from the small product list below; launchBillingFlow makes no purchase (the
// PurchasesUpdatedListener hears USER_CANCELED); queryPurchasesAsync returns only purchases a test
// has put in with addTestPurchase, which also reports them, as the service reports a purchase made
// outside the app, to the listeners of the app's connected clients; acknowledgePurchase and
// consumeAsync act on those. The store keeps every purchase it issued (issuedPurchase), consumed
// or not, for the replacement server to check, as a backend checks with the store. Every answer
// comes on the main looper.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

public class BillingClient {

    public @interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    /** The products on sale: id, type and formatted price. */
    private static final SkuDetails[] PRODUCTS = {
            new SkuDetails("tokens_200", SkuType.INAPP, "$0.99"),
            new SkuDetails("tokens_400", SkuType.INAPP, "$1.79"),
            new SkuDetails("tokens_800", SkuType.INAPP, "$2.99"),
            new SkuDetails("premium", SkuType.SUBS, "$3.99"),
    };

    /** Purchases owned on this device (one list per application), put in by tests only. */
    private static final Map<Context, List<Purchase>> OWNED = new WeakHashMap<>();

    /** Every purchase the store issued, by purchase token, kept after it is consumed. */
    private static final Map<String, Purchase> ISSUED = new HashMap<>();

    /** Clients between startConnection and endConnection. */
    private static final Set<BillingClient> CONNECTED = Collections.newSetFromMap(new WeakHashMap<>());

    private final List<Purchase> owned;
    private final PurchasesUpdatedListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean connected;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.owned = ownedPurchases(context);
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    /**
     * The test's way in (nothing in the app calls it): records a purchase of a listed product as
     * owned by this device, unacknowledged, reports it (OK) to the app's connected clients'
     * listeners, and returns it.
     */
    public static Purchase addTestPurchase(Context context, String sku, int purchaseState) {
        SkuDetails product = product(sku);
        if (product == null) {
            throw new IllegalArgumentException("No such product: " + sku);
        }
        Purchase purchase = new Purchase("GPA." + UUID.randomUUID(), sku, UUID.randomUUID().toString(),
                purchaseState, System.currentTimeMillis(), SkuType.SUBS.equals(product.getType()), false);
        synchronized (ISSUED) {
            ISSUED.put(purchase.getPurchaseToken(), purchase);
        }
        List<Purchase> purchases = ownedPurchases(context);
        synchronized (purchases) {
            purchases.add(purchase);
        }
        synchronized (CONNECTED) {
            for (BillingClient client : CONNECTED) {
                if (client.owned == purchases && client.listener != null) {
                    client.handler.post(() -> client.listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK),
                            new ArrayList<>(Collections.singletonList(purchase))));
                }
            }
        }
        return purchase;
    }

    /**
     * The store's record of a purchase, as a backend asks for it: the purchase issued with this
     * token (its product and state), or null for a token the store never issued.
     */
    public static Purchase issuedPurchase(String purchaseToken) {
        synchronized (ISSUED) {
            return ISSUED.get(purchaseToken);
        }
    }

    public void startConnection(BillingClientStateListener stateListener) {
        connected = true;
        synchronized (CONNECTED) {
            CONNECTED.add(this);
        }
        handler.post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    public void endConnection() {
        connected = false;
        synchronized (CONNECTED) {
            CONNECTED.remove(this);
        }
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        if (!connected) {
            handler.post(() -> responseListener.onSkuDetailsResponse(disconnected(), null));
            return;
        }
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.getSkusList()) {
            SkuDetails product = product(sku);
            if (product != null && product.getType().equals(params.getSkuType())) {
                details.add(product);
            }
        }
        handler.post(() -> responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), details));
    }

    /** Nothing is bought here: the flow opens and the user is reported to have cancelled it. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!connected) {
            return disconnected();
        }
        handler.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null));
        return new BillingResult(BillingResponseCode.OK);
    }

    public void queryPurchasesAsync(String skuType, PurchasesResponseListener responseListener) {
        if (!connected) {
            handler.post(() -> responseListener.onQueryPurchasesResponse(disconnected(), new ArrayList<>()));
            return;
        }
        List<Purchase> purchases = new ArrayList<>();
        synchronized (owned) {
            for (Purchase purchase : owned) {
                if (product(purchase.getSkus().get(0)).getType().equals(skuType)) {
                    purchases.add(purchase);
                }
            }
        }
        handler.post(() -> responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), purchases));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        BillingResult result = disconnected();
        if (connected) {
            result = new BillingResult(BillingResponseCode.ITEM_NOT_OWNED);
            synchronized (owned) {
                for (int i = 0; i < owned.size(); i++) {
                    if (owned.get(i).getPurchaseToken().equals(params.getPurchaseToken())) {
                        owned.set(i, owned.get(i).acknowledged());
                        result = new BillingResult(BillingResponseCode.OK);
                    }
                }
            }
        }
        BillingResult answer = result;
        handler.post(() -> responseListener.onAcknowledgePurchaseResponse(answer));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        BillingResult result = disconnected();
        if (connected) {
            boolean removed;
            synchronized (owned) {
                removed = owned.removeIf(purchase -> purchase.getPurchaseToken().equals(params.getPurchaseToken()));
            }
            result = new BillingResult(removed ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED);
        }
        BillingResult answer = result;
        handler.post(() -> responseListener.onConsumeResponse(answer, params.getPurchaseToken()));
    }

    private static BillingResult disconnected() {
        return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED);
    }

    private static SkuDetails product(String sku) {
        for (SkuDetails product : PRODUCTS) {
            if (product.getSku().equals(sku)) {
                return product;
            }
        }
        return null;
    }

    private static List<Purchase> ownedPurchases(Context context) {
        synchronized (OWNED) {
            return OWNED.computeIfAbsent(context.getApplicationContext(), c -> new ArrayList<>());
        }
    }

    public static class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /** Pending purchases are reported with PurchaseState.PENDING; nothing to switch on here. */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }
}
