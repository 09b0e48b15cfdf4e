/*
 * Exercises PremiumSubscriptionActivity against the billing client's test purchases and the Phone
 * server's premium state. open builds the screen and waits until the expected content block is
 * visible, so assertions run after loading settles. shown reads a view's visibility, and
 * subscription returns the first owned subscription or null. The tests cover four cases: buying
 * and acknowledging, server premium with no owned purchase, a pending purchase, and a purchase
 * already claimed by another account.
 */
package com.lantafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.Screens.text;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.lantafen.app.AppController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import app.dialog.SimpleAlertDialog;
import support.Phone;
import support.Screens;

@RunWith(RobolectricTestRunner.class)
public class PremiumSubscriptionActivityTest {

    private Phone.Account me;

    @Before
    public void setUp() {
        Phone.freshApp();
        me = Phone.newAccount("subscriber", true, 83);
        Phone.signIn(me);
    }

    /**
     * A null intent gives a plain launch; the content id names the branch the screen is expected
     * to end in, premium or no-premium.
     */
    private static PremiumSubscriptionActivity open(Intent intent, int content) {
        PremiumSubscriptionActivity activity = Robolectric.buildActivity(PremiumSubscriptionActivity.class, intent).setup().get();
        Phone.waitUntil("the subscription screen", () -> activity.findViewById(content).getVisibility() == View.VISIBLE);
        return activity;
    }

    private static int shown(PremiumSubscriptionActivity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    /**
     * Null when nothing is owned, which the first test checks before any purchase exists.
     */
    private static Purchase subscription() {
        List<Purchase> owned = Phone.ownedPurchases(BillingClient.SkuType.SUBS);
        return owned.isEmpty() ? null : owned.get(0);
    }

    @Test
    public void offersPremiumBuysNothingUnpaidAndActivatesAReportedSubscription() {
        PremiumSubscriptionActivity offer = open(null, R.id.no_premium_content);
        assertEquals("$3.99" + offer.getString(R.string.per_month), text(offer, R.id.price));
        // Tapping purchase with no purchase completed leaves the offer on screen. The activity
        // does not finish, and neither the server nor the billing client records anything.
        offer.findViewById(R.id.purchase).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, shown(offer, R.id.no_premium_content));
        assertFalse(offer.isFinishing());
        assertFalse(Phone.server().premium(me.id));
        assertNull(subscription());

        // Reporting a purchased test subscription makes the screen finish and start itself again.
        // Screens.started returns that restart intent so it can be reopened with the same extras.
        Purchase purchase = BillingClient.addTestPurchase(offer, "premium", Purchase.PurchaseState.PURCHASED);
        Phone.waitUntil("the screen restarted", offer::isFinishing);
        Intent again = Screens.started(offer, PremiumSubscriptionActivity.class);

        // Opened from the restart intent, the screen shows the congratulations alert and the
        // prefixed order id. By then the server has marked the account premium and the purchase is
        // acknowledged.
        PremiumSubscriptionActivity subscribed = open(again, R.id.premium_content);
        assertTrue(Phone.server().premium(me.id));
        assertTrue(subscription().isAcknowledged());
        assertEquals(View.VISIBLE, shown(subscribed, R.id.congratulations_alert));
        assertEquals(subscribed.getString(R.string.order_id_prefix) + purchase.getOrderId(), text(subscribed, R.id.order_id));
        assertEquals(View.GONE, shown(subscribed, R.id.pending_payment_alert));

        // Manage subscription opens an ACTION_VIEW intent to the store's subscriptions page,
        // carrying the sku and the package name as query parameters.
        subscribed.findViewById(R.id.manage_subscription).performClick();
        Intent store = shadowOf(subscribed).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/account/subscriptions?sku=premium&package=com.lantafen", store.getDataString());

        // A later plain launch still reaches premium content with the manage button and order id,
        // and the stored premium flag is true.
        PremiumSubscriptionActivity later = open(null, R.id.premium_content);
        assertTrue(AppController.preferences.getBoolean("premium", false));
        assertEquals(View.VISIBLE, shown(later, R.id.manage_subscription));
        assertEquals(View.VISIBLE, shown(later, R.id.order_id));
    }

    @Test
    public void serverPremiumWithoutPurchaseIsUnreachableAndAPendingOneWaits() {
        // Here the server grants premium while this device owns no subscription. The screen stores
        // premium but shows the unreachable alert and hides manage and order id.
        Phone.server().setPremium(me.id, true);
        PremiumSubscriptionActivity elsewhere = open(null, R.id.premium_content);
        assertTrue(AppController.preferences.getBoolean("premium", false));
        assertEquals(View.VISIBLE, shown(elsewhere, R.id.unreachable_subscription_alert));
        assertEquals(View.GONE, shown(elsewhere, R.id.manage_subscription));
        assertEquals(View.GONE, shown(elsewhere, R.id.order_id));

        Phone.server().setPremium(me.id, false);
        // A pending purchase is neither acknowledged nor reported as premium. Stored premium stays
        // false, and the pending-payment alert shows instead of congratulations.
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
        // Another account posts this purchase's token and order id to handle_purchase first, tying
        // the purchase to it.
        Purchase purchase = BillingClient.addTestPurchase(RuntimeEnvironment.getApplication(), "premium", Purchase.PurchaseState.PURCHASED);
        Phone.call(other, "POST", Phone.V1 + "handle_purchase",
                Phone.json("purchase_token", purchase.getPurchaseToken(), "order_id", purchase.getOrderId()));

        // Opening as me shows the another-account message and leaves the purchase unacknowledged
        // and me without premium. The screen finishes once Screens.alert has handled the dialog.
        PremiumSubscriptionActivity activity = Robolectric.buildActivity(PremiumSubscriptionActivity.class).setup().get();
        assertEquals(activity.getString(R.string.another_account_subscription), Screens.message(activity, SimpleAlertDialog.class));
        assertFalse(Phone.server().premium(me.id));
        assertFalse(subscription().isAcknowledged());
        Screens.alert(activity);
        assertTrue(activity.isFinishing());
    }
}
