/*
 * Tests SendPostActivity end to end: text, voice and image posts, the checks that stop a post,
 * direct posts and the filters intro. Extra Phone accounts act as receivers, and the server's
 * received_shares and sent_shares lists show where each post landed. signIn marks the intro as
 * seen and stores fixed filter values; tests that need the intro clear the flag again. Voice tests
 * reach the activity's private recorder through reflection in press and write VOICE into its
 * output file, giving the recording a known size.
 */
package com.lantafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.Phone.V1;
import static support.Screens.shown;

import android.Manifest;
import android.content.Intent;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lantafen.app.AppController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.Util;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import app.dialog.ConnectionErrorDialog;
import app.dialog.PostNotSentDialog;
import app.dialog.PreviewImageDialog;
import dialog.FiltersIntroDialog;
import model.UserProfile;
import support.Phone;
import support.Screens;

@RunWith(RobolectricTestRunner.class)
public class SendPostActivityTest {

    /**
     * Bytes used as the recorded voice; only their length is checked, against voice_size on the
     * receiving side.
     */
    private static final byte[] VOICE = {7, 7, 7, 7, 7, 7};

    private Phone.Account me;

    @Before
    public void signIn() {
        Phone.freshApp();
        me = Phone.newAccount("poster", true, 150);
        Phone.signIn(me);
        AppController.preferences.edit().putBoolean("filters_are_introduced", true)
                .putInt("selected_gender", 2).putBoolean("selected_pp_status", false).apply();
    }

    private static SendPostActivity open(Intent intent) {
        return Robolectric.buildActivity(SendPostActivity.class, intent).setup().get();
    }

    /**
     * A send counts as successful only when the activity finishes, starts SentPostsActivity and
     * toasts the created message.
     */
    private static void sendAndWaitForSentPosts(SendPostActivity activity) {
        activity.findViewById(R.id.send).performClick();
        Phone.waitUntil("the sent posts screen", activity::isFinishing);
        Screens.started(activity, SentPostsActivity.class);
        assertEquals(activity.getString(R.string.sharing_created), ShadowToast.getTextOfLatestToast());
    }

    /**
     * The account's received posts, read from the V1 received_shares endpoint as a JSON array.
     */
    private static JsonArray received(Phone.Account account) {
        return Phone.call(account, "GET", V1 + "received_shares", null).getAsJsonArray();
    }

    /**
     * Matches the serialized text field, so it finds an exact text value anywhere in the received
     * list.
     */
    private static boolean got(Phone.Account account, String text) {
        return received(account).toString().contains("\"text\":\"" + text + "\"");
    }

    private static void touch(View view, int action) {
        // A single-pointer event at x 1, y 1 with down time and event time both now, delivered
        // through the view's normal touch dispatch.
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 1, 1, 0));
    }

    /** Presses the record button; the microphone records into the file the app gave its recorder. */
    private static ShadowMediaRecorder press(SendPostActivity activity) throws Exception {
        // The down touch comes first so the recorder field read next holds the recorder for this
        // press.
        touch(activity.findViewById(R.id.add_voice), MotionEvent.ACTION_DOWN);
        Field field = SendPostActivity.class.getDeclaredField("recorder");
        field.setAccessible(true);
        ShadowMediaRecorder recorder = shadowOf((MediaRecorder) field.get(activity));
        Files.write(new File(recorder.getOutputPath()).toPath(), VOICE);
        return recorder;
    }

    @Test
    public void textPostGoesToUsersMatchingTheFiltersEveryNewScreenReads() {
        // her and elsewhere differ only in the last argument; him differs from her in the second.
        Phone.Account her = Phone.newAccount("reader", false, 151);
        Phone.Account him = Phone.newAccount("other", true, 151);
        Phone.Account elsewhere = Phone.newAccount("far", false, 152);
        // A country list stored for a non-premium user is not applied: elsewhere still receives,
        // and the preference is reset to an empty array after sending.
        AppController.preferences.edit().putString("selected_countries_ids", "[3]").apply();
        SendPostActivity activity = open(new Intent());
        assertNull(shown(activity, FiltersIntroDialog.class));
        ((TextView) activity.findViewById(R.id.text)).setText("  hello there ");
        assertEquals("14/1000", Screens.text(activity, R.id.text_length));
        sendAndWaitForSentPosts(activity);
        assertTrue(got(her, "hello there"));
        // him receives nothing under the selected_gender and selected_pp_status values stored in
        // signIn.
        assertFalse(got(him, "hello there"));
        assertTrue(got(elsewhere, "hello there"));
        assertEquals("[]", AppController.preferences.getString("selected_countries_ids", null));

        // As premium, the list [151] and the age range apply, so the account created with 151
        // receives and the one with 152 does not.
        AppController.preferences.edit().putBoolean("premium", true)
                .putString("selected_countries_ids", "[151]").putString("selected_age_range", "[18, 40]").apply();
        SendPostActivity premium = open(new Intent());
        ((TextView) premium.findViewById(R.id.text)).setText("nearby");
        sendAndWaitForSentPosts(premium);
        assertTrue(got(her, "nearby"));
        assertFalse(got(elsewhere, "nearby"));
    }

    @Test
    public void emptyTooLongAndUnmatchedPostsAreNotSent() {
        // An age range of 90 to 99 matches no account here, which drives the last case of this
        // test.
        AppController.preferences.edit().putBoolean("premium", true).putString("selected_age_range", "[90, 99]").apply();
        SendPostActivity activity = open(new Intent());
        TextView text = activity.findViewById(R.id.text);

        // Whitespace only counts as empty, so the text is trimmed before this check.
        text.setText("   ");
        activity.findViewById(R.id.send).performClick();
        assertEquals(activity.getString(R.string.post_cannot_be_empty), Screens.alert(activity));

        // 1001 characters, one past the counter's 1000, is refused with an alert.
        char[] tooLong = new char[1001];
        Arrays.fill(tooLong, 'a');
        text.setText(new String(tooLong));
        activity.findViewById(R.id.send).performClick();
        assertEquals(activity.getString(R.string.share_text_max_alert), Screens.alert(activity));

        text.setText("nobody is that old");
        activity.findViewById(R.id.send).performClick();
        // With no matching receiver, PostNotSentDialog shows while the filters button animates.
        // okay stops the animation, the screen stays open and sent_shares stays empty.
        Phone.waitUntil("the post-not-sent notice", () -> shown(activity, PostNotSentDialog.class) != null);
        View filters = activity.findViewById(R.id.filters);
        assertNotNull(filters.getAnimation());
        shown(activity, PostNotSentDialog.class).getView().findViewById(R.id.okay).performClick();
        assertNull(filters.getAnimation());
        assertFalse(activity.isFinishing());
        assertEquals(0, Phone.call(me, "GET", V1 + "sent_shares", null).getAsJsonArray().size());
    }

    @Test
    public void voiceIsRecordedWhileHeldPlayedSeekedDeletedAndSent() throws Exception {
        Phone.Account her = Phone.newAccount("listener", false, 150);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Every MediaPlayer reports a 5000 ms duration, which becomes the seek bar's maximum.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        SendPostActivity activity = open(new Intent());
        View record = activity.findViewById(R.id.add_voice);
        View voice = activity.findViewById(R.id.voice_container);

        ShadowMediaRecorder recorder = press(activity);
        // Releasing at once gives a too-short recording: the toast shows, the voice block stays
        // hidden, the file is deleted and the recorder released.
        touch(record, MotionEvent.ACTION_UP);
        assertEquals(activity.getString(R.string.voice_is_too_short), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, voice.getVisibility());
        assertFalse(new File(recorder.getOutputPath()).exists());
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());

        recorder = press(activity);
        // The max-duration info counts as a finished recording, so the immediate release keeps the
        // voice, shows its block and hides the record button.
        recorder.getInfoListener().onInfo(null, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
        touch(record, MotionEvent.ACTION_UP);
        assertEquals(View.VISIBLE, voice.getVisibility());
        assertEquals(View.GONE, record.getVisibility());

        activity.findViewById(R.id.play_voice).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause_voice).getVisibility());
        // Progress follows the main looper clock: 1000 ms idle gives 1000, and a seek to 3000 plus
        // 500 ms gives 3500.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        SeekBar seekBar = activity.findViewById(R.id.seek_bar);
        assertEquals(5000, seekBar.getMax());
        assertEquals(1000, seekBar.getProgress());
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(3500, seekBar.getProgress());
        // Pausing shows play again and freezes progress, so another 1000 ms still leaves 3500.
        activity.findViewById(R.id.pause_voice).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play_voice).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(3500, seekBar.getProgress());
        // Delete removes the recorded file and brings the record button back.
        activity.findViewById(R.id.delete_voice).performClick();
        assertEquals(View.GONE, voice.getVisibility());
        assertEquals(View.VISIBLE, record.getVisibility());
        assertFalse(new File(recorder.getOutputPath()).exists());

        press(activity);
        TextView chronometer = activity.findViewById(R.id.cronometer);
        // Waiting until the chronometer reads 00:03 makes this recording long enough to pass the
        // too-short check.
        Phone.waitUntil("four seconds of recording", () -> chronometer.getText().toString().equals("00:03"));
        touch(record, MotionEvent.ACTION_UP);
        assertEquals(View.VISIBLE, voice.getVisibility());
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1000, true);
        activity.findViewById(R.id.play_voice).performClick();
        // The fault makes create_share answer 500, so sending shows ConnectionErrorDialog. The
        // playback started just before is stopped, with play shown again.
        Phone.server().fault("/api/v1/create_share", 500);
        activity.findViewById(R.id.send).performClick();
        Screens.waitFor(activity, ConnectionErrorDialog.class);
        assertEquals(View.GONE, activity.findViewById(R.id.pause_voice).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play_voice).getVisibility());
        // Null clears the fault so the same voice can be sent.
        Phone.server().fault("/api/v1/create_share", null);
        sendAndWaitForSentPosts(activity);

        JsonObject share = received(her).get(0).getAsJsonObject();
        // A voice-only post arrives with a JSON null text and voice_size equal to VOICE's length,
        // six bytes.
        assertTrue(share.get("text").isJsonNull());
        assertEquals(VOICE.length, share.get("voice_size").getAsInt());
    }

    /** A recorder whose output cannot be opened: prepare fails, and start without a prepare throws. */
    @Implements(MediaRecorder.class)
    public static class UnpreparableRecorder extends ShadowMediaRecorder {
        @Implementation
        protected void prepare() {
            // sneakyThrow lets the checked IOException escape prepare, whose signature here
            // declares none.
            throw Util.sneakyThrow(new IOException("no space left"));
        }

        @Implementation
        protected void start() {
            // start fails too, so nothing records even when prepare's failure is caught.
            throw new IllegalStateException();
        }
    }

    @Test
    @Config(shadows = UnpreparableRecorder.class)
    public void recorderThatCannotBePreparedRecordsNothing() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        SendPostActivity activity = open(new Intent());
        View record = activity.findViewById(R.id.add_voice);
        touch(record, MotionEvent.ACTION_DOWN);
        // The prepare failure surfaces as this toast, and the chronometer block never appears.
        assertEquals("Media player prepare error!", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.cronometer_container).getVisibility());
        touch(record, MotionEvent.ACTION_UP);
        // After release the record button stays visible.
        assertEquals(View.VISIBLE, record.getVisibility());
    }

    @Test
    public void recreatingTheScreenReleasesTheRecordingAndKeepsTheCameraPhoto() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        ActivityController<SendPostActivity> screen = Robolectric.buildActivity(SendPostActivity.class, new Intent()).setup();
        ShadowMediaRecorder recorder = press(screen.get());
        // Recreating while recording releases the recorder of the old instance.
        screen.recreate();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());

        Phone.installCamera();
        // The capture intent comes from the old instance and is answered on the recreated one. The
        // preview still shows, so the photo result survives recreation.
        screen.get().findViewById(R.id.add_image_from_camera).performClick();
        Intent capture = shadowOf(screen.get()).getNextStartedActivity();
        screen.recreate();
        Screens.answerImage(screen.get(), capture, 500, 500);
        assertNotNull(shown(screen.get(), PreviewImageDialog.class));
    }

    @Test
    public void imagesFromGalleryAndCameraArePreviewedAndSent() throws Exception {
        Phone.Account her = Phone.newAccount("viewer", false, 150);
        SendPostActivity activity = open(new Intent());
        View preview = activity.findViewById(R.id.image_container);

        activity.findViewById(R.id.add_image_from_gallery).performClick();
        // The gallery uses ACTION_PICK; answerImage answers that intent with an image of the given
        // width and height.
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Screens.answerImage(activity, pick, 200, 300);
        // A 200x300 image is refused as too small; 400x300 is accepted and previewed.
        assertEquals(activity.getString(R.string.very_small_photo), Screens.alert(activity));
        Screens.answerImage(activity, pick, 400, 300);
        // Confirming the preview shows the image block and hides the camera button; close_image
        // hides the block again.
        shown(activity, PreviewImageDialog.class).getView().findViewById(R.id.okay).performClick();
        assertEquals(View.VISIBLE, preview.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.add_image_from_camera).getVisibility());
        activity.findViewById(R.id.close_image).performClick();
        assertEquals(View.GONE, preview.getVisibility());

        // Without the camera permission the click only requests it. After the grant and
        // installCamera, the next click starts the capture.
        activity.findViewById(R.id.add_image_from_camera).performClick();
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Phone.installCamera();
        activity.findViewById(R.id.add_image_from_camera).performClick();
        Intent capture = shadowOf(activity).getNextStartedActivity();
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // A file is written under imagesPath with the name the capture intent asked for, so the
        // result points to an existing file.
        Files.write(new File(AppController.imagesPath, output.getLastPathSegment()).toPath(), new byte[]{1});
        Screens.answerImage(activity, capture, 500, 500);
        shown(activity, PreviewImageDialog.class).getView().findViewById(R.id.okay).performClick();
        assertEquals(View.VISIBLE, preview.getVisibility());
        sendAndWaitForSentPosts(activity);

        // The receiver's image path lies under the server's share image uploads.
        assertTrue(received(her).get(0).getAsJsonObject().get("image").getAsString().startsWith("/uploads/share/image/"));
    }

    @Test
    public void directPostGoesToTheUserOfTheExtraUnlessRefused() {
        Phone.Account her = Phone.newAccount("friend", true, 150);
        // The intro flag is cleared, yet a post addressed to a user shows no intro, hides filters
        // and shows back.
        AppController.preferences.edit().putBoolean("filters_are_introduced", false).apply();
        UserProfile user = new UserProfile();
        user.setId(her.id);
        user.setUsername(her.username);
        SendPostActivity activity = open(new Intent().putExtra("user", user));
        assertNull(shown(activity, FiltersIntroDialog.class));
        assertEquals(View.GONE, activity.findViewById(R.id.filters).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.back).getVisibility());
        ((TextView) activity.findViewById(R.id.text)).setText("just for you");
        sendAndWaitForSentPosts(activity);
        assertTrue(got(her, "just for you"));
        JsonObject sent = Phone.call(me, "GET", V1 + "sent_shares", null).getAsJsonArray().get(0).getAsJsonObject();
        // A post sent with a user extra is marked direct in sent_shares.
        assertTrue(sent.get("direct").getAsBoolean());

        // Once the receiver blocks me, the direct post is refused with the not-authorized alert
        // and the screen finishes.
        Phone.call(her, "POST", V1 + "block_user", Phone.json("user_id", me.id));
        SendPostActivity refused = open(new Intent().putExtra("user", user));
        ((TextView) refused.findViewById(R.id.text)).setText("again");
        refused.findViewById(R.id.send).performClick();
        assertEquals(refused.getString(R.string.you_are_not_authorized_to_do_this), Screens.alert(refused));
        assertTrue(refused.isFinishing());
    }

    @Test
    public void filtersIntroShowsOnceAndFiltersOpen() {
        // With the flag cleared, the first screen animates the filters button and shows the intro;
        // okay stops the animation and opens FiltersActivity.
        AppController.preferences.edit().putBoolean("filters_are_introduced", false).apply();
        SendPostActivity first = open(new Intent());
        assertNotNull(first.findViewById(R.id.filters).getAnimation());
        shown(first, FiltersIntroDialog.class).getView().findViewById(R.id.okay).performClick();
        assertNull(first.findViewById(R.id.filters).getAnimation());
        Screens.started(first, FiltersActivity.class);

        // The second screen shows no intro, so one dismissal is enough; its filters button still
        // opens FiltersActivity.
        SendPostActivity second = open(new Intent());
        assertNull(shown(second, FiltersIntroDialog.class));
        second.findViewById(R.id.filters).performClick();
        Screens.started(second, FiltersActivity.class);
    }
}
