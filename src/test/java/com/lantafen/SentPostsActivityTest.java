/*
 * Robolectric tests drive SentPostsActivity and ArchivedPostsActivity against the test server
 * reached through the support Phone helpers. Each test signs in a fresh author, creates shares
 * through the API, then builds the screen and inspects its rows, dialogs and downloaded voice
 * files. The private helpers read the author's share lists back from the server, open a row's
 * options dialog and confirm a choice, and fetch recipient rows nested inside a post row. Share
 * lists come back newest first, so index 0 is the share created last.
 */
package com.lantafen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.Phone.V1;
import static support.Phone.share;
import static support.Screens.row;
import static support.Screens.shown;
import static support.Screens.text;

import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.gson.JsonArray;
import com.lantafen.app.AppController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import app.dialog.ConnectionErrorDialog;
import app.dialog.RecipientsInfoDialog;
import app.dialog.SentPostOptionsDialog;
import support.Phone;
import support.Screens;

@RunWith(RobolectricTestRunner.class)
public class SentPostsActivityTest {

    /**
     * The signed-in author whose sent and archived shares the tests list.
     */
    private Phone.Account me;
    /**
     * A second account used as the direct target of the author's shares.
     */
    private Phone.Account her;

    @Before
    public void signIn() {
        Phone.freshApp();
        me = Phone.newAccount("author", true, 160);
        her = Phone.newAccount("recipient", false, 160);
        Phone.signIn(me);
    }

    @Test
    public void aVoiceThatCannotBeDecodedLeavesItsPostIdle() {
        // Presets the recipients-info flag so that dialog, which a first visit shows as the
        // recipients test checks, does not cover the list.
        AppController.preferences.edit().putBoolean("recipients_info_dialog_is_displayed", true).apply();
        // Three bytes that are not an audio stream, so playback of this voice cannot start.
        share(me, "create_share_directly", null, new byte[]{1, 2, 3}, "target_user_id", her.id);
        View post = row(Robolectric.buildActivity(SentPostsActivity.class).setup().get(), R.id.rv_sent_posts, 0);
        post.findViewById(R.id.play_pause_voice).performClick();
        // After the failed start, a second click must still leave the post idle with its seek bar
        // disabled.
        post.findViewById(R.id.play_pause_voice).performClick();
        assertFalse(post.findViewById(R.id.seek_bar).isEnabled());
    }

    private JsonArray shares(String list) {
        return Phone.call(me, "GET", V1 + list, null).getAsJsonArray();
    }

    /**
     * Since the list is newest first, index 0 is the latest share and index 1 the one before it.
     */
    private long shareId(int index) {
        return shares("sent_shares").get(index).getAsJsonObject().get("id").getAsLong();
    }

    /**
     * Clicking the row opens SentPostOptionsDialog, and the chosen option asks the question given
     * by its string resource, which Screens.confirm accepts.
     */
    private static void choose(FragmentActivity activity, View row, int option, int question) {
        row.performClick();
        shown(activity, SentPostOptionsDialog.class).getView().findViewById(option).performClick();
        Screens.confirm(activity, question);
    }

    private static View recipient(View post, int position) {
        // findViewHolderForAdapterPosition yields a holder only for a laid-out item, so the nested
        // recipient list must already be bound.
        return ((RecyclerView) post.findViewById(R.id.rv_recipients)).findViewHolderForAdapterPosition(position).itemView;
    }

    private static int statusIcon(View post, int position) {
        // Returns the drawable resource id Robolectric recorded for the status image, so it can be
        // compared with R.drawable constants.
        return shadowOf(((ImageView) recipient(post, position).findViewById(R.id.status)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void sentPostsShowRecipientsAndDownloadEachVoiceOnce() throws IOException {
        Phone.Account him = Phone.newAccount("listener", true, 160);
        share(me, "create_share_directly", "for her", new byte[]{4, 5, 6, 7}, "target_user_id", her.id);
        // She skips the direct share, which the older row later shows with a close icon, while the
        // unanswered second share shows clock icons.
        Phone.call(her, "PATCH", V1 + "skip_share", Phone.json("share_id", shareId(0)));
        // This share has no text and no single target; the listener account made above is expected
        // among its recipients.
        share(me, "create_share", null, new byte[]{1, 2, 3}, "selected_gender", "true");
        // After two shares the direct one is index 1 and the second one index 0.
        File direct = new File(AppController.voicesPath, shareId(1) + ".aac");
        File shared = new File(AppController.voicesPath, shareId(0) + ".aac");

        SentPostsActivity activity = Robolectric.buildActivity(SentPostsActivity.class).setup().get();
        View newest = row(activity, R.id.rv_sent_posts, 0);
        // A post without text hides the text view and shows only its voice.
        assertEquals(View.GONE, newest.findViewById(R.id.text).getVisibility());
        assertEquals(View.VISIBLE, newest.findViewById(R.id.voice_container).getVisibility());
        RecyclerView recipients = newest.findViewById(R.id.rv_recipients);
        String names = "";
        for (int i = 0; i < recipients.getAdapter().getItemCount(); i++) {
            names += text(recipient(newest, i), R.id.username) + " ";
            assertEquals(R.drawable.icon_clock_outline, statusIcon(newest, i));
        }
        assertTrue(names.contains(him.username + " "));
        View older = row(activity, R.id.rv_sent_posts, 1);
        assertEquals("for her", text(older, R.id.text));
        assertEquals(her.username, text(recipient(older, 0), R.id.username));
        assertEquals(R.drawable.icon_close, statusIcon(older, 0));
        assertArrayEquals(new byte[]{4, 5, 6, 7}, Files.readAllBytes(direct.toPath()));
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(shared.toPath()));

        shown(activity, RecipientsInfoDialog.class).getView().findViewById(R.id.okay).performClick();
        activity.findViewById(R.id.show_archived_posts).performClick();
        Screens.started(activity, ArchivedPostsActivity.class);

        // The direct file keeps its length of four bytes with new content, while the shared file
        // shrinks from three bytes to one.
        Files.write(direct.toPath(), new byte[]{9, 9, 9, 9});
        Files.write(shared.toPath(), new byte[]{0});
        SentPostsActivity again = Robolectric.buildActivity(SentPostsActivity.class).setup().get();
        // Binds the older row too, so both posts' voices are handled before the checks.
        row(again, R.id.rv_sent_posts, 1);
        // Clicking okay on the first visit keeps the dialog from coming back.
        assertNull(shown(again, RecipientsInfoDialog.class));
        // The same-length file stays as written and the one-byte file is fetched again with its
        // three original bytes, so only the file whose length changed is downloaded again.
        assertArrayEquals(new byte[]{9, 9, 9, 9}, Files.readAllBytes(direct.toPath()));
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(shared.toPath()));
    }

    @Test
    public void sentPostsAreArchivedAndDeletedAfterConfirming() {
        AppController.preferences.edit().putBoolean("recipients_info_dialog_is_displayed", true).apply();
        share(me, "create_share_directly", "delete me", null, "target_user_id", her.id);
        share(me, "create_share_directly", "archive me", null, "target_user_id", her.id);
        // Index 0 is the later "archive me" share.
        long archived = shareId(0);
        // Taken before the screen opens, so the final check counts only this test's archive and
        // delete.
        int ads = InterstitialAd.timesShown();
        SentPostsActivity activity = Robolectric.buildActivity(SentPostsActivity.class).setup().get();

        choose(activity, row(activity, R.id.rv_sent_posts, 0), R.id.archive, R.string.archive_ask);
        View left = row(activity, R.id.rv_sent_posts, 0);
        assertEquals("delete me", text(left, R.id.text));
        // Archiving moves the share to the author's archived list, and the recipient is left with
        // one received share, not two.
        assertEquals(archived, shares("archived_shares").get(0).getAsJsonObject().get("id").getAsLong());
        assertEquals(1, Phone.call(her, "GET", V1 + "received_shares", null).getAsJsonArray().size());

        choose(activity, left, R.id.delete, R.string.delete_ask);
        // Deletion finishes asynchronously, so the test waits for the empty-list alert before
        // checking the server.
        Phone.waitUntil("the empty list", () -> activity.findViewById(R.id.no_data_alert).getVisibility() == View.VISIBLE);
        assertEquals(0, shares("sent_shares").size());
        // One interstitial is expected for each of the two confirmed actions.
        assertEquals(ads + 2, InterstitialAd.timesShown());
    }

    @Test
    public void sentPostsAreListedWhenAVoiceCannotBeDownloaded() {
        AppController.preferences.edit().putBoolean("recipients_info_dialog_is_displayed", true).apply();
        share(me, "create_share_directly", "spoken", new byte[]{1, 2}, "target_user_id", her.id);
        // The test server answers the only share's voice URL with status 500, so its download
        // fails.
        Phone.server().fault(shares("sent_shares").get(0).getAsJsonObject().get("voice").getAsString(), 500);
        SentPostsActivity activity = Robolectric.buildActivity(SentPostsActivity.class).setup().get();

        // The failed download brings up ConnectionErrorDialog, yet the row with the share's text
        // is still listed.
        Screens.waitFor(activity, ConnectionErrorDialog.class);
        assertEquals("spoken", text(row(activity, R.id.rv_sent_posts, 0), R.id.text));
    }

    @Test
    public void archivedPostsAreListedAndDeletedAfterConfirming() {
        share(me, "create_share_directly", "old news", null, "target_user_id", her.id);
        // Archived through the API so the share appears only in the archived list.
        Phone.call(me, "PATCH", V1 + "archive_share", Phone.json("share_id", shareId(0)));
        ArchivedPostsActivity activity = Robolectric.buildActivity(ArchivedPostsActivity.class).setup().get();

        View post = row(activity, R.id.rv_archived_posts, 0);
        assertEquals("old news", text(post, R.id.text));
        post.performClick();
        // On an archived post the options dialog hides the archive option.
        assertEquals(View.GONE, shown(activity, SentPostOptionsDialog.class).getView().findViewById(R.id.archive).getVisibility());
        // Dismissed first because choose clicks the row again and opens a fresh options dialog.
        shown(activity, SentPostOptionsDialog.class).dismiss();
        choose(activity, post, R.id.delete, R.string.delete_ask);
        Phone.waitUntil("the empty list", () -> activity.findViewById(R.id.no_data_alert).getVisibility() == View.VISIBLE);
        assertEquals(0, shares("archived_shares").size());
    }
}
