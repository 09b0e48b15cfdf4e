/*
 * Drives the received-posts tab of MainActivity end to end against the Phone test server. Each
 * test signs in a fresh reader, has other accounts share posts directly to that reader, opens the
 * tab through a target_screen extra, and then taps rows and dialogs. Helpers cover the repeated
 * steps: creating a sender and sharing, opening the tab, picking an entry from a post's options
 * dialog, reading the play button's icon, reading the server-side recipient status of a sender's
 * share, and waiting for the empty-list alert. Every test sends its shares before opening the tab,
 * so the tab is built with them in place.
 */
package app.browse;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static support.Phone.V1;
import static support.Phone.share;
import static support.Screens.confirm;
import static support.Screens.row;
import static support.Screens.shown;
import static support.Screens.text;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;

import androidx.viewpager2.widget.ViewPager2;

import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.gson.JsonObject;
import com.lantafen.ConversationActivity;
import com.lantafen.MainActivity;
import com.lantafen.R;
import com.lantafen.ShowProfileActivity;
import com.lantafen.app.AppController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

import app.dialog.ConnectionErrorDialog;
import app.dialog.PremiumAdDialog;
import app.dialog.ReceivedPostOptionsDialog;
import app.dialog.ReportDialog;
import model.Conversation;
import model.UserProfile;
import navigation.TargetScreen;
import support.Phone;
import support.Screens;

@RunWith(RobolectricTestRunner.class)
public class ReceivedPostsFragmentTest {

    /**
     * The signed-in reader: every share from sends is addressed to its id, and server calls made
     * as the reader use it.
     */
    private Phone.Account me;

    @Before
    public void signIn() {
        // Runs before the account is created, so the new account is made against the app state
        // this call sets up.
        Phone.freshApp();
        me = Phone.newAccount("reader", true, 170);
        Phone.signIn(me);
    }

    @Test
    public void aVoiceThatCannotBeDecodedLeavesItsPostIdle() {
        // Three bytes with no media info provider set give the player nothing to play. After two
        // taps the post must still show the play icon and keep its seek bar disabled.
        sends("mumbler", "listen", new byte[]{1, 2, 3});
        View post = row(openTab(), R.id.rv_received_posts, 0);
        post.findViewById(R.id.play_pause_voice).performClick();
        post.findViewById(R.id.play_pause_voice).performClick();
        assertEquals(R.drawable.icon_play, icon(post));
        assertFalse(post.findViewById(R.id.seek_bar).isEnabled());
    }

    private Phone.Account sends(String name, String text, byte[] voice) {
        Phone.Account sender = Phone.newAccount(name, false, 170);
        // Shares straight to the reader; the trailing arguments go in key and value pairs, here
        // naming the target user. The voice may be null for a text-only post.
        share(sender, "create_share_directly", text, voice, "target_user_id", me.id);
        return sender;
    }

    private static MainActivity openTab() {
        Intent intent = new Intent().putExtra("target_screen", TargetScreen.RECEIVED_POSTS);
        // setup() takes the activity through create, start and resume, so the tab's rows can be
        // looked up as soon as this returns.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static void option(MainActivity activity, View post, int option) {
        post.findViewById(R.id.options).performClick();
        // The options dialog is looked up as a shown fragment after the tap, and the chosen entry
        // is clicked inside its view.
        shown(activity, ReceivedPostOptionsDialog.class).getView().findViewById(option).performClick();
    }

    private static int icon(View post) {
        // Returns the resource id the current drawable was created from, so tests can assert
        // icon_play or icon_pause by id.
        return shadowOf(((ImageView) post.findViewById(R.id.play_pause_voice)).getDrawable()).getCreatedFromResId();
    }

    private static int recipientStatus(Phone.Account sender) {
        // Each sender in these tests has exactly one share with one recipient, so index 0 at both
        // levels is the share sent to the reader.
        JsonObject share = Phone.call(sender, "GET", V1 + "sent_shares", null).getAsJsonArray().get(0).getAsJsonObject();
        return share.getAsJsonArray("recipients").get(0).getAsJsonObject().get("status").getAsInt();
    }

    private static void waitForEmptyList(MainActivity activity) {
        // Polls until the no_data_alert view is visible, which these tests take as the sign that
        // the last row has left the list.
        Phone.waitUntil("no posts", () -> activity.findViewById(R.id.no_data_alert).getVisibility() == View.VISIBLE);
    }

    @Test
    public void receivedPostsShowWithTheirVoicesThatPlayPauseAndSeek() throws IOException {
        Phone.Account sender = sends("singer", "listen", new byte[]{1, 2, 3, 4, 5});
        // Every media source reports a 5000 ms duration, so playback has a fixed end for the seek
        // bar to run into.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        MainActivity activity = openTab();

        View post = row(activity, R.id.rv_received_posts, 0);
        assertEquals(sender.username, text(post, R.id.username));
        assertEquals("listen", text(post, R.id.text));
        assertEquals(View.VISIBLE, post.findViewById(R.id.voice_container).getVisibility());
        // The local voice file is named after the share id the server assigns, so that id is read
        // back from received_shares to build the expected path.
        long id = Phone.call(me, "GET", V1 + "received_shares", null).getAsJsonArray().get(0).getAsJsonObject().get("id").getAsLong();
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5}, Files.readAllBytes(new File(AppController.voicesPath, id + ".aac").toPath()));

        SeekBar seekBar = post.findViewById(R.id.seek_bar);
        assertFalse(seekBar.isEnabled());
        post.findViewById(R.id.play_pause_voice).performClick();
        assertEquals(R.drawable.icon_pause, icon(post));
        // Advancing the main looper by 1000 ms moves both the simulated player and the progress
        // updates, giving progress 1000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(1000, seekBar.getProgress());
        // Simulates a user drag to 4000 (fromUser true); 500 ms more of playback gives 4000 + 500
        // = 4500.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(4500, seekBar.getProgress());
        post.findViewById(R.id.play_pause_voice).performClick();
        assertEquals(R.drawable.icon_play, icon(post));
        // While the voice is paused, the looper advances but progress stays at 4500.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(4500, seekBar.getProgress());
        post.findViewById(R.id.play_pause_voice).performClick();
        // Resuming from 4500 with 1000 ms more passes the 5000 ms end, so playback completes:
        // progress resets to 0, the seek bar is disabled again and the icon returns to play.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(0, seekBar.getProgress());
        assertFalse(seekBar.isEnabled());
        assertEquals(R.drawable.icon_play, icon(post));
    }

    @Test
    public void skippedBlockedAndReportedPostsLeaveTheList() {
        Phone.Account first = sends("first", "report me", null);
        Phone.Account second = sends("second", "block me", null);
        Phone.Account third = sends("third", "skip me", null);
        sends("fourth", "skip me too", null);
        MainActivity activity = openTab();
        // The interstitial show count is global, so it is read here as a baseline and each skip is
        // expected to add one.
        int ads = InterstitialAd.timesShown();

        // Rows appear in reverse of send order, so row 0 starts as the fourth post. Skipping it
        // reveals "skip me", and skipping that reveals "block me".
        for (String next : new String[] {"skip me", "block me"}) {
            row(activity, R.id.rv_received_posts, 0).findViewById(R.id.skip).performClick();
            confirm(activity, R.string.skip_alert);
            assertEquals(next, text(row(activity, R.id.rv_received_posts, 0), R.id.text));
        }
        // The third sender's share, the second one skipped, has recipient status 2 on the server;
        // the reported share at the end is expected to show the same value.
        assertEquals(2, recipientStatus(third));
        assertEquals(ads + 2, InterstitialAd.timesShown());

        option(activity, row(activity, R.id.rv_received_posts, 0), R.id.block_user);
        confirm(activity, R.string.block_ask);
        // The block completes asynchronously, so the test waits for its toast before checking that
        // the blocked sender's post is gone and that the sender is the reader's first blocked
        // user.
        Phone.waitUntil("the blocked toast", () -> activity.getString(R.string.user_blocked).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("report me", text(row(activity, R.id.rv_received_posts, 0), R.id.text));
        assertEquals(second.id, Phone.call(me, "GET", V1 + "blocked_users", null).getAsJsonArray().get(0).getAsJsonObject().get("id").getAsLong());

        option(activity, row(activity, R.id.rv_received_posts, 0), R.id.report);
        View report = shown(activity, ReportDialog.class).getView();
        // Confirming with no reason selected only shows the report_alert toast. Picking the scam
        // reason and confirming again submits the report.
        report.findViewById(R.id.confirm).performClick();
        assertEquals(activity.getString(R.string.report_alert), ShadowToast.getTextOfLatestToast());
        ((RadioButton) report.findViewById(R.id.scam)).setChecked(true);
        report.findViewById(R.id.confirm).performClick();
        // With the first post reported, none of the four rows remain, so the empty-list alert
        // appears.
        waitForEmptyList(activity);
        assertEquals(activity.getString(R.string.post_reported), ShadowToast.getTextOfLatestToast());
        assertEquals(2, recipientStatus(first));
    }

    @Test
    public void aPostOpensTheSenderProfileAndStartsAConversationOnce() {
        Phone.Account sender = sends("talker", "let us talk", null);
        MainActivity activity = openTab();
        View post = row(activity, R.id.rv_received_posts, 0);

        // Two routes open the same profile screen, tapping the sender info and the show_profile
        // option. Both pass the sender as a serialized UserProfile under "user".
        post.findViewById(R.id.info_container).performClick();
        Intent profile = Screens.started(activity, ShowProfileActivity.class);
        assertEquals(sender.id, ((UserProfile) profile.getSerializableExtra("user")).getId());
        option(activity, post, R.id.show_profile);
        assertEquals(sender.username, ((UserProfile) shadowOf(activity).getNextStartedActivity().getSerializableExtra("user")).getUsername());

        // Makes the server refuse create_conversation for the reader; the tab answers by showing
        // the premium advert on slide 2.
        Phone.server().refuse(me.id, "/api/v1/create_conversation", true);
        post.findViewById(R.id.start_a_conversation).performClick();
        Phone.waitUntil("the premium advert", () -> shown(activity, PremiumAdDialog.class) != null);
        assertEquals(2, ((ViewPager2) shown(activity, PremiumAdDialog.class).getView().findViewById(R.id.vp_premium_ad)).getCurrentItem());
        shown(activity, PremiumAdDialog.class).dismiss();
        // With the refusal lifted, the same button opens ConversationActivity for the sender, and
        // the sender's share then has recipient status 1.
        Phone.server().refuse(me.id, "/api/v1/create_conversation", false);
        post.findViewById(R.id.start_a_conversation).performClick();
        Phone.waitUntil("the conversation", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chat = Screens.started(activity, ConversationActivity.class);
        Conversation conversation = (Conversation) chat.getSerializableExtra("conversation");
        assertEquals(sender.id, conversation.getUserId());
        assertEquals(sender.username, conversation.getUsername());
        assertEquals(1, recipientStatus(sender));

        // A second tap on the same post shows the post_has_just_been_deleted toast and empties the
        // list, so a conversation starts only once per post.
        post.findViewById(R.id.start_a_conversation).performClick();
        waitForEmptyList(activity);
        assertEquals(activity.getString(R.string.post_has_just_been_deleted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailedVoiceDownloadIsFetchedAgainOnReturn() {
        sends("singer", "listen", new byte[]{1, 2, 3});
        String voice = Phone.call(me, "GET", V1 + "received_shares", null).getAsJsonArray().get(0).getAsJsonObject().get("voice").getAsString();
        // The voice URL from received_shares answers 500, so loading the tab ends in a
        // ConnectionErrorDialog.
        Phone.server().fault(voice, 500);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("target_screen", TargetScreen.RECEIVED_POSTS)).setup();
        Screens.waitFor(main.get(), ConnectionErrorDialog.class);
        Phone.server().fault(voice, null);
        // Clearing the fault and cycling pause and resume is expected to fetch the voice again and
        // show the post.
        main.pause().resume();
        assertEquals("listen", text(row(main.get(), R.id.rv_received_posts, 0), R.id.text));
    }
}
