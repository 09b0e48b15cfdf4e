/*
 * Drives the chat screen under Robolectric against the server behind support.Phone, with the app
 * signed in as the first account from signedInWithAna and the second account as the partner. Each
 * test opens a conversation through Screens.openChat and acts on its views and dialogs. It then
 * checks what the screen shows and what the server or the local Realm store holds afterwards. The
 * helpers read the server's message list, wait for message rows and find the message field. choose
 * and stored serve the options test, and addFriend serves the friend-request test.
 */
package com.lantafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.Phone.V1;
import static support.Phone.converse;
import static support.Phone.json;
import static support.Phone.say;
import static support.Screens.click;
import static support.Screens.confirm;
import static support.Screens.message;
import static support.Screens.openChat;
import static support.Screens.shown;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Insets;
import android.os.Looper;
import android.view.View;
import android.view.WindowInsets;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.lantafen.app.AppController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Date;

import app.data.realm.Conversation;
import app.data.realm.Message;
import app.dialog.ActionBlockedDialog;
import app.dialog.ConversationOptionsDialog;
import app.dialog.PremiumAdDialog;
import app.dialog.PreviewImageDialog;
import app.dialog.ProgressDialog;
import app.dialog.ReportDialog;
import app.dialog.ShowImageDialog;
import app.dialog.SimpleAlertDialog;
import io.realm.Realm;
import support.Phone;
import support.Screens;

@RunWith(RobolectricTestRunner.class)
public class ConversationActivityTest {

    /**
     * me is the account the app is signed in as, and ana is the partner in most chats; both are
     * replaced before every test.
     */
    private Phone.Account me, ana;

    @Before
    public void setUp() {
        // Index 0 must be the app's own account and index 1 the partner, as the ownership and
        // server checks below rely on that order.
        Phone.Account[] accounts = Phone.signedInWithAna();
        me = accounts[0];
        ana = accounts[1];
    }

    /**
     * Asks the server, as the given account, for every message of the conversation from the start
     * (last_message_id=0); the tests index the result in the order the messages were sent.
     */
    private static JsonArray messages(Phone.Account as, long conversation) {
        return Phone.call(as, "GET", V1 + "messages?last_message_id=0&conversation_id=" + conversation, null).getAsJsonArray();
    }

    private static RecyclerView rows(Activity activity) {
        return Screens.laidOut(activity.findViewById(R.id.rv_messages));
    }

    /**
     * Waits through Screens.rows until the message list reaches count rows; the steps after it
     * read rows by index only once this has returned.
     */
    private static void waitForRows(Activity activity, int count) {
        Screens.rows(activity, R.id.rv_messages, count);
    }

    /**
     * Reads the laid-out child at that position, so the row must currently be on screen.
     */
    private static String rowText(Activity activity, int row) {
        return Screens.text(rows(activity).getChildAt(row), R.id.text);
    }

    /** The message field; the rows' texts share its id. */
    private static EditText input(Activity activity) {
        // Starting from the send button's parent keeps the lookup away from the message rows,
        // whose text views could match the same id instead.
        return ((View) activity.findViewById(R.id.send).getParent()).findViewById(R.id.text);
    }

    @Test
    public void showsCachedMessagesThenNewOnesAndSendsText() {
        // The conversation id; its first message is then fetched from the server so a local copy
        // can reuse that message's id.
        long id = converse(me, ana, "hello");
        long first = messages(me, id).get(0).getAsJsonObject().get("id").getAsLong();
        say(ana, id, "hi back");
        Realm realm = Realm.getDefaultInstance();
        // Stores a cached copy of that first message under the same primary key but with different
        // text, so the screen can be caught showing the stored copy before the server's list
        // arrives.
        realm.executeTransaction(r -> {
            Message cached = r.createObject(Message.class, first);
            cached.setConversationId(id);
            cached.setOwnerId(me.id);
            cached.setText("hello (kept)");
            cached.setTime(new Date());
        });
        realm.close();

        ActivityController<ConversationActivity> controller = openChat(ana, id);
        ConversationActivity activity = controller.get();
        // Read straight after opening, so this row comes from the local store; the server's copy
        // of the message says only hello.
        assertEquals("hello (kept)", rowText(activity, 0));
        waitForRows(activity, 2);
        assertEquals("hi back", rowText(activity, 1));

        View progress = activity.findViewById(R.id.send_progress);
        // Input made only of spaces must not start a send, which the progress view staying GONE
        // shows.
        input(activity).setText("   ");
        click(activity, R.id.send);
        assertEquals(View.GONE, progress.getVisibility());
        input(activity).setText("how are you");
        click(activity, R.id.send);
        // The progress view turns visible as soon as a real send starts, before the new row
        // arrives.
        assertEquals(View.VISIBLE, progress.getVisibility());
        waitForRows(activity, 3);
        // After the send the field is emptied and the server holds the text as the conversation's
        // third message.
        assertEquals("", input(activity).getText().toString());
        assertEquals("how are you", rowText(activity, 2));
        assertEquals("how are you", messages(ana, id).get(2).getAsJsonObject().get("text").getAsString());

        input(activity).setText("see you");
        // Text typed but not sent must survive the screen being destroyed and reappear when the
        // same chat is opened again.
        controller.pause().stop().destroy();
        assertEquals("see you", input(openChat(ana, id).get()).getText().toString());
    }

    @Test
    public void messagesCopyAndShowDetailsHeaderPollsLastSeenAndOpensProfileEmojiPopup() {
        long id = converse(me, ana, "hello");
        ConversationActivity activity = openChat(ana, id).get();
        waitForRows(activity, 1);
        // Clicks and presses go to the row's container view, not to the row itself.
        View row = rows(activity).getChildAt(0).findViewById(R.id.container);
        // A plain click copies the message text to the clipboard and shows the message_was_copied
        // toast.
        row.performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("hello", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(activity.getString(R.string.message_was_copied), ShadowToast.getTextOfLatestToast());
        // Cleared so the next check can tell whether the long press also toasts.
        ShadowToast.reset();
        // A long press opens the details alert instead and must not copy the text again, so no
        // toast may follow.
        Screens.longPress(row);
        assertTrue(message(activity, SimpleAlertDialog.class).startsWith(activity.getString(R.string.message_details)));
        assertEquals(0, ShadowToast.shownToastCount());

        TextView lastSeen = activity.findViewById(R.id.last_seen);
        // The header fills last_seen only after a later poll, so the test waits for it; here the
        // partner must read as online with the badge visible.
        Phone.waitUntil("last seen", () -> lastSeen.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.online), lastSeen.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.last_seen_badge).getVisibility());

        click(activity, R.id.add_emoji);
        shadowOf(Looper.getMainLooper()).idle();
        // the popup opens above the soft keyboard once the window reports it
        activity.getWindow().getDecorView().dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setSystemWindowInsets(Insets.of(0, 0, 0, 800)).build());
        // Advances the main looper by one second so any posted or delayed work for the popup runs
        // before isShowing is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shadowOf(activity.getApplication()).getLatestPopupWindow().isShowing());

        // Tapping the header's user area starts ShowProfileActivity with the partner's UserProfile
        // in the user extra.
        click(activity, R.id.user_container);
        Intent profile = Screens.started(activity, ShowProfileActivity.class);
        assertEquals(ana.id, ((model.UserProfile) profile.getSerializableExtra("user")).getId());
    }

    /**
     * Takes the next activity started for a result and checks its request code, which is 1 for the
     * gallery and 0 for the camera in the tests below. It then answers it through
     * Screens.answerImage with an image of the given size.
     */
    private static void sendPicked(ConversationActivity activity, int requestCode, int width, int height) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        Screens.answerImage(activity, started.intent, width, height);
    }

    @Test
    public void sendsImagesFromGalleryAndCameraAfterCropPreview() {
        long id = converse(ana, me, "a photo?");
        ConversationActivity activity = openChat(ana, id).get();
        waitForRows(activity, 1);
        // The add_image button only reveals the gallery and camera choices; it does not pick
        // anything yet.
        click(activity, R.id.add_image);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.add_image_options).getVisibility());
        click(activity, R.id.add_image_from_gallery);
        sendPicked(activity, 1, 400, 300);
        // Confirming the crop preview starts the upload.
        shown(activity, PreviewImageDialog.class).getView().findViewById(R.id.okay).performClick();
        // looked up before the looper runs: the upload's answer closes it
        activity.getSupportFragmentManager().executePendingTransactions();
        ProgressDialog progress = (ProgressDialog) activity.getSupportFragmentManager().findFragmentByTag("ProgressDialog");
        TextView percent = progress.requireView().findViewById(R.id.processing);
        // The percent view was captured before the upload finished, so its final 100% text can
        // still be read after the answer closes the dialog.
        waitForRows(activity, 2);
        assertEquals(activity.getString(R.string.loading) + " 100%", percent.getText().toString());
        assertTrue(messages(ana, id).get(1).getAsJsonObject().get("image").getAsString().startsWith("/uploads/message/image/"));
        // An image row opens ShowImageDialog when clicked.
        rows(activity).getChildAt(1).findViewById(R.id.container).performClick();
        assertNotNull(shown(activity, ShowImageDialog.class));

        click(activity, R.id.add_image);
        click(activity, R.id.add_image_from_camera);
        // Without the CAMERA permission, the first camera tap only requests it.
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Drops the intents started so far so that the next started-for-result intent read is the
        // capture.
        shadowOf(activity).clearNextStartedActivities();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Phone.installCamera();
        // With the permission granted and Phone.installCamera called, the tap now starts the
        // capture with request code 0.
        click(activity, R.id.add_image_from_camera);
        // A 120 by 900 photo is refused with the very_small_photo alert and no preview.
        sendPicked(activity, 0, 120, 900);
        assertEquals(activity.getString(R.string.very_small_photo), message(activity, SimpleAlertDialog.class));
        click(activity, R.id.add_image_from_camera);
        // A 640 by 480 photo passes, goes through the preview, and becomes the third message on
        // screen and on the server.
        sendPicked(activity, 0, 640, 480);
        shown(activity, PreviewImageDialog.class).getView().findViewById(R.id.okay).performClick();
        waitForRows(activity, 3);
        assertEquals(3, messages(ana, id).size());
    }

    @Test
    public void cameraPhotoReachesTheChatRecreatedWhileTheCameraWasOpen() {
        long id = converse(ana, me, "a photo?");
        // The permission is granted before the chat opens, so the first camera tap starts the
        // capture directly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Phone.installCamera();
        ActivityController<ConversationActivity> chat = openChat(ana, id);
        click(chat.get(), R.id.add_image_from_camera);
        Intent capture = shadowOf(chat.get()).getNextStartedActivityForResult().intent;
        // The activity is rebuilt while the capture is pending; the result is delivered to the new
        // instance, which must still open the preview.
        chat.recreate();
        Screens.answerImage(chat.get(), capture, 640, 480);
        assertNotNull(shown(chat.get(), PreviewImageDialog.class));
    }

    @Test
    public void refusedSendShowsPremiumOfferOrBlockNoticeAndEndedChatCloses() {
        long id = converse(ana, me, "hey");
        ConversationActivity activity = openChat(ana, id).get();
        waitForRows(activity, 1);
        // From here on the server refuses text sends from the app's account, until the refusal is
        // lifted below.
        Phone.server().refuse(me.id, "/api/v1/create_text_message", true);
        input(activity).setText("hello");
        click(activity, R.id.send);
        // Without premium, a refused send offers premium.
        Phone.waitUntil("premium offer", () -> shown(activity, PremiumAdDialog.class) != null);
        // With the premium flag stored locally, the same refusal shows the blocked notice instead,
        // and the typed text stays in the field.
        AppController.preferences.edit().putBoolean("premium", true).apply();
        click(activity, R.id.send);
        Phone.waitUntil("blocked notice", () -> shown(activity, ActionBlockedDialog.class) != null);
        assertEquals(activity.getString(R.string.sending_text_message_feature_blocked), message(activity, ActionBlockedDialog.class));
        assertEquals("hello", input(activity).getText().toString());
        // Lifts the refusal so the next send gets the server's normal handling.
        Phone.server().refuse(me.id, "/api/v1/create_text_message", false);

        // Ana ends the chat on the server; the next send, of the hello still in the field, must
        // close the screen with the ended_conversation toast.
        Phone.call(ana, "DELETE", V1 + "end_conversation?conversation_id=" + id, null);
        click(activity, R.id.send);
        Phone.waitUntil("closed", activity::isFinishing);
        assertEquals(activity.getString(R.string.ended_conversation), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Opens a fresh chat, taps add_friend and returns the alert text. The button loses its
     * listener after one tap, so each call needs a new activity, and that activity is destroyed
     * before returning.
     */
    private String addFriend(long id) {
        ActivityController<ConversationActivity> controller = openChat(ana, id);
        ConversationActivity activity = controller.get();
        click(activity, R.id.add_friend);
        Phone.waitUntil("answer", () -> shown(activity, SimpleAlertDialog.class) != null);
        assertFalse(activity.findViewById(R.id.add_friend).hasOnClickListeners());
        String shown = message(activity, SimpleAlertDialog.class);
        controller.pause().stop().destroy();
        return shown;
    }

    @Test
    public void addFriendShowsTheServersAnswer() {
        long id = converse(ana, me, "hi");
        // Opened with ana.id as the third argument, the chat's add_friend button gets no click
        // listener.
        assertFalse(openChat(ana, id, ana.id).get().findViewById(R.id.add_friend).hasOnClickListeners());
        Context context = RuntimeEnvironment.getApplication();
        // Each later call sees the server's new state: a repeat request is already sent, and Ana
        // accepting makes them friends. After she removes the friendship and sends her own
        // request, the app account has one waiting.
        assertEquals(context.getString(R.string.friend_request_sent), addFriend(id));
        assertEquals(context.getString(R.string.already_sent_friend_request), addFriend(id));
        Phone.call(ana, "POST", V1 + "accept_friendship_request", json("requester_id", me.id));
        assertEquals(context.getString(R.string.already_friends), addFriend(id));
        Phone.call(ana, "DELETE", V1 + "remove_friend?friend_id=" + me.id, null);
        Phone.call(ana, "POST", V1 + "add_friend", json("responder_id", me.id, "conversation_id", id));
        assertEquals(context.getString(R.string.already_received_friend_request), addFriend(id));
    }

    /**
     * Opens the chat with the given partner, waits for its single message and picks one entry from
     * the options dialog; callers confirm and wait on the returned activity.
     */
    private static ConversationActivity choose(Phone.Account other, long id, int option) {
        ConversationActivity activity = openChat(other, id).get();
        waitForRows(activity, 1);
        click(activity, R.id.options);
        shown(activity, ConversationOptionsDialog.class).getView().findViewById(option).performClick();
        return activity;
    }

    /**
     * Reports whether the local Realm still holds the conversation; the instance is closed before
     * returning.
     */
    private static boolean stored(long id) {
        Realm realm = Realm.getDefaultInstance();
        boolean found = realm.where(Conversation.class).equalTo("id", id).findFirst() != null;
        realm.close();
        return found;
    }

    @Test
    public void optionsBlockReportAndEndAfterConfirming() {
        // A separate partner for each action keeps block, report and end apart, since each one
        // removes its conversation.
        Phone.Account bob = Phone.newAccount("bob", true, 83), cem = Phone.newAccount("cem", true, 83);
        long withAna = converse(ana, me, "a"), withBob = converse(bob, me, "b"), withCem = converse(cem, me, "c");

        ConversationActivity activity = choose(bob, withBob, R.id.block);
        // Blocking needs the block_ask confirmation. It then finishes the screen, drops the local
        // conversation and puts Bob first in the app account's blocked list.
        confirm(activity, R.string.block_ask);
        Phone.waitUntil("blocked", activity::isFinishing);
        assertEquals(activity.getString(R.string.user_blocked), ShadowToast.getTextOfLatestToast());
        assertFalse(stored(withBob));
        assertEquals(bob.id, Phone.call(me, "GET", V1 + "blocked_users", null).getAsJsonArray().get(0).getAsJsonObject().get("id").getAsLong());

        ConversationActivity reporting = choose(cem, withCem, R.id.report);
        View reasons = shown(reporting, ReportDialog.class).getView();
        // Reporting picks the scam reason and confirms; the conversation then disappears locally
        // and from Cem's server list.
        reasons.findViewById(R.id.scam).performClick();
        reasons.findViewById(R.id.confirm).performClick();
        Phone.waitUntil("reported", reporting::isFinishing);
        assertEquals(reporting.getString(R.string.conversation_complained), ShadowToast.getTextOfLatestToast());
        assertFalse(stored(withCem));
        assertEquals(0, Phone.call(cem, "GET", V1 + "conversations", null).getAsJsonArray().size());

        ConversationActivity ending = choose(ana, withAna, R.id.end);
        // Ending first asks end_conversation_alert, then removes the chat locally and from Ana's
        // server list.
        confirm(ending, R.string.end_conversation_alert);
        Phone.waitUntil("ended", ending::isFinishing);
        assertFalse(stored(withAna));
        assertEquals(0, Phone.call(ana, "GET", V1 + "conversations", null).getAsJsonArray().size());
    }
}
