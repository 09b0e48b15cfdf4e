/*
 * Robolectric tests of FirebaseNotificationService and of NotificationsActivity, which lists what
 * the pushes stored. push builds a RemoteMessage with type, subtype and payload under the data
 * keys d, e and i. It then resets the four AppController flags and any shown notification,
 * delivers the message on a worker thread and idles the main looper so that posted work finishes.
 * The table test checks each message type's text, channel, picture, tap target and flags; the
 * other tests cover the rate-us and pending-conversations types and the list screen with its clear
 * confirmation.
 */
package com.lantafen.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.lantafen.NotificationsActivity;
import com.lantafen.R;
import com.lantafen.SplashActivity;
import com.lantafen.app.AppController;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import app.dialog.ConfirmationDialog;
import db.NotificationRecord;
import event.UpdateEvent;
import io.realm.Realm;
import model.UserProfile;
import navigation.TargetScreen;
import support.Phone;
import support.Screens;

@RunWith(RobolectricTestRunner.class)
public class FirebaseNotificationServiceTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = app.getSystemService(NotificationManager.class);
    private Phone.Account me;
    private FirebaseNotificationService service;

    /**
     * Counts the UpdateEvents posted on the default EventBus while registered, so the table test
     * can tell how many pushes post one.
     */
    public static class Rewards {
        int count;

        @Subscribe
        public void onEvent(UpdateEvent event) {
            count++;
        }
    }

    @Before
    public void setUp() {
        Phone.freshApp();
        me = Phone.newAccount("me", true, 83);
        Phone.signIn(me);
        // Each test signs in a new account and creates its own service instance, which every push
        // then calls.
        service = Robolectric.buildService(FirebaseNotificationService.class).create().get();
    }

    /** Delivers the push as Firebase does, on a worker thread; answers the notification shown, or null. */
    private Notification push(String type, String subType, String payload) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("me").addData("d", type);
        if (subType != null) message.addData("e", subType);
        if (payload != null) message.addData("i", payload);
        // Clearing the flags and notifications first means each push is judged only by what it
        // sets itself.
        AppController.giftReceived = AppController.hasNewActivity = AppController.hasNewNotification = AppController.hasNewPost = false;
        manager.cancelAll();
        AtomicReference<Throwable> failure = new AtomicReference<>();
        // A failure on the worker thread is captured and rethrown after join as an AssertionError,
        // because an exception thrown off the test thread would not fail the test.
        Thread worker = new Thread(() -> {
            try {
                service.onMessageReceived(message.build());
            } catch (Throwable e) {
                failure.set(e);
            }
        });
        worker.start();
        try {
            worker.join();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        if (failure.get() != null) throw new AssertionError(failure.get());
        // Idling the main looper runs the work the service posted there, so notifications posted
        // from that work are counted too.
        shadowOf(Looper.getMainLooper()).idle();
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        // A push may show at most one notification; null means the type shows none.
        assertTrue(shown.size() <= 1);
        return shown.isEmpty() ? null : shown.get(0);
    }

    private static String flags() {
        // The flags that are set are joined into one string in a fixed order, for example
        // "activity notification " when those two are set, so a single equality covers all four.
        return (AppController.giftReceived ? "gift " : "") + (AppController.hasNewActivity ? "activity " : "")
                + (AppController.hasNewNotification ? "notification " : "") + (AppController.hasNewPost ? "post" : "");
    }

    private static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /** Taps the notification: answers the screen it starts. */
    private Intent tap(Notification notification) throws PendingIntent.CanceledException {
        // Each content intent must be one-shot and immutable, and when sent it must start
        // SplashActivity.
        assertEquals(PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE, shadowOf(notification.contentIntent).getFlags());
        notification.contentIntent.send();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void eachMessageTypeShowsItsNotificationWithItsTargetAndFlags() throws Exception {
        JsonObject ann = new JsonObject();
        ann.addProperty("user_id", 77);
        ann.addProperty("username", "ann");
        ann.addProperty("profile_picture", "/thumb_default_profile_picture.png");
        ann.addProperty("country_id", 83);
        String liker = ann.toString();
        // The liker string is taken before this line, so it keeps the thumbnail picture; the JSON
        // for the visit case carries a null picture instead.
        ann.add("profile_picture", null);
        // Columns: type, subtype, payload, text resource (0 means the payload itself is the text),
        // expected target screen (null when none is set) and expected flags string.
        Object[][] cases = {
                {"6", "0", "ann", R.string.x_sent_you_a_gift, TargetScreen.PROFILE, "gift "},
                {"6", "1", null, R.string.tokens_rewarded, null, ""},
                {"0", "0", "bob", R.string.sent_you_friend_req, TargetScreen.CONVERSATIONS, "activity "},
                {"0", "1", "bob", R.string.accepted_your_friend_req, TargetScreen.CONVERSATIONS, "activity notification "},
                {"0", "2", "bob", R.string.declined_your_friend_req, TargetScreen.CONVERSATIONS, "activity "},
                {"0", "3", "bob", R.string.ended_friendship, TargetScreen.CONVERSATIONS, "activity notification "},
                {"1", "0", null, R.string.received_a_post, TargetScreen.RECEIVED_POSTS, "post"},
                {"1", "1", "bob", R.string.your_post_skipped, TargetScreen.PROFILE, ""},
                {"1", "2", null, R.string.your_sharing_archived, TargetScreen.HOME, "notification "},
                {"1", "3", "4", R.string.you_have_received_x_posts, TargetScreen.RECEIVED_POSTS, ""},
                {"4", null, "Plain words", 0, null, ""},
                {"8", "0", liker, R.string.liked_you, TargetScreen.SHOW_PROFILE, "notification "},
                {"8", "1", liker, R.string.unliked_you, TargetScreen.SHOW_PROFILE, "notification "},
                {"9", null, ann.toString(), R.string.visited_you, TargetScreen.SHOW_PROFILE, ""},
        };
        Rewards rewards = new Rewards();
        EventBus.getDefault().register(rewards);
        Intent[] opened = new Intent[cases.length];
        try {
            for (int i = 0; i < cases.length; i++) {
                Object[] c = cases[i];
                Notification notification = push((String) c[0], (String) c[1], (String) c[2]);
                // Types 8 and 9 carry a JSON user, so the name in the text is its username, ann;
                // for the other types the payload itself is the name.
                String what = c[0] + "/" + c[1], name = c[0].equals("8") || c[0].equals("9") ? "ann" : (String) c[2];
                assertEquals(what, (int) c[3] == 0 ? c[2] : app.getString((int) c[3], name), text(notification));
                assertEquals(app.getString(R.string.app_name), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
                assertEquals(app.getString(R.string.default_notification_channel_id), notification.getChannelId());
                assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
                // Only the two like cases, whose payload has a picture path, may attach a big
                // picture to the notification.
                assertEquals(what, c[2] == liker, notification.extras.getParcelable(Notification.EXTRA_PICTURE) != null);
                opened[i] = tap(notification);
                assertEquals(what, c[4], opened[i].getSerializableExtra("target_screen"));
                assertEquals(what, c[5], flags());
            }
        } finally {
            EventBus.getDefault().unregister(rewards);
        }
        // Exactly one case in the table posts an UpdateEvent.
        assertEquals(1, rewards.count);
        // Case 11 is the first like: the user passed on with the tap has id 77, country 83 and the
        // picture path without the thumb_ prefix, so /thumb_default_profile_picture.png becomes
        // /default_profile_picture.png.
        UserProfile user = (UserProfile) opened[11].getSerializableExtra("user");
        assertEquals(77, user.getId());
        assertEquals("/default_profile_picture.png", user.getProfilePicture());
        assertEquals(83, user.getCountryId());
        // The visit case keeps the username and, because its JSON picture is null, has a null
        // profile picture.
        user = (UserProfile) opened[13].getSerializableExtra("user");
        assertEquals("ann", user.getUsername());
        assertNull(user.getProfilePicture());
        assertEquals(NotificationManager.IMPORTANCE_HIGH,
                manager.getNotificationChannel(app.getString(R.string.default_notification_channel_id)).getImportance());
        // Type 5 shows no notification but sets show_rate_us_dialog in the preferences.
        assertNull(push("5", null, null));
        assertTrue(AppController.preferences.getBoolean("show_rate_us_dialog", false));
    }

    @Test
    public void aPendingConversationsPushCountsUnreadMessages() throws Exception {
        Phone.Account ann = Phone.newAccount("ann", false, 83);
        long conversation = Phone.converse(me, ann, "Hi");
        Phone.say(ann, conversation, "Hello back");

        // Type 3 shows no notification itself; the unread count is fetched afterwards, hence the
        // wait, and conversationsChanged is raised.
        assertNull(push("3", null, null));
        Phone.waitUntil("unread count", () -> AppController.unreadCountsByConversation.get(conversation) != null);
        assertEquals(Integer.valueOf(1), AppController.unreadCountsByConversation.get(conversation));
        assertTrue(AppController.conversationsChanged);
    }

    private static View confirmation(NotificationsActivity activity) {
        activity.findViewById(R.id.clear).performClick();
        return Screens.dialog(activity, ConfirmationDialog.class);
    }

    @Test
    public void theNotificationsScreenListsPushesNewestFirstAndClearsThemAfterConfirming() {
        push("4", null, "First news");
        push("4", null, "Second news");
        // The flag is set by hand so the test can see that opening the screen clears it.
        AppController.hasNewNotification = true;
        NotificationsActivity activity = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.rv_notifications);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Second news", Screens.text(Screens.row(list, 0), R.id.message));
        assertEquals("First news", Screens.text(Screens.row(list, 1), R.id.message));
        // The time appears as two-digit hours and minutes, with an AM or PM suffix allowed
        // depending on the clock format.
        assertTrue(Screens.text(Screens.row(list, 0), R.id.date).matches("\\d\\d:\\d\\d( [AP]M)?"));
        assertEquals(false, AppController.hasNewNotification);

        View confirm = confirmation(activity);
        assertEquals(activity.getString(R.string.clear_ask), Screens.text(confirm, R.id.message));
        // Cancelling leaves the list visible; confirming hides it, shows the empty message and
        // deletes every NotificationRecord from Realm.
        confirm.findViewById(R.id.cancel).performClick();
        assertEquals(View.VISIBLE, list.getVisibility());
        confirmation(activity).findViewById(R.id.confirm).performClick();
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_data_alert).getVisibility());
        Realm realm = Realm.getDefaultInstance();
        assertEquals(0, realm.where(NotificationRecord.class).findAll().size());
        // The Realm instance opened for the check is closed, so it is not left open for later
        // tests.
        realm.close();
    }
}
