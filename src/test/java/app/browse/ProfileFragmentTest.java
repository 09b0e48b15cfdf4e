/*
 * Exercises the profile screen of MainActivity, opened through the "target_screen" extra, against
 * the support.Phone server. Setup grants camera, audio and notification permissions and installs a
 * camera, so image capture can be answered. Tests cover the round avatar transform, and the photo
 * list: adding through gallery or camera with a preview, viewing, deleting, its Realm copy and the
 * binding of its rows. They also cover avatar changes, username and link edits, likes and received
 * gifts, and what the page shows after returning from Settings. Helpers open the screen into the
 * shared activity field, pick an image source in an options dialog and answer it with a bitmap of
 * a given size, and send gifts chosen by price.
 */
package app.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static support.Screens.alert;
import static support.Screens.confirm;
import static support.Screens.dialog;
import static support.Screens.row;
import static support.Screens.shown;
import static support.Screens.text;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lantafen.FriendsActivity;
import com.lantafen.LikingUsersActivity;
import com.lantafen.MainActivity;
import com.lantafen.PremiumSubscriptionActivity;
import com.lantafen.R;
import com.lantafen.SentPostsActivity;
import com.lantafen.SettingsActivity;
import com.lantafen.ShowProfileActivity;
import com.lantafen.app.AppController;
import com.lantafen.services.FirebaseNotificationService;
import com.squareup.picasso.Picasso;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import app.data.realm.ProfileAttachment;
import app.dialog.AddProfileAttachmentImageOptionsDialog;
import app.dialog.ChangeDescriptionDialog;
import app.dialog.ChangeProfilePictureOptionsDialog;
import app.dialog.ChangeSocialLinksDialog;
import app.dialog.ChangeUsernameDialog;
import app.dialog.ConnectionErrorDialog;
import app.dialog.GiftSendersDialog;
import app.dialog.PreviewImageDialog;
import app.dialog.PreviewProfilePictureDialog;
import app.dialog.ShowImageDialog;
import app.flags.LanguageFlags;
import app.util.CircleTransform;
import io.realm.Realm;
import model.UserProfile;
import navigation.TargetScreen;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import support.Phone;
import support.Screens;

@RunWith(RobolectricTestRunner.class)
public class ProfileFragmentTest {

    private Phone.Account me;
    /**
     * Set by open(); each call replaces it, so later lookups go to the most recently opened
     * activity.
     */
    private MainActivity activity;

    @Before
    public void setUp() {
        Phone.freshApp();
        // Granting up front lets the camera and gallery paths run without a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
        Phone.installCamera();
        me = Phone.newAccount("me", true, 83);
        Phone.signIn(me);
    }

    @Test
    public void aWideAvatarIsCutToASquareOfItsHeight() {
        // A 300x200 bitmap comes back as 200x200: the square takes the smaller side, which here is
        // the height.
        Bitmap avatar = new CircleTransform().transform(Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888));
        assertEquals(200, avatar.getWidth());
        assertEquals(200, avatar.getHeight());
    }

    /** One photo added to my profile as the app uploads it: the list of photos once the profile shows it. */
    private RecyclerView withOnePhoto() {
        // A real 64x64 JPEG at quality 90 is uploaded as the part "image" before the screen opens.
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        Phone.upload(me, Phone.V1 + "add_profile_attachment", new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("image", "0.jpg", RequestBody.create(MediaType.get("image/*"), jpeg.toByteArray())).build());
        open();
        RecyclerView photos = activity.findViewById(R.id.rv_photos);
        // Two rows means the uploaded photo plus the add slot. With no photos the list holds only
        // the add slot, and the add slot is bound at the position after the photos.
        Phone.waitUntil("photos", () -> photos.getAdapter() != null && photos.getAdapter().getItemCount() == 2);
        return photos;
    }

    @Test
    public void aLongPressOnAPhotoOnlyAsksToDeleteIt() {
        RecyclerView photos = withOnePhoto();
        // A long press must open no ShowImageDialog, only the delete_ask confirmation; confirming
        // leaves just the add slot.
        Screens.longPress(row(photos, 0));
        assertNull(shown(activity, ShowImageDialog.class));
        confirm(activity, R.string.delete_ask);
        Phone.waitUntil("deleted", () -> photos.getAdapter().getItemCount() == 1);
    }

    @Test
    public void aRowReboundToTheAddSlotKeepsTheAddIcon() {
        RecyclerView photos = withOnePhoto();
        @SuppressWarnings("unchecked")
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) photos.getAdapter();
        // Two holders of view type 0, created straight from the adapter, outside the
        // RecyclerView's own recycling.
        RecyclerView.ViewHolder reused = adapter.createViewHolder(photos, 0), photo = adapter.createViewHolder(photos, 0);
        // Evicting the photo's URL from Picasso's memory cache turns its load into a real
        // asynchronous request, which completes after the rebinds below.
        Picasso.get().invalidate("https://app.example" + Phone.call(me, "GET", Phone.V1 + "profile_attachments", null)
                .getAsJsonArray().get(0).getAsJsonObject().get("image").getAsString());
        // `reused` gets the photo and is then rebound to the add slot, while `photo` keeps the
        // photo. When the photo load lands, the add icon on `reused` must not be overwritten.
        adapter.bindViewHolder(reused, 0);
        adapter.bindViewHolder(photo, 0);
        adapter.bindViewHolder(reused, 1);
        ImageView loaded = photo.itemView.findViewById(R.id.image), add = reused.itemView.findViewById(R.id.image);
        Phone.waitUntil("the photo", () -> {
            // Each poll advances the main looper by 250 ms, so Picasso's delayed batch can deliver
            // the drawable.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return loaded.getDrawable() != null;
        });
        assertEquals(R.drawable.icon_add_profile_attachment_image, shadowOf(add.getDrawable()).getCreatedFromResId());
    }

    /**
     * Builds and sets up MainActivity on the profile screen, stores it in activity and returns the
     * controller so tests can drive its lifecycle.
     */
    private ActivityController<MainActivity> open() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("target_screen", TargetScreen.PROFILE)).setup();
        activity = main.get();
        return main;
    }

    /**
     * Returns null when the key is unset, so callers compare against a constant first or wrap the
     * value in String.valueOf.
     */
    private static String pref(String key) {
        return AppController.preferences.getString(key, null);
    }

    /** Picks the source in the options dialog and answers as that app would, with an image of this size. */
    private void image(Class<? extends Fragment> options, int source, int width, int height) {
        // The click must start an activity for result: ACTION_PICK for the gallery and
        // ACTION_IMAGE_CAPTURE for any other source. Screens.answerImage then returns an image of
        // width by height.
        dialog(activity, options).findViewById(source).performClick();
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(source == R.id.gallery ? Intent.ACTION_PICK : MediaStore.ACTION_IMAGE_CAPTURE, started.getAction());
        Screens.answerImage(activity, started, width, height);
    }

    /**
     * Sorts the gift catalog by price, ascending, and sends the gift at index cheapest: 0 is the
     * cheapest, 1 the next. List.sort is stable, so gifts with equal prices keep their catalog
     * order.
     */
    private static void sendGift(Phone.Account from, Phone.Account to, int cheapest) {
        List<JsonElement> gifts = new ArrayList<>();
        Phone.call(from, "GET", Phone.V2 + "gifts", null).getAsJsonArray().forEach(gifts::add);
        gifts.sort(Comparator.comparingInt(g -> g.getAsJsonObject().get("price").getAsInt()));
        Phone.call(from, "POST", Phone.V2 + "send_gift", Phone.json("giftId", gifts.get(cheapest).getAsJsonObject().get("id"), "target_user_id", to.id));
    }

    @Test
    public void showsOwnProfileStatsAndGiftsWhoseSenderOpensTheirProfile() {
        Phone.Account ann = Phone.newAccount("ann", false, 83), bob = Phone.newAccount("bob", true, 83);
        Phone.call(ann, "POST", Phone.V1 + "like", Phone.json("user_id", me.id));
        Phone.call(bob, "POST", Phone.V1 + "like", Phone.json("user_id", me.id));
        // Ann sends the cheapest gift; bob sends the cheapest and the next one. Two kinds arrive,
        // the cheapest twice, so the first row counts "2" and its senders dialog lists both.
        sendGift(ann, me, 0);
        sendGift(bob, me, 0);
        sendGift(bob, me, 1);
        // The description is written to preferences before opening, and the page is expected to
        // show that stored value.
        AppController.preferences.edit().putString("description", "Hello there").apply();

        open();
        View page = activity.findViewById(R.id.content);
        RecyclerView gifts = activity.findViewById(R.id.rv_received_gifts);
        Phone.waitUntil("stats and gifts", () -> page.findViewById(R.id.likes_count).isShown() && gifts.isShown());
        assertEquals(me.username, text(page, R.id.username));
        assertEquals("Germany", text(page, R.id.country_name));
        assertEquals("Hello there", text(page, R.id.description));
        assertEquals("January 15 2000", text(page, R.id.birthdate));
        assertEquals(LanguageFlags.languageNames.get(21), text(page, R.id.languages));
        assertEquals("2", text(page, R.id.likes_count));
        assertEquals("0", text(page, R.id.friends_count));
        assertEquals(2, gifts.getAdapter().getItemCount());
        assertEquals("2", text(row(gifts, 0), R.id.count));

        row(gifts, 0).performClick();
        RecyclerView senders = dialog(activity, GiftSendersDialog.class).findViewById(R.id.rv_senders);
        assertEquals(2, senders.getAdapter().getItemCount());
        String name = text(row(senders, 0), R.id.username);
        row(senders, 0).performClick();
        Intent next = Screens.started(activity, ShowProfileActivity.class);
        // The test does not fix the order of the senders, so the expected id follows the name
        // shown in the first row.
        assertEquals(name.startsWith("ann") ? ann.id : bob.id, ((UserProfile) next.getSerializableExtra("user")).getId());
    }

    @Test
    public void addsViewsAndDeletesPhotosKeptInRealm() {
        open();
        RecyclerView photos = activity.findViewById(R.id.rv_photos);
        Phone.waitUntil("photos", () -> photos.getAdapter() != null);
        // With no photos the only row is the add slot, so tapping row 0 opens the add-image
        // options.
        assertEquals(1, photos.getAdapter().getItemCount());
        row(photos, 0).performClick();
        image(AddProfileAttachmentImageOptionsDialog.class, R.id.gallery, 200, 300);
        // A 200x300 image is refused with very_small_photo before any preview; the 400x300 image
        // goes on to the preview.
        assertEquals(activity.getString(R.string.very_small_photo), alert(activity));
        row(photos, 0).performClick();
        image(AddProfileAttachmentImageOptionsDialog.class, R.id.gallery, 400, 300);
        dialog(activity, PreviewImageDialog.class).findViewById(R.id.okay).performClick();
        Phone.waitUntil("upload", () -> photos.getAdapter().getItemCount() == 2);
        Realm realm = Realm.getDefaultInstance();
        // After the upload, Realm holds one ProfileAttachment, matching the server.
        assertEquals(1, realm.where(ProfileAttachment.class).findAll().size());

        row(photos, 0).performClick();
        View delete = dialog(activity, ShowImageDialog.class).findViewById(R.id.delete_image);
        // Picasso's dispatcher delays its batches; the clock must move for the image to arrive.
        Phone.waitUntil("image", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return delete.isShown();
        });
        delete.performClick();
        confirm(activity);
        Phone.waitUntil("deleted", () -> photos.getAdapter().getItemCount() == 1);
        // Deleting also removes the Realm copy.
        assertEquals(0, realm.where(ProfileAttachment.class).findAll().size());

        row(photos, 0).performClick();
        image(AddProfileAttachmentImageOptionsDialog.class, R.id.camera, 300, 600);
        dialog(activity, PreviewImageDialog.class).findViewById(R.id.okay).performClick();
        Phone.waitUntil("upload", () -> photos.getAdapter().getItemCount() == 2);
        assertEquals(1, realm.where(ProfileAttachment.class).findAll().size());
        realm.close();

        // With the photos endpoint refused, a second open must show the two rows held in Realm and
        // no connection-error dialog.
        Phone.server().refuse(me.id, "/api/v1/profile_attachments", true);
        open();
        RecyclerView cached = activity.findViewById(R.id.rv_photos);
        // Runs pending main-thread work so the list from Realm is bound before its count is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, cached.getAdapter().getItemCount());
        assertNull(shown(activity, ConnectionErrorDialog.class));
    }

    @Test
    public void aPhotoPreviewRecreatedByTheSystemCloses() {
        ActivityController<MainActivity> main = open();
        RecyclerView photos = activity.findViewById(R.id.rv_photos);
        Phone.waitUntil("photos", () -> photos.getAdapter() != null);
        row(photos, 0).performClick();
        image(AddProfileAttachmentImageOptionsDialog.class, R.id.gallery, 400, 300);
        dialog(activity, PreviewImageDialog.class);
        // recreate destroys and rebuilds the activity as the system would; the preview dialog must
        // not return in the new activity.
        main.recreate();
        assertNull(shown(main.get(), PreviewImageDialog.class));
    }

    @Test
    public void changesTheAvatarFromGalleryAndCameraAndRemovesIt() throws Exception {
        open();
        View avatar = activity.findViewById(R.id.profile_picture);
        avatar.performClick();
        image(ChangeProfilePictureOptionsDialog.class, R.id.gallery, 512, 512);
        dialog(activity, PreviewProfilePictureDialog.class).findViewById(R.id.okay).performClick();
        // String.valueOf turns a missing preference into "null", so startsWith fails instead of
        // throwing while the upload is pending.
        Phone.waitUntil("uploaded", () -> String.valueOf(pref("profile_picture")).startsWith("/uploads/user/profile_picture/" + me.id + "/"));
        String first = pref("profile_picture");

        avatar.performClick();
        image(ChangeProfilePictureOptionsDialog.class, R.id.camera, 600, 400);
        dialog(activity, PreviewProfilePictureDialog.class).findViewById(R.id.okay).performClick();
        Phone.waitUntil("replaced", () -> !first.equals(pref("profile_picture")));
        // A plain OkHttpClient fetches the stored path to check that the file is served with 200;
        // try-with-resources closes the response.
        try (Response picture = new OkHttpClient().newCall(new Request.Builder().url("https://app.example" + pref("profile_picture")).build()).execute()) {
            assertEquals(200, picture.code());
        }

        avatar.performClick();
        dialog(activity, ChangeProfilePictureOptionsDialog.class).findViewById(R.id.delete).performClick();
        confirm(activity);
        // Deleting resets the picture to the default path; after that, the options dialog hides
        // delete.
        Phone.waitUntil("removed", () -> "/default_profile_picture.png".equals(pref("profile_picture")));
        avatar.performClick();
        assertEquals(View.GONE, dialog(activity, ChangeProfilePictureOptionsDialog.class).findViewById(R.id.delete).getVisibility());
    }

    /**
     * Opens the username dialog from its container, types the name and presses okay.
     */
    private void enterUsername(String name) {
        activity.findViewById(R.id.username_container).performClick();
        View dialog = dialog(activity, ChangeUsernameDialog.class);
        ((EditText) dialog.findViewById(R.id.username)).setText(name);
        dialog.findViewById(R.id.okay).performClick();
    }

    @Test
    public void changesUsernameAndLinksOpensLinkedScreensAndShowsChangesOnReturn() {
        Phone.Account ann = Phone.newAccount("ann", false, 83);
        // The premium flag is set before opening, so the manage_subscription label reads premium.
        AppController.preferences.edit().putBoolean("premium", true).apply();
        ActivityController<MainActivity> main = open();
        View page = activity.findViewById(R.id.content);
        assertEquals(activity.getString(R.string.premium), text(page, R.id.manage_subscription));
        // A name with a space is invalid, and ann's name in upper case is reported as taken, so
        // the check ignores case. A name with a dot and me's id is accepted, stored and shown with
        // a toast.
        enterUsername("two words");
        assertEquals(activity.getString(R.string.invalid_username), alert(activity));
        enterUsername(ann.username.toUpperCase());
        assertEquals(activity.getString(R.string.taken_username), alert(activity));
        String name = "new.name" + me.id;
        enterUsername(name);
        Phone.waitUntil("renamed", () -> name.equals(pref("username")));
        assertEquals(activity.getString(R.string.updated), ShadowToast.getTextOfLatestToast());
        assertEquals(name, text(page, R.id.username));

        activity.findViewById(R.id.social_links_container).performClick();
        View links = dialog(activity, ChangeSocialLinksDialog.class);
        ((EditText) links.findViewById(R.id.instagram_username)).setText(" insta.me ");
        links.findViewById(R.id.okay).performClick();
        Phone.waitUntil("links saved", () -> "insta.me".equals(pref("instagram_username")));
        JsonObject info = Phone.call(me, "GET", Phone.V2 + "profile_info?user_id=" + me.id, null).getAsJsonObject();
        assertEquals("insta.me", info.get("instagram_username").getAsString());
        assertEquals("null", info.get("facebook_username").toString());

        // Each view is paired by index with the activity it must start; next ends up holding the
        // SettingsActivity intent.
        int[] views = {R.id.show_sent_posts, R.id.friends_container, R.id.likes_container, R.id.manage_subscription, R.id.settings};
        Class<?>[] screens = {SentPostsActivity.class, FriendsActivity.class, LikingUsersActivity.class,
                PremiumSubscriptionActivity.class, SettingsActivity.class};
        Intent next = null;
        for (int i = 0; i < views.length; i++) {
            activity.findViewById(views[i]).performClick();
            next = Screens.started(activity, screens[i]);
        }
        // Settings is built from that intent while main is paused and stopped, as if Settings
        // covered it.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
        main.pause().stop();
        settings.findViewById(R.id.change_description).performClick();
        View dialog = dialog(settings, ChangeDescriptionDialog.class);
        ((EditText) dialog.findViewById(R.id.description)).setText("Fresh words");
        dialog.findViewById(R.id.okay).performClick();
        Phone.waitUntil("saved", () -> "Fresh words".equals(pref("description")));
        // While the profile is stopped, ann sends a gift, and a push message is handed straight to
        // FirebaseNotificationService.onMessageReceived.
        sendGift(ann, me, 0);
        Robolectric.buildService(FirebaseNotificationService.class).create().get()
                .onMessageReceived(new RemoteMessage.Builder("me").addData("d", "6").addData("e", "0").addData("i", "ann").build());
        settings.finish();
        RecyclerView gifts = activity.findViewById(R.id.rv_received_gifts);
        // The stopped page still shows no gifts; only after restart does it show the new gift and
        // the new description.
        assertEquals(View.GONE, gifts.getVisibility());
        main.restart().start().resume();
        Phone.waitUntil("gift", () -> gifts.isShown());
        assertEquals(1, gifts.getAdapter().getItemCount());
        assertEquals("Fresh words", text(page, R.id.description));
    }
}
