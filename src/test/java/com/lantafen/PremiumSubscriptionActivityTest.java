package com.lantafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.google.gson.JsonObject;
import com.lantafen.app.AppController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.dialog.SimpleAlertDialog;
import support.Phone;

@RunWith(RobolectricTestRunner.class)
public class PremiumSubscriptionActivityTest {

    private Phone.Account me;

    @Before
    public void setUp() {
        Phone.server();
        me = Phone.newAccount("subscriber", true, 83);
        Phone.signIn(me);
    }

    private static PremiumSubscriptionActivity open(Intent intent, int content) {
        PremiumSubscriptionActivity activity = Robolectric.buildActivity(PremiumSubscriptionActivity.class, intent).setup().get();
        Phone.waitUntil("the subscription screen", () -> activity.findViewById(content).getVisibility() == View.VISIBLE);
        return activity;
    }

    private static int shown(PremiumSubscriptionActivity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    private static Purchase subscription() {
        Purchase[] found = new Purchase[1];
        boolean[] answered = new boolean[1];
        BillingClient client = BillingClient.newBuilder(RuntimeEnvironment.getApplication()).setListener((r, p) -> { }).build();
        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
        client.queryPurchasesAsync(BillingClient.SkuType.SUBS, (result, purchases) -> {
            found[0] = purchases.isEmpty() ? null : purchases.get(0);
            answered[0] = true;
        });
        Phone.waitUntil("the subscriptions", () -> answered[0]);
        client.endConnection();
        return found[0];
    }

    @Test
    public void offersPremiumBuysNothingUnpaidAndActivatesAReportedSubscription() {
        PremiumSubscriptionActivity offer = open(null, R.id.no_premium_content);
        assertEquals("$3.99" + offer.getString(R.string.per_month), ((TextView) offer.findViewById(R.id.price)).getText().toString());
        offer.findViewById(R.id.purchase).performClick();
        Phone.waitUntil("the flow", () -> true);
        assertEquals(View.VISIBLE, shown(offer, R.id.no_premium_content));
        assertFalse(offer.isFinishing());
        assertFalse(Phone.server().premium(me.id));
        assertNull(subscription());

        Purchase purchase = BillingClient.addTestPurchase(offer, "premium", Purchase.PurchaseState.PURCHASED);
        Phone.waitUntil("the screen restarted", offer::isFinishing);
        Intent again = shadowOf(offer).getNextStartedActivity();
        assertEquals(PremiumSubscriptionActivity.class.getName(), again.getComponent().getClassName());

        PremiumSubscriptionActivity subscribed = open(again, R.id.premium_content);
        assertTrue(Phone.server().premium(me.id));
        assertTrue(subscription().isAcknowledged());
        assertEquals(View.VISIBLE, shown(subscribed, R.id.congratulations_alert));
        assertEquals(subscribed.getString(R.string.order_id_prefix) + purchase.getOrderId(),
                ((TextView) subscribed.findViewById(R.id.order_id)).getText().toString());
        assertEquals(View.GONE, shown(subscribed, R.id.pending_payment_alert));

        subscribed.findViewById(R.id.manage_subscription).performClick();
        Intent store = shadowOf(subscribed).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/account/subscriptions?sku=premium&package=com.lantafen", store.getDataString());

        PremiumSubscriptionActivity later = open(null, R.id.premium_content);
        assertTrue(AppController.preferences.getBoolean("premium", false));
        assertEquals(View.VISIBLE, shown(later, R.id.manage_subscription));
        assertEquals(View.VISIBLE, shown(later, R.id.order_id));
    }

    @Test
    public void serverPremiumWithoutPurchaseIsUnreachableAndAPendingOneWaits() {
        Phone.server().setPremium(me.id, true);
        PremiumSubscriptionActivity elsewhere = open(null, R.id.premium_content);
        assertTrue(AppController.preferences.getBoolean("premium", false));
        assertEquals(View.VISIBLE, shown(elsewhere, R.id.unreachable_subscription_alert));
        assertEquals(View.GONE, shown(elsewhere, R.id.manage_subscription));
        assertEquals(View.GONE, shown(elsewhere, R.id.order_id));

        Phone.server().setPremium(me.id, false);
        BillingClient.addTestPurchase(RuntimeEnvironment.getApplication(), "premium", Purchase.PurchaseState.PENDING);
        PremiumSubscriptionActivity pending = open(null, R.id.premium_content);
        assertFalse(AppController.preferences.getBoolean("premium", true));
        assertEquals(View.VISIBLE, shown(pending, R.id.pending_payment_alert));
        assertEquals(View.GONE, shown(pending, R.id.congratulations_alert));
        assertEquals(View.GONE, shown(pending, R.id.order_id));
        assertFalse(Phone.server().premium(me.id));
        assertFalse(subscription().isAcknowledged());
    }

    @Test
    public void aSubscriptionOfAnotherAccountIsRefusedAndClosesTheScreen() {
        Phone.Account other = Phone.newAccount("owner", false, 83);
        Purchase purchase = BillingClient.addTestPurchase(RuntimeEnvironment.getApplication(), "premium", Purchase.PurchaseState.PURCHASED);
        JsonObject params = new JsonObject();
        params.addProperty("purchase_token", purchase.getPurchaseToken());
        params.addProperty("order_id", purchase.getOrderId());
        Phone.call(other, "POST", "https://chat.example/api/v1/handle_purchase", params);

        PremiumSubscriptionActivity activity = Robolectric.buildActivity(PremiumSubscriptionActivity.class).setup().get();
        Phone.waitUntil("the refusal", () -> activity.getSupportFragmentManager().findFragmentByTag("SimpleAlertDialog") != null);
        SimpleAlertDialog alert = (SimpleAlertDialog) activity.getSupportFragmentManager().findFragmentByTag("SimpleAlertDialog");
        assertEquals(activity.getString(R.string.another_account_subscription),
                ((TextView) alert.requireView().findViewById(R.id.message)).getText().toString());
        assertFalse(Phone.server().premium(me.id));
        assertFalse(subscription().isAcknowledged());
        alert.requireView().findViewById(R.id.okay).performClick();
        assertTrue(activity.isFinishing());
    }
}
