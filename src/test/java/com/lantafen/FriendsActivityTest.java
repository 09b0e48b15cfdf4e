package com.lantafen;

import static com.lantafen.ConversationActivityTest.API;
import static com.lantafen.ConversationActivityTest.confirm;
import static com.lantafen.ConversationActivityTest.converse;
import static com.lantafen.ConversationActivityTest.dialog;
import static com.lantafen.ConversationActivityTest.json;
import static com.lantafen.ConversationActivityTest.message;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lantafen.app.AppController;
import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.dialog.ConfirmationDialog;
import app.dialog.FriendOptionsDialog;
import support.Phone;

@RunWith(RobolectricTestRunner.class)
public class FriendsActivityTest {

    private static RecyclerView friends(FriendsActivity activity, int friends) {
        RecyclerView list = activity.findViewById(R.id.rv_friends);
        Phone.waitUntil(friends + " friends", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == friends);
        return ConversationActivityTest.list(activity, R.id.rv_friends);
    }

    private static View options(FriendsActivity activity, int friends, String username) {
        RecyclerView list = friends(activity, friends);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.username);
            if (name.getText().toString().equals(username)) list.getChildAt(i).performClick();
        }
        return dialog(activity, FriendOptionsDialog.class).getView();
    }

    private static void remove(FriendsActivity activity, int friends, String username) {
        options(activity, friends, username).findViewById(R.id.remove_friendship).performClick();
        assertEquals(activity.getString(R.string.end_friendship_ask), message(activity, ConfirmationDialog.class));
        confirm(activity);
    }

    @Test
    public void listsFriendsStoresTheirIdsAndRemovesOneAfterConfirming() {
        Robolectric.setupContentProvider(PicassoProvider.class);
        Phone.server();
        Phone.Account me = Phone.newAccount("me", true, 83);
        Phone.Account ana = Phone.newAccount("ana", false, 83), bob = Phone.newAccount("bob", true, 83);
        Phone.signIn(me);
        for (Phone.Account other : new Phone.Account[] {ana, bob}) {
            long id = converse(me, other, "hi");
            Phone.call(other, "POST", API + "add_friend", json("responder_id", me.id, "conversation_id", id));
            Phone.call(me, "POST", API + "accept_friendship_request", json("requester_id", other.id));
        }

        FriendsActivity activity = Robolectric.buildActivity(FriendsActivity.class).setup().get();
        options(activity, 2, ana.username).findViewById(R.id.show_profile).performClick();
        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShowProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(ana.id, ((model.UserProfile) profile.getSerializableExtra("user")).getId());
        assertEquals("[" + bob.id + ", " + ana.id + "]", AppController.preferences.getString("friend_ids", null));

        remove(activity, 2, bob.username);
        friends(activity, 1);
        assertEquals("[" + ana.id + "]", AppController.preferences.getString("friend_ids", null));
        assertEquals(0, Phone.call(bob, "GET", API + "friends", null).getAsJsonArray().size());
        remove(activity, 1, ana.username);
        Phone.waitUntil("no friends", () -> activity.findViewById(R.id.no_data_alert).getVisibility() == View.VISIBLE);
        assertEquals("[]", AppController.preferences.getString("friend_ids", null));
    }
}
