/*
 * Tests BuyTokensActivity with the test BillingClient and the Phone server. Purchases are added
 * with addTestPurchase; the activity reports them to the server, which credits the account's
 * tokens, and the purchase is then consumed. Helpers open the screen once the packs have loaded,
 * list unconfirmed purchases through restore, and check whether billing still holds a purchase
 * token. Accounts start at 50 tokens, as the server checks assert.
 */
package com.lantafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static support.Screens.text;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.dialog.ConnectionErrorDialog;
import app.dialog.LoadingDialog;
import support.Phone;
import support.Screens;

@RunWith(RobolectricTestRunner.class)
public class BuyTokensActivityTest {

    private Phone.Account me;

    @Before
    public void setUp() {
        Phone.freshApp();
        me = Phone.newAccount("buyer", true, 83);
        Phone.signIn(me);
        // The flag is static, and a successful credit sets it. Resetting it before each test keeps
        // it from carrying over between tests.
        SendGiftActivity.needsRefresh = false;
    }

    private static BuyTokensActivity open() {
        BuyTokensActivity activity = Robolectric.buildActivity(BuyTokensActivity.class).setup().get();
        // The content view turns visible once the packs have loaded.
        Phone.waitUntil("the packs", () -> activity.findViewById(R.id.content).getVisibility() == View.VISIBLE);
        return activity;
    }

    private static RecyclerView restore(BuyTokensActivity activity) {
        activity.findViewById(R.id.restore_purchases).performClick();
        // The progress bar going GONE marks the end of the restore query; laidOut then lays the
        // list out so its children can be counted.
        Phone.waitUntil("the unconfirmed purchases", () -> activity.findViewById(R.id.purchased_products_progressbar).getVisibility() == View.GONE);
        return Screens.laidOut(activity.findViewById(R.id.rv_pending_purchases));
    }

    private static boolean purchaseOwned(String token) {
        // A consumed purchase is no longer among owned INAPP purchases, so false here means the
        // app consumed it.
        return Phone.ownedPurchases(BillingClient.SkuType.INAPP).stream().anyMatch(p -> p.getPurchaseToken().equals(token));
    }

    @Test
    public void showsThePacksBuysNothingUnpaidAndCreditsAReportedPurchase() {
        BuyTokensActivity activity = open();
        assertEquals(0, restore(activity).getChildCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_unconfirmed_purchases).getVisibility());
        // The price label follows the selected pack: the default shows $0.99, tokens_800 $2.99 and
        // tokens_400 $1.79.
        assertEquals("$0.99", text(activity, R.id.purchase));
        activity.findViewById(R.id.tokens_800).performClick();
        assertEquals("$2.99", text(activity, R.id.purchase));
        activity.findViewById(R.id.tokens_400).performClick();
        assertEquals("$1.79", text(activity, R.id.purchase));

        // Tapping purchase with no billing result credits nothing: no loading dialog, tokens stay
        // at 50, no toast, and the screen stays open.
        activity.findViewById(R.id.purchase).performClick();
        assertNull(Screens.shown(activity, LoadingDialog.class));
        assertEquals(50, Phone.server().tokens(me.id));
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // A paid tokens_400 purchase credits 400, taking the server total from 50 to 450; it also
        // sets needsRefresh and consumes the purchase.
        Purchase purchase = BillingClient.addTestPurchase(activity, "tokens_400", Purchase.PurchaseState.PURCHASED);
        Phone.waitUntil("the purchase confirmed", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.tokens_added), ShadowToast.getTextOfLatestToast());
        assertEquals(450, Phone.server().tokens(me.id));
        assertTrue(SendGiftActivity.needsRefresh);
        assertFalse(purchaseOwned(purchase.getPurchaseToken()));
    }

    @Test
    public void restoreListsUnconfirmedPurchasesAndConfirmsTheTappedOne() {
        Purchase first = BillingClient.addTestPurchase(RuntimeEnvironment.getApplication(), "tokens_200", Purchase.PurchaseState.PURCHASED);
        Purchase second = BillingClient.addTestPurchase(RuntimeEnvironment.getApplication(), "tokens_800", Purchase.PurchaseState.PURCHASED);
        BuyTokensActivity activity = open();
        RecyclerView list = restore(activity);
        assertEquals(View.VISIBLE, list.getVisibility());
        // Both unconfirmed purchases are listed in the order they were added, so row 1 is the
        // tokens_800 one.
        assertEquals(2, list.getChildCount());
        View row = list.getChildAt(1);
        assertEquals("tokens_800", text(row, R.id.product));
        assertEquals(activity.getString(R.string.order_id_prefix) + second.getOrderId(), text(row, R.id.order_id));

        // Restoring tokens_800 takes the balance from 50 to 850 and consumes only that purchase.
        // tokens_200 stays owned, so a second restore lists 1 row.
        row.performClick();
        Phone.waitUntil("the purchase restored", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.purchase_restored), ShadowToast.getTextOfLatestToast());
        assertEquals(850, Phone.server().tokens(me.id));
        assertFalse(purchaseOwned(second.getPurchaseToken()));
        assertTrue(purchaseOwned(first.getPurchaseToken()));
        // After a restore the list is hidden and the restore button is shown again.
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.restore_purchases).getVisibility());

        assertEquals(1, restore(activity).getChildCount());
    }

    @Test
    public void aPurchaseTheServerRefusesStaysUnconsumedAndBackWaitsForTheServer() {
        Phone.Account other = Phone.newAccount("other", true, 83);
        Purchase purchase = BillingClient.addTestPurchase(RuntimeEnvironment.getApplication(), "tokens_200", Purchase.PurchaseState.PURCHASED);
        // The other account redeems the purchase on the server first, reaching 50 + 200 = 250, so
        // the reader's later attempt with the same token is refused.
        Phone.call(other, "POST", Phone.V1 + "handle_buy_tokens",
                Phone.json("purchase_token", purchase.getPurchaseToken(), "order_id", purchase.getOrderId(), "product_id", "tokens_200"));

        BuyTokensActivity activity = open();
        restore(activity).getChildAt(0).performClick();
        // Back is ignored while the confirmation request is pending. Once the refusal shows a
        // ConnectionErrorDialog, a second back finishes the screen.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        Phone.waitUntil("the refusal", () -> activity.getSupportFragmentManager().findFragmentByTag("ConnectionErrorDialog") != null);
        assertEquals(50, Phone.server().tokens(me.id));
        assertEquals(250, Phone.server().tokens(other.id));
        // The refused purchase is not consumed and needsRefresh stays false.
        assertTrue(purchaseOwned(purchase.getPurchaseToken()));
        assertFalse(SendGiftActivity.needsRefresh);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aPendingPackAddsNothingOnTheServerAndIsNotConsumed() {
        BuyTokensActivity activity = open();
        // A PENDING purchase is not credited. The activity shows a ConnectionErrorDialog, the
        // balance stays 50, and the purchase stays owned.
        Purchase pending = BillingClient.addTestPurchase(activity, "tokens_800", Purchase.PurchaseState.PENDING);
        Screens.waitFor(activity, ConnectionErrorDialog.class);
        assertEquals(50, Phone.server().tokens(me.id));
        assertTrue(purchaseOwned(pending.getPurchaseToken()));
        assertFalse(SendGiftActivity.needsRefresh);
    }
}
