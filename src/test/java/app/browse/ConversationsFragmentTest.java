package app.browse;

import static com.lantafen.ConversationActivityTest.API;
import static com.lantafen.ConversationActivityTest.click;
import static com.lantafen.ConversationActivityTest.confirm;
import static com.lantafen.ConversationActivityTest.converse;
import static com.lantafen.ConversationActivityTest.dialog;
import static com.lantafen.ConversationActivityTest.json;
import static com.lantafen.ConversationActivityTest.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.lantafen.ConversationActivity;
import com.lantafen.ConversationActivityTest;
import com.lantafen.FriendsActivity;
import com.lantafen.MainActivity;
import com.lantafen.R;
import com.lantafen.app.AppController;
import com.lantafen.ShowProfileActivity;
import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

import app.data.realm.Message2;
import app.dialog.ConfirmationDialog;
import app.dialog.FriendRequestOptionsDialog;
import app.dialog.SimpleAlertDialog;
import io.realm.Realm;
import navigation.TargetScreen;
import support.Phone;
import y2.SocketConnector;

@RunWith(RobolectricTestRunner.class)
public class ConversationsFragmentTest {

    private Phone.Account me;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(PicassoProvider.class);
        Phone.server();
        me = Phone.newAccount("me", true, 83);
        Phone.signIn(me);
        // a fresh process: no screen in front yet
        AppController.mainActivityVisible = AppController.conversationsVisible = AppController.conversationVisible = false;
    }

    private static MainActivity start() {
        Intent intent = new Intent().putExtra("target_screen", TargetScreen.CONVERSATIONS);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static RecyclerView list(FragmentActivity activity, int id, int count) {
        RecyclerView list = activity.findViewById(id);
        Phone.waitUntil(count + " rows", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == count);
        return ConversationActivityTest.list(activity, id);
    }

    private static View row(RecyclerView list, String username) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.username)).getText().toString().equals(username)) return row;
        }
        throw new AssertionError("no row for " + username);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static app.data.realm.Conversation stored(long id, String username, Date lastMessageTime) {
        app.data.realm.Conversation stored = new app.data.realm.Conversation();
        stored.setId(id);
        stored.setUsername(username);
        stored.setLastMessageTime(lastMessageTime);
        return stored;
    }

    @Test
    public void listMergesTheLocalCopyAndOpensConversations() {
        Phone.Account ana = Phone.newAccount("ana", false, 83), bob = Phone.newAccount("bob", true, 83);
        long withAna = converse(ana, me, "from ana"), withBob = converse(bob, me, "from bob");
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(r -> {
            r.insertOrUpdate(stored(withBob, bob.username, new Date(System.currentTimeMillis() + 60000)));
            r.insertOrUpdate(stored(987654, "gone", new Date(1000)));
            r.createObject(Message2.class, 987655L).setConversationId(987654);
        });

        MainActivity activity = start();
        shadowOf(activity).clearNextStartedActivities();
        RecyclerView list = list(activity, R.id.rv_conversations, 3);
        assertEquals("from ana", text(row(list, ana.username), R.id.last_message_text));
        assertEquals(View.VISIBLE, row(list, ana.username).findViewById(R.id.status).getVisibility());
        assertEquals(View.INVISIBLE, row(list, bob.username).findViewById(R.id.status).getVisibility());
        assertEquals(activity.getString(R.string.ended_conversation), text(row(list, "gone"), R.id.last_message_text));
        assertEquals("gone", text(list.getChildAt(2), R.id.username));

        row(list, ana.username).performClick();
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(withAna, ((model.Conversation) chat.getSerializableExtra("conversation")).getId());
        assertEquals(0, chat.getLongArrayExtra("pending_friends_ids").length);

        row(list, "gone").performClick();
        list(activity, R.id.rv_conversations, 2);
        assertNull(realm.where(app.data.realm.Conversation.class).equalTo("id", 987654L).findFirst());
        assertNull(realm.where(Message2.class).equalTo(Message2.CONVERSATION_ID, 987654L).findFirst());
        realm.close();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void newMessageEventReloadsTheList() {
        Phone.Account ana = Phone.newAccount("ana", false, 83);
        long id = converse(ana, me, "first");
        MainActivity activity = start();
        assertEquals("first", text(list(activity, R.id.rv_conversations, 1).getChildAt(0), R.id.last_message_text));
        ConversationActivityTest.say(ana, id, "second");
        new SocketConnector(activity).updateConversation(id, 1);
        Phone.waitUntil("reload", () -> text(list(activity, R.id.rv_conversations, 1).getChildAt(0), R.id.last_message_text).equals("second"));
    }

    private static View options(MainActivity activity, int requests, String username) {
        row(list(activity, R.id.rv_friend_requests, requests), username).performClick();
        return dialog(activity, FriendRequestOptionsDialog.class).getView();
    }

    @Test
    public void friendRequestsAcceptDeclineCancelAndShowProfileOrFriends() {
        Phone.Account ana = Phone.newAccount("ana", false, 83), bob = Phone.newAccount("bob", true, 83);
        Phone.Account cem = Phone.newAccount("cem", true, 83), dan = Phone.newAccount("dan", true, 83);
        for (Phone.Account other : new Phone.Account[] {ana, bob, dan}) {
            long id = converse(me, other, "hi");
            Phone.call(other, "POST", API + "add_friend", json("responder_id", me.id, "conversation_id", id));
        }
        long withCem = converse(cem, me, "hi");
        Phone.call(me, "POST", API + "add_friend", json("responder_id", cem.id, "conversation_id", withCem));

        MainActivity activity = start();
        options(activity, 4, ana.username).findViewById(R.id.show_profile).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.friend_requests_container).getVisibility());
        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShowProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(ana.id, ((model.UserProfile) profile.getSerializableExtra("user")).getId());

        options(activity, 4, ana.username).findViewById(R.id.accept_friendship_request).performClick();
        list(activity, R.id.rv_friend_requests, 3);
        assertEquals(me.id, Phone.call(ana, "GET", API + "friends", null).getAsJsonArray().get(0).getAsJsonObject().get("user_id").getAsLong());

        options(activity, 3, bob.username).findViewById(R.id.decline_friendship_request).performClick();
        assertEquals(activity.getString(R.string.decline_alert), message(activity, ConfirmationDialog.class));
        confirm(activity);
        list(activity, R.id.rv_friend_requests, 2);
        assertEquals(0, Phone.call(bob, "GET", API + "friendship_requests", null).getAsJsonArray().size());

        View sent = options(activity, 2, cem.username);
        assertEquals(View.GONE, sent.findViewById(R.id.accept_friendship_request).getVisibility());
        sent.findViewById(R.id.cancel_friendship_request).performClick();
        confirm(activity);
        list(activity, R.id.rv_friend_requests, 1);
        assertEquals(0, Phone.call(cem, "GET", API + "friendship_requests", null).getAsJsonArray().size());

        Phone.call(dan, "DELETE", API + "cancel_friendship_request?responder_id=" + me.id, null);
        options(activity, 1, dan.username).findViewById(R.id.accept_friendship_request).performClick();
        Phone.waitUntil("withdrawn", () -> dialog(activity, SimpleAlertDialog.class) != null);
        assertEquals(String.format(activity.getString(R.string.friend_request_cancelled_by), dan.username),
                message(activity, SimpleAlertDialog.class));
        assertEquals(View.GONE, activity.findViewById(R.id.friend_requests_container).getVisibility());

        click(activity, R.id.show_friends);
        assertEquals(FriendsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
