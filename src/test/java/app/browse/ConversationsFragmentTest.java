/*
 * Exercises the conversations screen of MainActivity, opened through the "target_screen" extra,
 * against the support.Phone server and the app's Realm store. Tests seed conversations and friend
 * requests on the server, and sometimes local Realm rows the server lacks. They then check how the
 * list merges both sources and what tapping rows and request options does. Further tests cover a
 * pause and resume that triggers a resync, a failed first load followed by a socket event, and
 * leaving while a request is still in flight. Before each test, setUp provides a fresh app and the
 * signed-in account "me".
 */
package app.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.Phone.V1;
import static support.Phone.converse;
import static support.Phone.json;
import static support.Screens.click;
import static support.Screens.confirm;
import static support.Screens.message;
import static support.Screens.rowOf;
import static support.Screens.rows;
import static support.Screens.shown;
import static support.Screens.text;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.lantafen.ConversationActivity;
import com.lantafen.FriendsActivity;
import com.lantafen.MainActivity;
import com.lantafen.R;
import com.lantafen.ShowProfileActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.data.realm.Message;
import app.dialog.FriendRequestOptionsDialog;
import app.dialog.SimpleAlertDialog;
import event.ConversationEvent;
import io.realm.Realm;
import navigation.TargetScreen;
import support.Phone;
import support.Screens;

@RunWith(RobolectricTestRunner.class)
public class ConversationsFragmentTest {

    private Phone.Account me;

    @Before
    public void setUp() {
        Phone.freshApp();
        me = Phone.newAccount("me", true, 83);
        Phone.signIn(me);
    }

    /**
     * Returns only the activity; controller() hands back the ActivityController so a test can
     * drive pause, resume, stop or destroy itself.
     */
    private static MainActivity start() {
        return controller().get();
    }

    private static ActivityController<MainActivity> controller() {
        // The CONVERSATIONS extra makes this screen the one MainActivity shows after setup.
        Intent intent = new Intent().putExtra("target_screen", TargetScreen.CONVERSATIONS);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }


    /**
     * Builds an unmanaged Realm Conversation with only id, username and last-message time set;
     * tests write it with insertOrUpdate to play the role of a locally stored copy.
     */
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
            // Bob's local copy gets a last-message time one minute ahead. A second conversation,
            // 987654, exists only locally, together with a Message tied to it. The list must
            // therefore combine server and Realm rows, three in all.
            r.insertOrUpdate(stored(withBob, bob.username, new Date(System.currentTimeMillis() + 60000)));
            r.insertOrUpdate(stored(987654, "gone", new Date(1000)));
            r.createObject(Message.class, 987655L).setConversationId(987654);
        });

        MainActivity activity = start();
        // Activities started during setup are cleared, so the checks after each tap see only what
        // that tap started.
        shadowOf(activity).clearNextStartedActivities();
        RecyclerView list = rows(activity, R.id.rv_conversations, 3);
        assertEquals("from ana", text(rowOf(list, ana.username), R.id.last_message_text));
        assertEquals(View.VISIBLE, rowOf(list, ana.username).findViewById(R.id.status).getVisibility());
        assertEquals(View.INVISIBLE, rowOf(list, bob.username).findViewById(R.id.status).getVisibility());
        // The local-only conversation shows the ended-conversation text. With its last-message
        // time at 1000 ms after the epoch, it sits last, at position 2.
        assertEquals(activity.getString(R.string.ended_conversation), text(rowOf(list, "gone"), R.id.last_message_text));
        assertEquals("gone", text(list.getChildAt(2), R.id.username));

        rowOf(list, ana.username).performClick();
        Intent chat = Screens.started(activity, ConversationActivity.class);
        assertEquals(withAna, ((model.Conversation) chat.getSerializableExtra("conversation")).getId());
        // Ana has no pending friend request here, so the long-array extra is present but empty.
        assertEquals(0, chat.getLongArrayExtra("pending_friends_ids").length);

        // Tapping the ended conversation opens nothing. Its row disappears, and both its Realm
        // Conversation and its Message are deleted.
        rowOf(list, "gone").performClick();
        rows(activity, R.id.rv_conversations, 2);
        assertNull(realm.where(app.data.realm.Conversation.class).equalTo("id", 987654L).findFirst());
        assertNull(realm.where(Message.class).equalTo(Message.CONVERSATION_ID, 987654L).findFirst());
        // The instance from getDefaultInstance is reference-counted per thread and has to be
        // closed.
        realm.close();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * Waits for the friend-request list to hold the expected number of rows, taps the row for the
     * username and returns the view of the FriendRequestOptionsDialog that opens.
     */
    private static View options(MainActivity activity, int requests, String username) {
        rowOf(rows(activity, R.id.rv_friend_requests, requests), username).performClick();
        return shown(activity, FriendRequestOptionsDialog.class).getView();
    }

    @Test
    public void friendRequestsAcceptDeclineCancelAndShowProfileOrFriends() {
        Phone.Account ana = Phone.newAccount("ana", false, 83), bob = Phone.newAccount("bob", true, 83);
        Phone.Account cem = Phone.newAccount("cem", true, 83), dan = Phone.newAccount("dan", true, 83);
        for (Phone.Account other : new Phone.Account[] {ana, bob, dan}) {
            long id = converse(me, other, "hi");
            Phone.call(other, "POST", V1 + "add_friend", json("responder_id", me.id, "conversation_id", id));
        }
        long withCem = converse(cem, me, "hi");
        Phone.call(me, "POST", V1 + "add_friend", json("responder_id", cem.id, "conversation_id", withCem));

        MainActivity activity = start();
        // The interstitial count is read first, so the later check counts only ads shown by the
        // actions below: two by the end of the decline step.
        int ads = InterstitialAd.timesShown();
        options(activity, 4, ana.username).findViewById(R.id.show_profile).performClick();
        // Showing the profile leaves the request list as it was.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.friend_requests_container).getVisibility());
        Intent profile = Screens.started(activity, ShowProfileActivity.class);
        assertEquals(ana.id, ((model.UserProfile) profile.getSerializableExtra("user")).getId());

        // Accepting drops the list to three rows, and ana's friends list on the server then starts
        // with me.
        options(activity, 4, ana.username).findViewById(R.id.accept_friendship_request).performClick();
        rows(activity, R.id.rv_friend_requests, 3);
        assertEquals(me.id, Phone.call(ana, "GET", V1 + "friends", null).getAsJsonArray().get(0).getAsJsonObject().get("user_id").getAsLong());

        // Declining first asks for confirmation with the decline_alert text. Only after confirming
        // does the row go and bob's request list empty.
        options(activity, 3, bob.username).findViewById(R.id.decline_friendship_request).performClick();
        confirm(activity, R.string.decline_alert);
        rows(activity, R.id.rv_friend_requests, 2);
        assertEquals(0, Phone.call(bob, "GET", V1 + "friendship_requests", null).getAsJsonArray().size());
        assertEquals(ads + 2, InterstitialAd.timesShown());

        // For cem the request is mine, so the dialog hides accept and offers cancel, which also
        // needs confirming.
        View sent = options(activity, 2, cem.username);
        assertEquals(View.GONE, sent.findViewById(R.id.accept_friendship_request).getVisibility());
        sent.findViewById(R.id.cancel_friendship_request).performClick();
        confirm(activity);
        rows(activity, R.id.rv_friend_requests, 1);
        assertEquals(0, Phone.call(cem, "GET", V1 + "friendship_requests", null).getAsJsonArray().size());

        // Dan withdraws his request on the server while its row is still shown. Accepting it then
        // brings up the alert naming dan, and with no requests left the container is GONE.
        Phone.call(dan, "DELETE", V1 + "cancel_friendship_request?responder_id=" + me.id, null);
        options(activity, 1, dan.username).findViewById(R.id.accept_friendship_request).performClick();
        Phone.waitUntil("withdrawn", () -> shown(activity, SimpleAlertDialog.class) != null);
        assertEquals(String.format(activity.getString(R.string.friend_request_cancelled_by), dan.username),
                message(activity, SimpleAlertDialog.class));
        assertEquals(View.GONE, activity.findViewById(R.id.friend_requests_container).getVisibility());

        click(activity, R.id.show_friends);
        Screens.started(activity, FriendsActivity.class);
    }

    @Test
    public void aResyncChangesNoListShownUntilItIsDone() throws InterruptedException {
        converse(Phone.newAccount("ana", false, 83), me, "from ana");
        ActivityController<MainActivity> main = controller();
        RecyclerView list = rows(main.get(), R.id.rv_conversations, 1);
        Realm realm = Realm.getDefaultInstance();
        // A local-only conversation is written after the first list has shown one row; the pause
        // and resume that follow start a resync.
        realm.executeTransaction(r -> r.insertOrUpdate(stored(987656, "gone", new Date(1000))));
        main.pause().resume();
        CountDownLatch synced = new CountDownLatch(1);
        // Waits up to 20 seconds for an empty async transaction to run. At that point the adapter
        // must still report one row; only afterward does the list reach two.
        realm.executeTransactionAsync(r -> synced.countDown(), null);
        assertTrue(synced.await(20, TimeUnit.SECONDS));
        assertEquals(1, list.getAdapter().getItemCount());
        rows(main.get(), R.id.rv_conversations, 2);
        realm.close();
    }

    @Test
    public void aSocketReloadAfterAFailedFirstLoadShowsTheList() {
        converse(Phone.newAccount("ana", false, 83), me, "from ana");
        // Every conversations request now fails with HTTP 500, and the hidden loader marks the end
        // of the failed load.
        Phone.server().fault("/api/v1/conversations", 500);
        MainActivity activity = start();
        Phone.waitUntil("the failed load", () -> activity.findViewById(R.id.loader).getVisibility() == View.GONE);
        Phone.server().fault("/api/v1/conversations", null);
        // Once the fault is cleared, a ConversationEvent posted on the default EventBus must
        // reload the list and show the one conversation.
        EventBus.getDefault().post(new ConversationEvent(0));
        rows(activity, R.id.rv_conversations, 1);
    }

    @Test
    public void leavingWhileARequestIsPendingEndsQuietly() {
        Phone.Account ana = Phone.newAccount("ana", false, 83);
        Phone.call(ana, "POST", V1 + "add_friend", json("responder_id", me.id, "conversation_id", converse(me, ana, "hi")));
        ActivityController<MainActivity> main = controller();
        // Accept is tapped and the activity is torn down at once, while the request is still in
        // flight. The response then arrives after destroy, and the test only needs it to finish
        // without an exception.
        options(main.get(), 1, ana.username).findViewById(R.id.accept_friendship_request).performClick();
        main.pause().stop().destroy();
        Phone.waitForRequestsToEnd();
    }
}
