package com.lantafen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lantafen.app.AppController;
import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import app.dialog.ConfirmationDialog;
import app.dialog.RecipientsInfoDialog;
import app.dialog.SentPostOptionsDialog;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import support.Phone;

@RunWith(RobolectricTestRunner.class)
public class SentPostsActivityTest {

    public static final String API = "https://chat.example/api/v1/";
    private Phone.Account me;
    private Phone.Account her;

    @Before
    public void signIn() {
        Robolectric.setupContentProvider(PicassoProvider.class);
        Phone.server();
        me = Phone.newAccount("author", true, 160);
        her = Phone.newAccount("recipient", false, 160);
        Phone.signIn(me);
    }

    /** A share made as the account through the multipart endpoint, with one more text part. */
    public static void share(Phone.Account from, String endpoint, String text, byte[] voice, String part, String value) {
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("id", String.valueOf(from.id)).addFormDataPart("auth_token", from.token)
                .addFormDataPart(part, value);
        if (text != null) body.addFormDataPart("text", text);
        if (voice != null) body.addFormDataPart("voice", "0.aac", RequestBody.create(MediaType.get("audio/*"), voice));
        Request request = new Request.Builder().url(API + endpoint).post(body.build())
                .header("uid", String.valueOf(from.id)).header("token", from.token).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            assertEquals(200, response.code());
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private JsonArray shares(String list) {
        return Phone.call(me, "GET", API + list, null).getAsJsonArray();
    }

    private long shareId(int index) {
        return shares("sent_shares").get(index).getAsJsonObject().get("id").getAsLong();
    }

    public static <T extends Fragment> T shown(FragmentActivity activity, Class<T> type) {
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return type.cast(f);
        return null;
    }

    public static View row(Activity activity, int listId, int position) {
        RecyclerView list = activity.findViewById(listId);
        Phone.waitUntil("the list", () -> list.getVisibility() == View.VISIBLE);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    public static void confirm(FragmentActivity activity, int question) {
        View dialog = shown(activity, ConfirmationDialog.class).getView();
        assertEquals(activity.getString(question), ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        dialog.findViewById(R.id.confirm).performClick();
    }

    private static void choose(FragmentActivity activity, View row, int option, int question) {
        row.performClick();
        shown(activity, SentPostOptionsDialog.class).getView().findViewById(option).performClick();
        confirm(activity, question);
    }

    private static int statusIcon(View row, int recipient) {
        RecyclerView recipients = row.findViewById(R.id.rv_recipients);
        View item = recipients.findViewHolderForAdapterPosition(recipient).itemView;
        return shadowOf(((ImageView) item.findViewById(R.id.status)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void sentPostsShowRecipientsAndDownloadEachVoiceOnce() throws IOException {
        Phone.Account him = Phone.newAccount("listener", true, 160);
        share(me, "create_share_directly", "for her", new byte[]{4, 5, 6, 7}, "target_user_id", String.valueOf(her.id));
        JsonObject skip = new JsonObject();
        skip.addProperty("share_id", shareId(0));
        Phone.call(her, "PATCH", API + "skip_share", skip);
        share(me, "create_share", null, new byte[]{1, 2, 3}, "selected_gender", "true");
        File direct = new File(AppController.voicesPath, shareId(1) + ".aac");
        File shared = new File(AppController.voicesPath, shareId(0) + ".aac");

        SentPostsActivity activity = Robolectric.buildActivity(SentPostsActivity.class).setup().get();
        View newest = row(activity, R.id.rv_sent_posts, 0);
        assertEquals(View.GONE, newest.findViewById(R.id.text).getVisibility());
        assertEquals(View.VISIBLE, newest.findViewById(R.id.voice_container).getVisibility());
        RecyclerView recipients = newest.findViewById(R.id.rv_recipients);
        String names = "";
        for (int i = 0; i < recipients.getAdapter().getItemCount(); i++) {
            names += ((TextView) recipients.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.username)).getText() + " ";
            assertEquals(R.drawable.icon_clock_outline, statusIcon(newest, i));
        }
        assertTrue(names.contains(him.username + " "));
        View older = row(activity, R.id.rv_sent_posts, 1);
        assertEquals("for her", ((TextView) older.findViewById(R.id.text)).getText().toString());
        View single = ((RecyclerView) older.findViewById(R.id.rv_recipients)).findViewHolderForAdapterPosition(0).itemView;
        assertEquals(her.username, ((TextView) single.findViewById(R.id.username)).getText().toString());
        assertEquals(R.drawable.icon_close, statusIcon(older, 0));
        assertArrayEquals(new byte[]{4, 5, 6, 7}, Files.readAllBytes(direct.toPath()));
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(shared.toPath()));

        shown(activity, RecipientsInfoDialog.class).getView().findViewById(R.id.okay).performClick();
        activity.findViewById(R.id.show_archived_posts).performClick();
        assertEquals(ArchivedPostsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        Files.write(direct.toPath(), new byte[]{9, 9, 9, 9});
        Files.write(shared.toPath(), new byte[]{0});
        SentPostsActivity again = Robolectric.buildActivity(SentPostsActivity.class).setup().get();
        row(again, R.id.rv_sent_posts, 1);
        assertNull(shown(again, RecipientsInfoDialog.class));
        assertArrayEquals(new byte[]{9, 9, 9, 9}, Files.readAllBytes(direct.toPath()));
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(shared.toPath()));
    }

    @Test
    public void sentPostsAreArchivedAndDeletedAfterConfirming() {
        AppController.preferences.edit().putBoolean("recipients_info_dialog_is_displayed", true).apply();
        share(me, "create_share_directly", "delete me", null, "target_user_id", String.valueOf(her.id));
        share(me, "create_share_directly", "archive me", null, "target_user_id", String.valueOf(her.id));
        long archived = shareId(0);
        SentPostsActivity activity = Robolectric.buildActivity(SentPostsActivity.class).setup().get();

        choose(activity, row(activity, R.id.rv_sent_posts, 0), R.id.archive, R.string.archive_ask);
        View left = row(activity, R.id.rv_sent_posts, 0);
        assertEquals("delete me", ((TextView) left.findViewById(R.id.text)).getText().toString());
        assertEquals(archived, shares("archived_shares").get(0).getAsJsonObject().get("id").getAsLong());
        assertEquals(1, Phone.call(her, "GET", API + "received_shares", null).getAsJsonArray().size());

        choose(activity, left, R.id.delete, R.string.delete_ask);
        Phone.waitUntil("the empty list", () -> activity.findViewById(R.id.no_data_alert).getVisibility() == View.VISIBLE);
        assertEquals(0, shares("sent_shares").size());
    }

    @Test
    public void archivedPostsAreListedAndDeletedAfterConfirming() {
        share(me, "create_share_directly", "old news", null, "target_user_id", String.valueOf(her.id));
        JsonObject archive = new JsonObject();
        archive.addProperty("share_id", shareId(0));
        Phone.call(me, "PATCH", API + "archive_share", archive);
        ArchivedPostsActivity activity = Robolectric.buildActivity(ArchivedPostsActivity.class).setup().get();

        View post = row(activity, R.id.rv_archived_posts, 0);
        assertEquals("old news", ((TextView) post.findViewById(R.id.text)).getText().toString());
        post.performClick();
        assertEquals(View.GONE, shown(activity, SentPostOptionsDialog.class).getView().findViewById(R.id.archive).getVisibility());
        shown(activity, SentPostOptionsDialog.class).dismiss();
        choose(activity, post, R.id.delete, R.string.delete_ask);
        Phone.waitUntil("the empty list", () -> activity.findViewById(R.id.no_data_alert).getVisibility() == View.VISIBLE);
        assertEquals(0, shares("archived_shares").size());
    }
}
