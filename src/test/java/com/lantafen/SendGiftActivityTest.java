/*
 * Covers SendGiftActivity: listing gifts by price, sending one, running short of tokens, rewarded
 * ads, balance reloads and going back to the target's profile. open sets the server balance,
 * launches with the target user as extra and waits for the balance view. It returns the controller
 * so tests can pause and resume. prices reads the gift rows in child order, and tapGift clicks the
 * row with a given price, then waits for its dialog.
 */
package com.lantafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static support.Screens.alert;
import static support.Screens.started;
import static support.Screens.text;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import event.UpdateEvent;
import model.UserProfile;
import support.Phone;
import support.Screens;

@RunWith(RobolectricTestRunner.class)
public class SendGiftActivityTest {

    private Phone.Account me;
    private Phone.Account target;

    /**
     * needsRefresh is static and is cleared before each test, so a reload on resume happens only
     * where a test sets it.
     */
    @Before
    public void setUp() {
        Phone.freshApp();
        me = Phone.newAccount("giver", true, 83);
        target = Phone.newAccount("taker", false, 83);
        Phone.signIn(me);
        SendGiftActivity.needsRefresh = false;
    }

    private ActivityController<SendGiftActivity> open(int tokens) {
        Phone.server().setTokens(me.id, tokens);
        UserProfile user = new UserProfile();
        user.setId(target.id);
        user.setUsername(target.username);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SendGiftActivity.class).putExtra("user", user);
        ActivityController<SendGiftActivity> controller = Robolectric.buildActivity(SendGiftActivity.class, intent).setup();
        SendGiftActivity activity = controller.get();
        Phone.waitUntil("the balance", () -> activity.findViewById(R.id.tokens).getVisibility() == View.VISIBLE);
        return controller;
    }

    private static String tokens(SendGiftActivity activity) {
        return text(activity, R.id.tokens);
    }

    private static List<Integer> prices(SendGiftActivity activity) {
        // laidOut forces a layout pass so the RecyclerView has attached rows; the list holds one
        // price per attached row, in child order.
        RecyclerView list = Screens.laidOut(activity.findViewById(R.id.rv_gifts));
        List<Integer> prices = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) prices.add(Integer.parseInt(text(list.getChildAt(i), R.id.price)));
        return prices;
    }

    private static void tapGift(SendGiftActivity activity, int price) {
        RecyclerView list = activity.findViewById(R.id.rv_gifts);
        // The price must be on screen: indexOf returns -1 for a missing one, getChildAt(-1) gives
        // null, and the click throws.
        list.getChildAt(prices(activity).indexOf(price)).performClick();
        // Any fragment in the manager counts as the gift's dialog, so this wait expects none to be
        // attached beforehand.
        Phone.waitUntil("the gift's dialog", () -> !activity.getSupportFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void sendsAGiftWatchesAnAdAndGoesBackToTheProfile() {
        SendGiftActivity activity = open(60).get();
        List<Integer> prices = prices(activity);
        assertEquals(6, prices.size());
        // Six gifts in non-decreasing price order; the message prints the whole list when the
        // order breaks.
        for (int i = 1; i < prices.size(); i++) assertTrue(prices.toString(), prices.get(i - 1) <= prices.get(i));
        assertEquals("60", tokens(activity));

        // 60 tokens minus the 50-token gift leaves 10, shown on screen and held by the server.
        tapGift(activity, 50);
        Screens.confirm(activity, R.string.send_ask);
        assertEquals(activity.getString(R.string.gift_sent_successfully), alert(activity));
        assertEquals("10", tokens(activity));
        assertEquals(10, Phone.server().tokens(me.id));

        // With 10 tokens the 25-token gift is refused without a confirmation step, and the server
        // balance stays 10.
        tapGift(activity, 25);
        assertEquals(activity.getString(R.string.not_enough_token), alert(activity));
        assertEquals(10, Phone.server().tokens(me.id));

        View watchAd = activity.findViewById(R.id.watch_ad);
        assertEquals(View.VISIBLE, watchAd.getVisibility());
        // The first ad tap only toasts that tokens will be added; the server still holds 10, and
        // the next tap finds no ad.
        watchAd.performClick();
        Phone.waitUntil("the reward", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.tokens_will_be_added), ShadowToast.getTextOfLatestToast());
        assertEquals(10, Phone.server().tokens(me.id));
        watchAd.performClick();
        assertEquals(activity.getString(R.string.no_ads_at_the_moment), alert(activity));

        Phone.server().setTokens(me.id, 110);
        // Posting UpdateEvent on the default EventBus makes the screen reload the balance from the
        // server.
        EventBus.getDefault().post(new UpdateEvent());
        Phone.waitUntil("the balance reloaded", () -> tokens(activity).equals("110"));

        // Back starts ShowProfileActivity for the same target and finishes the gift screen.
        activity.findViewById(R.id.back).performClick();
        Intent next = started(activity, ShowProfileActivity.class);
        assertEquals(target.id, ((UserProfile) next.getSerializableExtra("user")).getId());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void serverRefusalSaysNotEnoughTokensAndTheBalanceReloadsOnlyWhenFlagged() {
        ActivityController<SendGiftActivity> controller = open(500);
        SendGiftActivity activity = controller.get();
        // The refusal makes the send fail even with 500 tokens. The screen reports it as not
        // enough tokens and keeps showing 500.
        Phone.server().refuse(me.id, "/send_gift", true);
        try {
            tapGift(activity, 10);
            Screens.confirm(activity);
            assertEquals(activity.getString(R.string.not_enough_token), alert(activity));
            assertEquals("500", tokens(activity));
        } finally {
            // Cleared in finally so the refusal does not outlive a failing assertion.
            Phone.server().refuse(me.id, "/send_gift", false);
        }

        activity.findViewById(R.id.buy_tokens).performClick();
        started(activity, BuyTokensActivity.class);
        Phone.server().setTokens(me.id, 700);
        // A pause and resume without the flag keep the old 500. With needsRefresh set, the next
        // resume loads 700 and clears the flag.
        controller.pause().resume();
        Phone.waitUntil("a possible reload", () -> activity.findViewById(R.id.tokens).getVisibility() == View.VISIBLE);
        assertEquals("500", tokens(activity));
        SendGiftActivity.needsRefresh = true;
        controller.pause().resume();
        Phone.waitUntil("the balance reloaded", () -> tokens(activity).equals("700"));
        assertFalse(SendGiftActivity.needsRefresh);
    }
}
