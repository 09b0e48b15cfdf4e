/*
 * Tests the friends list: rows come from the server and the friend ids are cached in preferences
 * under friend_ids. A row's options dialog can open a profile. Removal after the
 * end_friendship_ask confirmation shrinks the list down to the empty notice.
 */
package com.lantafen;

import static org.junit.Assert.assertEquals;
import static support.Phone.V1;
import static support.Phone.converse;
import static support.Phone.json;
import static support.Screens.confirm;
import static support.Screens.shown;

import android.content.Intent;
import android.view.View;

import com.lantafen.app.AppController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.dialog.FriendOptionsDialog;
import support.Phone;
import support.Screens;

@RunWith(RobolectricTestRunner.class)
public class FriendsActivityTest {

    /**
     * Waits for the list to reach the given number of rows, taps the row with that username and
     * returns the FriendOptionsDialog view.
     */
    private static View options(FriendsActivity activity, int friends, String username) {
        Screens.rowOf(Screens.rows(activity, R.id.rv_friends, friends), username).performClick();
        return shown(activity, FriendOptionsDialog.class).getView();
    }

    private static void remove(FriendsActivity activity, int friends, String username) {
        options(activity, friends, username).findViewById(R.id.remove_friendship).performClick();
        confirm(activity, R.string.end_friendship_ask);
    }

    @Test
    public void listsFriendsStoresTheirIdsAndRemovesOneAfterConfirming() {
        Phone.freshApp();
        Phone.Account me = Phone.newAccount("me", true, 83);
        Phone.Account ana = Phone.newAccount("ana", false, 83), bob = Phone.newAccount("bob", true, 83);
        Phone.signIn(me);
        // For each partner, a chat is started, the partner sends a friend request from it and the
        // app account accepts.
        for (Phone.Account other : new Phone.Account[] {ana, bob}) {
            long id = converse(me, other, "hi");
            Phone.call(other, "POST", V1 + "add_friend", json("responder_id", me.id, "conversation_id", id));
            Phone.call(me, "POST", V1 + "accept_friendship_request", json("requester_id", other.id));
        }

        FriendsActivity activity = Robolectric.buildActivity(FriendsActivity.class).setup().get();
        options(activity, 2, ana.username).findViewById(R.id.show_profile).performClick();
        Intent profile = Screens.started(activity, ShowProfileActivity.class);
        assertEquals(ana.id, ((model.UserProfile) profile.getSerializableExtra("user")).getId());
        // Bob, whose friendship was made last, comes first in the stored ids.
        assertEquals("[" + bob.id + ", " + ana.id + "]", AppController.preferences.getString("friend_ids", null));

        remove(activity, 2, bob.username);
        // Removing Bob drops a row, rewrites friend_ids and ends the friendship on the server too.
        Screens.rows(activity, R.id.rv_friends, 1);
        assertEquals("[" + ana.id + "]", AppController.preferences.getString("friend_ids", null));
        assertEquals(0, Phone.call(bob, "GET", V1 + "friends", null).getAsJsonArray().size());
        remove(activity, 1, ana.username);
        // With the last friend gone, no_data_alert shows and the stored list is empty.
        Phone.waitUntil("no friends", () -> activity.findViewById(R.id.no_data_alert).getVisibility() == View.VISIBLE);
        assertEquals("[]", AppController.preferences.getString("friend_ids", null));
    }
}
