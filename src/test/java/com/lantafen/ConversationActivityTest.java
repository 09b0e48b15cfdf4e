package com.lantafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowInsets;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lantafen.app.AppController;
import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.Map;

import app.data.realm.Conversation;
import app.data.realm.Message2;
import app.dialog.ActionBlockedDialog;
import app.dialog.ConfirmationDialog;
import app.dialog.ConversationOptionsDialog;
import app.dialog.PremiumAdDialog;
import app.dialog.PreviewImageDialog;
import app.dialog.ProgressDialog;
import app.dialog.ReportDialog;
import app.dialog.ShowImageDialog;
import app.dialog.SimpleAlertDialog;
import io.realm.Realm;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import support.Phone;

@RunWith(RobolectricTestRunner.class)
public class ConversationActivityTest {

    public static final String API = "https://chat.example/api/v1/";
    private Phone.Account me, ana;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(PicassoProvider.class);
        Phone.server();
        me = Phone.newAccount("me", true, 83);
        ana = Phone.newAccount("ana", false, 83);
        Phone.signIn(me);
    }

    public static JsonObject json(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) o.add((String) pairs[i], new Gson().toJsonTree(pairs[i + 1]));
        return o;
    }

    /** The owner shares a text straight to the other, who answers it: the new conversation's id. */
    public static long converse(Phone.Account owner, Phone.Account other, String text) {
        MultipartBody body = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("text", text)
                .addFormDataPart("target_user_id", String.valueOf(other.id)).build();
        Request request = new Request.Builder().url(API + "create_share_directly").post(body)
                .header("uid", String.valueOf(owner.id)).header("token", owner.token).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            assertEquals(200, response.code());
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        JsonObject share = Phone.call(other, "GET", API + "received_shares", null).getAsJsonArray().get(0).getAsJsonObject();
        return Phone.call(other, "POST", API + "create_conversation", json("share_id", share.get("id"))).getAsJsonObject().get("id").getAsLong();
    }

    private static JsonArray messages(Phone.Account as, long conversation) {
        return Phone.call(as, "GET", API + "messages?last_message_id=0&conversation_id=" + conversation, null).getAsJsonArray();
    }

    /** Opens the chat as the conversations list does, with the list's item. */
    public static ActivityController<ConversationActivity> open(Phone.Account other, long id, long... pending) {
        model.Conversation item = new model.Conversation(id, other.id, other.countryId, other.username, null, null, Instant.now().toString());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConversationActivity.class)
                .putExtra("conversation", item).putExtra("pending_friends_ids", pending);
        return Robolectric.buildActivity(ConversationActivity.class, intent).setup();
    }

    public static void say(Phone.Account as, long conversation, String text) {
        Phone.call(as, "POST", API + "create_text_message", json("conversation_id", conversation, "last_message_id", 0, "text", text));
    }

    /** The list, laid out with room for every row. */
    public static RecyclerView list(Activity activity, int id) {
        RecyclerView list = activity.findViewById(id);
        list.measure(View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 3000, 5000);
        return list;
    }

    private static RecyclerView rows(Activity activity) {
        return list(activity, R.id.rv_messages);
    }

    private static void waitForRows(Activity activity, int count) {
        Phone.waitUntil(count + " messages", () -> rows(activity).getAdapter().getItemCount() == count);
    }

    private static String rowText(Activity activity, int row) {
        return ((TextView) rows(activity).getChildAt(row).findViewById(R.id.text)).getText().toString();
    }

    /** The message field; the rows' texts share its id. */
    private static EditText input(Activity activity) {
        return ((View) activity.findViewById(R.id.send).getParent()).findViewById(R.id.text);
    }

    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T dialog(FragmentActivity activity, Class<T> type) {
        activity.getSupportFragmentManager().executePendingTransactions();
        T found = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) found = (T) f;
        return found;
    }

    public static String message(FragmentActivity activity, Class<? extends Fragment> type) {
        return ((TextView) dialog(activity, type).getView().findViewById(R.id.message)).getText().toString();
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    public static void confirm(FragmentActivity activity) {
        dialog(activity, ConfirmationDialog.class).getView().findViewById(R.id.confirm).performClick();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsCachedMessagesThenNewOnesAndSendsText() {
        long id = converse(me, ana, "hello");
        long first = messages(me, id).get(0).getAsJsonObject().get("id").getAsLong();
        say(ana, id, "hi back");
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(r -> {
            Message2 cached = r.createObject(Message2.class, first);
            cached.setConversationId(id);
            cached.setOwnerId(me.id);
            cached.setText("hello (kept)");
            cached.setTime(new Date());
        });
        realm.close();

        ActivityController<ConversationActivity> controller = open(ana, id);
        ConversationActivity activity = controller.get();
        assertEquals("hello (kept)", rowText(activity, 0));
        waitForRows(activity, 2);
        assertEquals("hi back", rowText(activity, 1));

        View progress = activity.findViewById(R.id.send_progress);
        input(activity).setText("   ");
        click(activity, R.id.send);
        assertEquals(View.GONE, progress.getVisibility());
        input(activity).setText("how are you");
        click(activity, R.id.send);
        assertEquals(View.VISIBLE, progress.getVisibility());
        waitForRows(activity, 3);
        assertEquals("", input(activity).getText().toString());
        assertEquals("how are you", rowText(activity, 2));
        assertEquals("how are you", messages(ana, id).get(2).getAsJsonObject().get("text").getAsString());

        input(activity).setText("see you");
        controller.pause().stop().destroy();
        assertEquals("see you", input(open(ana, id).get()).getText().toString());
    }

    @Test
    public void messagesCopyAndShowDetailsHeaderPollsLastSeenAndOpensProfileEmojiPopup() {
        long id = converse(me, ana, "hello");
        ConversationActivity activity = open(ana, id).get();
        waitForRows(activity, 1);
        View row = rows(activity).getChildAt(0).findViewById(R.id.container);
        row.performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("hello", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(activity.getString(R.string.message_was_copied), ShadowToast.getTextOfLatestToast());
        row.performLongClick();
        assertTrue(message(activity, SimpleAlertDialog.class).startsWith(activity.getString(R.string.message_details)));

        TextView lastSeen = activity.findViewById(R.id.last_seen);
        Phone.waitUntil("last seen", () -> lastSeen.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.online), lastSeen.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.last_seen_badge).getVisibility());

        click(activity, R.id.add_emoji);
        idle();
        // the popup opens above the soft keyboard once the window reports it
        activity.getWindow().getDecorView().dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setSystemWindowInsets(Insets.of(0, 0, 0, 800)).build());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shadowOf(activity.getApplication()).getLatestPopupWindow().isShowing());

        click(activity, R.id.user_container);
        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShowProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(ana.id, ((model.UserProfile) profile.getSerializableExtra("user")).getId());
    }

    private static void sendPicked(ConversationActivity activity, int requestCode, Uri uri, int width, int height) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        if (uri == null) uri = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        ShadowBitmapFactory.provideWidthAndHeightHints(uri, width, height);
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
    }

    @Test
    public void sendsImagesFromGalleryAndCameraAfterCropPreview() throws Exception {
        long id = converse(ana, me, "a photo?");
        ConversationActivity activity = open(ana, id).get();
        waitForRows(activity, 1);
        click(activity, R.id.add_image);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.add_image_options).getVisibility());
        click(activity, R.id.add_image_from_gallery);
        sendPicked(activity, 1, Uri.parse("content://media/external/images/media/7"), 400, 300);
        dialog(activity, PreviewImageDialog.class).getView().findViewById(R.id.okay).performClick();
        TextView percent = dialog(activity, ProgressDialog.class).getView().findViewById(R.id.processing);
        waitForRows(activity, 2);
        assertTrue(percent.getText().toString().matches(activity.getString(R.string.loading) + " [1-9][0-9]?%"));
        assertTrue(messages(ana, id).get(1).getAsJsonObject().get("image").getAsString().startsWith("/uploads/message/image/"));
        rows(activity).getChildAt(1).findViewById(R.id.container).performClick();
        assertNotNull(dialog(activity, ShowImageDialog.class));

        click(activity, R.id.add_image);
        click(activity, R.id.add_image_from_camera);
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(activity).clearNextStartedActivities();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // FileProvider keeps the roots of the first test's data directory for the whole JVM
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Capture";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        click(activity, R.id.add_image_from_camera);
        sendPicked(activity, 0, null, 120, 900);
        assertEquals(activity.getString(R.string.very_small_photo), message(activity, SimpleAlertDialog.class));
        click(activity, R.id.add_image_from_camera);
        sendPicked(activity, 0, null, 640, 480);
        dialog(activity, PreviewImageDialog.class).getView().findViewById(R.id.okay).performClick();
        waitForRows(activity, 3);
        assertEquals(3, messages(ana, id).size());
    }

    @Test
    public void refusedSendShowsPremiumOfferOrBlockNoticeAndEndedChatCloses() {
        long id = converse(ana, me, "hey");
        ConversationActivity activity = open(ana, id).get();
        waitForRows(activity, 1);
        Phone.server().refuse(me.id, "/api/v1/create_text_message", true);
        input(activity).setText("hello");
        click(activity, R.id.send);
        Phone.waitUntil("premium offer", () -> dialog(activity, PremiumAdDialog.class) != null);
        AppController.preferences.edit().putBoolean("premium", true).apply();
        click(activity, R.id.send);
        Phone.waitUntil("blocked notice", () -> dialog(activity, ActionBlockedDialog.class) != null);
        assertEquals(activity.getString(R.string.sending_text_message_feature_blocked), message(activity, ActionBlockedDialog.class));
        assertEquals("hello", input(activity).getText().toString());
        Phone.server().refuse(me.id, "/api/v1/create_text_message", false);

        Phone.call(ana, "DELETE", API + "end_conversation?conversation_id=" + id, null);
        click(activity, R.id.send);
        Phone.waitUntil("closed", activity::isFinishing);
        assertEquals(activity.getString(R.string.ended_conversation), ShadowToast.getTextOfLatestToast());
    }

    private String addFriend(long id) {
        ActivityController<ConversationActivity> controller = open(ana, id);
        ConversationActivity activity = controller.get();
        click(activity, R.id.add_friend);
        Phone.waitUntil("answer", () -> dialog(activity, SimpleAlertDialog.class) != null);
        assertFalse(activity.findViewById(R.id.add_friend).hasOnClickListeners());
        String shown = message(activity, SimpleAlertDialog.class);
        controller.pause().stop().destroy();
        return shown;
    }

    @Test
    public void addFriendShowsTheServersAnswer() {
        long id = converse(ana, me, "hi");
        assertFalse(open(ana, id, ana.id).get().findViewById(R.id.add_friend).hasOnClickListeners());
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(context.getString(R.string.friend_request_sent), addFriend(id));
        assertEquals(context.getString(R.string.already_sent_friend_request), addFriend(id));
        Phone.call(ana, "POST", API + "accept_friendship_request", json("requester_id", me.id));
        assertEquals(context.getString(R.string.already_friends), addFriend(id));
        Phone.call(ana, "DELETE", API + "remove_friend?friend_id=" + me.id, null);
        Phone.call(ana, "POST", API + "add_friend", json("responder_id", me.id, "conversation_id", id));
        assertEquals(context.getString(R.string.already_received_friend_request), addFriend(id));
    }

    private static ConversationActivity choose(Phone.Account other, long id, int option) {
        ConversationActivity activity = open(other, id).get();
        waitForRows(activity, 1);
        click(activity, R.id.options);
        dialog(activity, ConversationOptionsDialog.class).getView().findViewById(option).performClick();
        return activity;
    }

    private static boolean stored(long id) {
        Realm realm = Realm.getDefaultInstance();
        boolean found = realm.where(Conversation.class).equalTo("id", id).findFirst() != null;
        realm.close();
        return found;
    }

    @Test
    public void optionsBlockReportAndEndAfterConfirming() {
        Phone.Account bob = Phone.newAccount("bob", true, 83), cem = Phone.newAccount("cem", true, 83);
        long withAna = converse(ana, me, "a"), withBob = converse(bob, me, "b"), withCem = converse(cem, me, "c");

        ConversationActivity activity = choose(bob, withBob, R.id.block);
        assertEquals(activity.getString(R.string.block_ask), message(activity, ConfirmationDialog.class));
        confirm(activity);
        Phone.waitUntil("blocked", activity::isFinishing);
        assertEquals(activity.getString(R.string.user_blocked), ShadowToast.getTextOfLatestToast());
        assertFalse(stored(withBob));
        assertEquals(bob.id, Phone.call(me, "GET", API + "blocked_users", null).getAsJsonArray().get(0).getAsJsonObject().get("id").getAsLong());

        ConversationActivity reporting = choose(cem, withCem, R.id.report);
        View reasons = dialog(reporting, ReportDialog.class).getView();
        reasons.findViewById(R.id.scam).performClick();
        reasons.findViewById(R.id.confirm).performClick();
        Phone.waitUntil("reported", reporting::isFinishing);
        assertEquals(reporting.getString(R.string.conversation_complained), ShadowToast.getTextOfLatestToast());
        assertFalse(stored(withCem));
        assertEquals(0, Phone.call(cem, "GET", API + "conversations", null).getAsJsonArray().size());

        ConversationActivity ending = choose(ana, withAna, R.id.end);
        assertEquals(ending.getString(R.string.end_conversation_alert), message(ending, ConfirmationDialog.class));
        confirm(ending);
        Phone.waitUntil("ended", ending::isFinishing);
        assertFalse(stored(withAna));
        assertEquals(0, Phone.call(ana, "GET", API + "conversations", null).getAsJsonArray().size());
    }
}
