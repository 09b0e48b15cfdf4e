/*
 * Shows and edits the signed-in user's own profile. Most fields are read from
 * AppController.preferences, like and friend counts and received gifts are fetched when the
 * fragment resumes, and attachment photos are cached in Realm. Each edit goes out as a Retrofit
 * call, and its callback writes the accepted value back to the preferences or the cache and then
 * redraws the affected views. Photo picking runs through request codes 0 to 3: the option handlers
 * call openCamera or openGallery, onActivityResult loads and size-checks the bitmap, a preview
 * dialog crops it, and the cropped image is compressed and uploaded. Most pending calls are kept
 * in fields so that onDetach can cancel them.
 */
package app.browse;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.emoji.widget.EmojiAppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.squareup.picasso.Picasso;
import com.lantafen.FriendsActivity;
import com.lantafen.LikingUsersActivity;
import com.lantafen.MainActivity;
import com.lantafen.PremiumSubscriptionActivity;
import com.lantafen.R;
import com.lantafen.SentPostsActivity;
import com.lantafen.SettingsActivity;
import com.lantafen.ShowProfileActivity;
import com.lantafen.app.AppController;
import com.lantafen.views.BlackProgressBar;

import adapter.ProfileAttachmentsAdapter;
import adapter.ReceivedGiftAdapter;
import api.ApiServices;
import app.data.realm.ProfileAttachment;
import app.dialog.AddProfileAttachmentImageOptionsDialog;
import app.dialog.ChangeProfilePictureOptionsDialog;
import app.dialog.ChangeSocialLinksDialog;
import app.dialog.ChangeUsernameDialog;
import app.dialog.ConfirmationDialog;
import app.dialog.ConnectionErrorDialog;
import app.dialog.GiftSendersDialog;
import app.dialog.LoadingDialog;
import app.dialog.PreviewImageDialog;
import app.dialog.PreviewProfilePictureDialog;
import app.dialog.ProgressDialog;
import app.dialog.ShowImageDialog;
import app.flags.LanguageFlags;
import app.util.AppUtils;
import app.util.CircleTransform;
import app.util.ProgressRequestBody;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.exceptions.RealmPrimaryKeyConstraintException;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import model.Gift;
import model.GiftSender;
import model.GiftSummary;
import model.PhotoItem;
import model.UserProfile;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import helpers.UsernameValidator;

/**
 * The host must be a MainActivity, because onActivityCreated casts getActivity() to it and the
 * callbacks use its message and unauthorized handlers.
 */
public class ProfileFragment extends Fragment {
    /**
     * Shared by the social link, username and avatar removal requests. Each shows it before
     * enqueueing and dismisses it with dismissAllowingStateLoss in both callbacks, since a
     * response can arrive after the host's state has been saved.
     */
    private final LoadingDialog loadingDialog = LoadingDialog.newInstance();
    /**
     * Shows upload progress for photos and avatars; the ProgressRequestBody of each upload reports
     * into it through setProgress.
     */
    private final ProgressDialog uploadDialog = ProgressDialog.newInstance();

    /**
     * Assigned in onActivityCreated and null before then, so nothing that uses it may run earlier.
     */
    MainActivity activity;
    private LinearLayout statusContainer;
    /**
     * Last successful status response. While it is null, onResume fetches instead of redrawing.
     */
    private JsonObject stats;
    private Call<JsonObject> statsCall;
    private BlackProgressBar statusProgress;
    private LinearLayout socialLinksContainer;

    private LinearLayout usernameContainer;
    private EmojiAppCompatTextView description;
    private TextView likesCount;
    private TextView friendsCount;
    private TextView username;
    private TextView countryName;
    private TextView languages;
    private TextView receivedGiftsText;
    private ImageView profilePicture;
    private ImageView countryFlag;
    private ImageView genderImage;
    private RecyclerView photosView;
    private RecyclerView receivedGiftsView;
    /**
     * Null until the first gift response, which makes onResume fetch. An empty list means the user
     * has no gifts, and in that case giftsAdapter is not rebuilt.
     */
    private List<GiftSummary> gifts;
    private ReceivedGiftAdapter giftsAdapter;
    /**
     * Target file of the latest openCamera call; the code 0 and code 2 results are read back from
     * it, not from the result intent.
     */
    private File cameraFile;
    /**
     * These call fields hold pending requests for onDetach. Each is overwritten by the next
     * request of its kind.
     */
    private Call<ResponseBody> linksCall;
    private Call<ResponseBody> usernameCall;
    private Call<JsonArray> attachmentsCall;
    private Call<JsonArray> uploadPhotoCall;
    private Call<JsonArray> deleteCall;
    private Call<JsonArray> giftsCall;
    private TextView manageSubscription;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = (MainActivity) getActivity();

        // show avatar picture link
        loadAvatar();
        // Draws the stored fields and clears AppController.profileChanged, so onResume repeats
        // this only after an edit sets the flag again.
        performInitialDisplay();

        // register for click events
        profilePicture.setOnClickListener(this::onAvatarClick);
        socialLinksContainer.setOnClickListener(this::onSocialLinksClick);
        usernameContainer.setOnClickListener(this::onUsernameClick);
        // Defaults to false, so only a stored premium flag changes the subscription label.
        if (AppController.preferences.getBoolean("premium", false)) {
            manageSubscription.setText(R.string.premium);
        }
    }

    /**
     * request codes: 0 and 1 add an attachment from the camera or the gallery,
     * 2 and 3 change the profile picture from the camera or the gallery.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Cancelled picks and captures stop here, before any branch reads the intent.
        if (resultCode != Activity.RESULT_OK)
            return;
        // Camera attachment. The photo is in cameraFile because openCamera passed its Uri as
        // EXTRA_OUTPUT.
        if (requestCode == 0) {
            try {
                Uri photoURI = AppUtils.getFileUri(activity, cameraFile);
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(activity.getContentResolver(), photoURI);
                // Withdraws the read and write access that openCamera granted to camera apps, now
                // that the file has been read.
                activity.revokeUriPermission(photoURI, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                // Both sides must be at least 256 pixels; a 300 x 200 photo fails on its height
                // and shows the too-small message. Accepted images go through scaleJpegBitmap
                // before the crop preview, which keeps crops at 256 or more.
                if (bitmap == null)
                    activity.showMessageById(R.string.unexpected_error);
                else if (bitmap.getHeight() >= 256 && bitmap.getWidth() >= 256)
                    new PreviewImageDialog()
                            .setBitmap(AppUtils.scaleJpegBitmap(bitmap, 1024, 1024, 100))
                            .setMinCropSize(256)
                            .setListener(this::onCameraPhotoCropped)
                            .showDialog(activity);
                else
                    activity.showMessageById(R.string.very_small_photo);
            } catch (OutOfMemoryError e) {
                activity.showMessageById(R.string.out_of_memory);
            } catch (IOException e) {
                activity.showMessageById(R.string.unexpected_error);
            }
        } else if (requestCode == 1) {
            try {
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(activity.getContentResolver(), intent.getData());
                if (bitmap == null)
                    activity.showMessageById(R.string.unexpected_error);
                else if (bitmap.getHeight() >= 256 && bitmap.getWidth() >= 256)
                    new PreviewImageDialog()
                            .setBitmap(AppUtils.scaleJpegBitmap(bitmap, 1024, 1024, 100))
                            .setMinCropSize(256)
                            .setListener(this::onGalleryPhotoCropped)
                            .showDialog(activity);
                else
                    activity.showMessageById(R.string.very_small_photo);
            } catch (OutOfMemoryError e) {
                activity.showMessageById(R.string.out_of_memory);
            } catch (IOException e) {
                activity.showMessageById(R.string.unexpected_error);
            }
        } else if (requestCode == 2) {
            try {
                Uri photoURI = AppUtils.getFileUri(activity, cameraFile);
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(activity.getContentResolver(), photoURI);
                activity.revokeUriPermission(photoURI, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                if (bitmap == null)
                    activity.showMessageById(R.string.unexpected_error);
                else if (bitmap.getHeight() >= 256 && bitmap.getWidth() >= 256)
                    new PreviewProfilePictureDialog()
                            .setBitmap(AppUtils.scaleJpegBitmap(bitmap, 1024, 1024, 100))
                            .setListener(this::onCameraAvatarCropped)
                            .showDialog(activity);
                else
                    activity.showMessageById(R.string.very_small_photo);
            } catch (OutOfMemoryError e) {
                activity.showMessageById(R.string.out_of_memory);
            } catch (IOException e) {
                activity.showMessageById(R.string.unexpected_error);
            }
        } else if (requestCode == 3) {
            Uri imageUri = intent.getData();
            try {
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(activity.getContentResolver(), imageUri);
                if (bitmap == null)
                    activity.showMessageById(R.string.unexpected_error);
                else if (bitmap.getHeight() >= 256 && bitmap.getWidth() >= 256)
                    new PreviewProfilePictureDialog()
                            .setBitmap(AppUtils.scaleJpegBitmap(bitmap, 1024, 1024, 100))
                            .setListener(this::onGalleryAvatarCropped)
                            .showDialog(activity);
                else
                    activity.showMessageById(R.string.very_small_photo);
            } catch (OutOfMemoryError e) {
                activity.showMessageById(R.string.out_of_memory);
            } catch (IOException e) {
                activity.showMessageById(R.string.unexpected_error);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View inflatedView = inflater.inflate(R.layout.fragment_profile, container, false);
        // Every view the other methods use is looked up here, except the birthdate view, which
        // showBirthdate finds through the activity.
        profilePicture = inflatedView.findViewById(R.id.profile_picture);
        statusContainer = inflatedView.findViewById(R.id.profile_status_container);
        statusProgress = inflatedView.findViewById(R.id.profile_status_progress);
        likesCount = inflatedView.findViewById(R.id.likes_count);
        friendsCount = inflatedView.findViewById(R.id.friends_count);
        socialLinksContainer = inflatedView.findViewById(R.id.social_links_container);
        usernameContainer = inflatedView.findViewById(R.id.username_container);
        username = inflatedView.findViewById(R.id.username);
        countryFlag = inflatedView.findViewById(R.id.country_flag);
        countryName = inflatedView.findViewById(R.id.country_name);
        languages = inflatedView.findViewById(R.id.languages);
        genderImage = inflatedView.findViewById(R.id.gender_image);
        description = inflatedView.findViewById(R.id.description);
        photosView = inflatedView.findViewById(R.id.rv_photos);
        // Tells RecyclerView that adapter changes do not change its own size, so it can skip
        // relayouts.
        photosView.setHasFixedSize(true);
        receivedGiftsText = inflatedView.findViewById(R.id.received_gifts_text);
        receivedGiftsView = inflatedView.findViewById(R.id.rv_received_gifts);
        receivedGiftsView.setHasFixedSize(true);
        inflatedView.findViewById(R.id.show_sent_posts).setOnClickListener(this::openSentPosts);
        inflatedView.findViewById(R.id.friends_container).setOnClickListener(this::openFriends);
        inflatedView.findViewById(R.id.likes_container).setOnClickListener(this::openLikes);
        inflatedView.findViewById(R.id.settings).setOnClickListener(this::openSettings);
        manageSubscription = inflatedView.findViewById(R.id.manage_subscription);
        manageSubscription.setOnClickListener(this::openPremium);
        return inflatedView;
    }

    @Override
    public void onDetach() {
        // Cancels each stored request that may still be running before the fragment leaves its
        // activity.
        if (statsCall != null)
            statsCall.cancel();
        if (linksCall != null)
            linksCall.cancel();
        if (usernameCall != null)
            usernameCall.cancel();
        if (attachmentsCall != null)
            attachmentsCall.cancel();
        if (giftsCall != null)
            giftsCall.cancel();
        if (uploadPhotoCall != null)
            uploadPhotoCall.cancel();
        if (deleteCall != null)
            deleteCall.cancel();
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        // if the profile has changed, update the profile values
        if (AppController.profileChanged)
            performInitialDisplay();

        // update status
        if (stats == null || AppController.hasNewNotification)
            fetchStats();
        else
            showStats();

        // update gifts if necessary
        if (gifts == null || AppController.giftReceived)
            fetchGifts();
        else
            showGiftsIfAny();
    }

    /**
     * Shows profile data stored in the current shared preferences. (calls a set of private methods)
     */
    private void performInitialDisplay() {
        // loadPhotos may start a network fetch; the other calls read the preferences directly.
        loadPhotos();
        showUsername();
        showGender();
        showCountry();
        showDescription();
        showBirthdate();
        showLanguages();
        AppController.profileChanged = false;
    }

    private void showUsername() {
        username.setText(AppController.preferences.getString("username", ""));
    }

    private void showGender() {
        // Stored as a boolean that defaults to true, and true shows the male icon.
        if (AppController.preferences.getBoolean("gender", true))
            genderImage.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.icon_male));
        else
            genderImage.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.icon_female));
    }

    /**
     * shows a dialog for editing the social links of this user.
     */
    private void onSocialLinksClick(View view) {
        ChangeSocialLinksDialog dialog = new ChangeSocialLinksDialog();
        // With null defaults, links that were never set reach the dialog as null rather than as
        // empty strings.
        dialog.setInitialLinks(
                AppController.preferences.getString("facebook_username", null),
                AppController.preferences.getString("instagram_username", null),
                AppController.preferences.getString("twitter_username", null)
        );
        dialog.setListener(this::onSocialLinksResult);
        dialog.showDialog(activity);
    }

    private void onSocialLinksResult(String facebook, String instagram, String twitter, boolean changed) {
        // When the dialog reports no change, nothing is sent to the server.
        if (changed)
            saveSocialLinks(facebook, instagram, twitter);
    }

    private void saveSocialLinks(String facebook, String instagram, String twitter) {
        loadingDialog.showDialog(activity);
        JsonObject data = new JsonObject();
        // Gson stores a null link as a JSON null.
        data.addProperty("facebook_username", facebook);
        data.addProperty("instagram_username", instagram);
        data.addProperty("twitter_username", twitter);
        (linksCall = ApiServices.getProfileApi().updateSocialLinks(data)).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                loadingDialog.dismissAllowingStateLoss();
                // Preferences change only on a 200 reply, so any failure keeps the previous links.
                // A 401 goes to the activity's unauthorized handler, and every other status shows
                // the full connection error dialog.
                if (response.code() == 200) {
                    AppController.preferences.edit()
                            .putString("facebook_username", facebook)
                            .putString("instagram_username", instagram)
                            .putString("twitter_username", twitter)
                            .apply();
                } else if (response.code() == 401)
                    activity.handleUnauthorized();
                else
                    AppUtils.showDialog(activity, ConnectionErrorDialog.MODE_FULL);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                loadingDialog.dismissAllowingStateLoss();
                AppUtils.showDialog(activity, ConnectionErrorDialog.MODE_FULL);
            }
        });
    }

    /**
     * shows a dialog for changing the username of this user.
     */
    private void onUsernameClick(View view) {
        ChangeUsernameDialog dialog = new ChangeUsernameDialog();
        dialog.setUsername(AppController.preferences.getString("username", ""));
        dialog.setListener(this::onUsernameEntered);
        dialog.showDialog(activity);
    }

    private void onUsernameEntered(String value) {
        // The default is null here, so when no username is stored, any entered value goes on to
        // validation.
        if (value.equals(AppController.preferences.getString("username", null)))
            return;
        // Invalid names are rejected locally with a message and are never sent.
        if (UsernameValidator.isValid(value))
            changeUsername(value);
        else
            activity.showMessageById(R.string.invalid_username);
    }

    /**
     * sends a username update request to the server.
     *
     * @param newUsername username set for this user.
     */
    private void changeUsername(final String newUsername) {
        loadingDialog.showDialog(activity);
        JsonObject data = new JsonObject();
        data.addProperty("username", newUsername);
        (usernameCall = ApiServices.getProfileApi().updateUsername(data)).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                loadingDialog.dismissAllowingStateLoss();
                // On a 200 reply the name is stored and profileChanged is set for onResume. The
                // label is also set directly so the change shows at once. A 403 reply means the
                // name is taken.
                if (response.code() == 200) {
                    AppController.preferences.edit().putString("username", newUsername).apply();
                    AppController.profileChanged = true;
                    activity.showToastResource(R.string.updated);
                    username.setText(newUsername);
                } else if (response.code() == 403) {
                    activity.showMessageById(R.string.taken_username);
                } else if (response.code() == 401)
                    activity.handleUnauthorized();
                else
                    AppUtils.showDialog(activity, ConnectionErrorDialog.MODE_OKAY_ONLY);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                loadingDialog.dismissAllowingStateLoss();
                AppUtils.showDialog(activity, ConnectionErrorDialog.MODE_OKAY_ONLY);
            }
        });
    }

    /**
     * shows the profile picture options dialog.
     */
    private void onAvatarClick(View view) {
        new ChangeProfilePictureOptionsDialog()
                // disable delete entry for default profile picture
                .setShowDelete(!AppController.preferences.getString("profile_picture", "").equals("/default_profile_picture.png"))
                .setListener(new AvatarOptionsHandler(this))
                .showDialog(activity);
    }

    /**
     * opens the gallery to pick an image, with the given request code.
     */
    final void openGallery(int reqCode) {
        try {
            // Picks from the external image collection; the result returns to onActivityResult
            // under reqCode. Without a picker app, a toast is shown instead.
            startActivityForResult(new Intent(
                            Intent.ACTION_PICK,
                            android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
                    reqCode);
        } catch (ActivityNotFoundException e) {
            activity.showToastResource(R.string.not_found_gallery);
        }
    }

    /**
     * handles operations requiring CAMERA permission
     */
    final void openCamera(int reqCode) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Creates the images directory when it is absent, so the camera has somewhere to write.
        File cacheDir = new File(AppController.imagesPath);
        if (!cacheDir.exists()) cacheDir.mkdirs();
        Date date = Calendar.getInstance().getTime();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
        // Replaces cameraFile on every call, so onActivityResult always reads the latest capture
        // target.
        cameraFile = new File(cacheDir, sdf.format(date) + ".jpg");
        Uri photoURI = AppUtils.getFileUri(activity, cameraFile);
        // The camera app writes the full photo to this Uri instead of returning a thumbnail in the
        // intent.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
        // grant read-write permission for this sub-path to all camera apps we can handle
        List<ResolveInfo> resInfoList = activity.getPackageManager()
                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            activity.grantUriPermission(packageName, photoURI, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        // start camera activity after preparing and registering the file in which the result will be stored
        if (intent.resolveActivity(activity.getPackageManager()) != null)
            startActivityForResult(intent, reqCode);
    }

    /**
     * fetches all profile attachments from the server and calls corresponding method to follow.
     */
    private void fetchPhotos() {
        (attachmentsCall = ApiServices.getAttachmentApi().getAttachments()).enqueue(new Callback<JsonArray>() {
            @Override
            public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
                // On 200 the list replaces the Realm cache and the initialized flag is set. After
                // that, loadPhotos reads the cache even when it is empty.
                if (response.code() == 200) {
                    cachePhotos(response.body());
                    AppController.preferences.edit().putBoolean("profile_attachments_are_initialized", true).apply();
                } else if (response.code() == 401)
                    activity.handleUnauthorized();
                else
                    AppUtils.showDialog(activity, ConnectionErrorDialog.MODE_FULL);
            }

            @Override
            public void onFailure(Call<JsonArray> call, Throwable t) {
                AppUtils.showDialog(activity, ConnectionErrorDialog.MODE_FULL);
            }
        });
    }

    /**
     * fetches all important status values from the server and calls corresponding method to follow.
     */
    private void fetchStats() {
        (statsCall = ApiServices.getUserStatusApi().getStatus()).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // The body is kept for later redraws. The notification flag is cleared only on
                // success, so a failed fetch is tried again on the next resume.
                if (response.code() == 200) {
                    stats = response.body();
                    showStats();
                    AppController.hasNewNotification = false;
                } else if (response.code() == 401)
                    activity.handleUnauthorized();
                else
                    AppUtils.showDialog(activity, ConnectionErrorDialog.MODE_FULL);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                AppUtils.showDialog(activity, ConnectionErrorDialog.MODE_FULL);
            }
        });
    }

    /**
     * fetches all received gifts the server and calls corresponding method to follow.
     */
    private void fetchGifts() {
        (giftsCall = ApiServices.getGiftApi().getReceivedGifts()).enqueue(new Callback<JsonArray>() {
            @Override
            public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
                if (response.code() == 200) {
                    bindGifts(response.body());
                    // Cleared only after a successful parse, so a failed fetch is tried again on
                    // the next resume.
                    AppController.giftReceived = false;
                } else if (response.code() == 401)
                    activity.handleUnauthorized();
                else
                    AppUtils.showDialog(activity, ConnectionErrorDialog.MODE_FULL);
            }

            @Override
            public void onFailure(Call<JsonArray> call, Throwable t) {
                AppUtils.showDialog(activity, ConnectionErrorDialog.MODE_FULL);
            }
        });
    }

    /**
     * if this user has any gifts, displays them in the scroll view prepared for that purpose.
     */
    private void showGiftsIfAny() {
        // Only called when gifts is non-null; an empty list leaves the gift section hidden.
        if (gifts.size() == 0)
            return;
        // Reattaches the adapter built by bindGifts when the RecyclerView has none, as happens
        // after the view is recreated.
        if (receivedGiftsView.getAdapter() == null) {
            receivedGiftsView.setAdapter(giftsAdapter);
            giftsAdapter.notifyDataSetChanged();
        }
        receivedGiftsText.setVisibility(View.VISIBLE);
        receivedGiftsView.setVisibility(View.VISIBLE);
    }

    /**
     * shows the clicked photo, or the image source options if the add item was clicked.
     */
    private void onPhotoClick(PhotoItem photo) {
        // Stored photos have an image path. The add item that showPhotos appends has none, so
        // tapping it opens the image source options instead.
        if (photo.getImage() != null)
            new ShowImageDialog()
                    .setImageUrl(photo.getImage())
                    .setImageId(photo.getId())
                    .setListener(this::confirmDeletePhoto)
                    .showDialog(activity);
        else
            new AddProfileAttachmentImageOptionsDialog()
                    .setListener(new PhotoSourceHandler(this))
                    .showDialog(activity);
    }

    /**
     * asks the user to confirm deleting the photo with the given id.
     */
    private void confirmDeletePhoto(long id) {
        // Receives the id passed by ShowImageDialog's listener and deletes it only after the user
        // confirms.
        new ConfirmationDialog()
                .withMessage(getString(R.string.delete_ask))
                .withConfirmListener(() -> deletePhoto(id))
                .showIn(activity);
    }

    /**
     * deletes the photo with the given id on the server.
     */
    private void deletePhoto(long id) {
        deleteAttachment(id);
    }

    /**
     * if a photo holder long-presses on a certain photo, confirms deleting that photo with user.
     */
    private void confirmDeletePhotoItem(PhotoItem photo) {
        // The add item has no image and cannot be deleted, so a long press on it does nothing.
        if (photo.getImage() == null)
            return;

        new ConfirmationDialog()
                .withMessage(getString(R.string.delete_ask))
                .withConfirmListener(() -> deletePhotoItem(photo))
                .showIn(activity);
    }

    /**
     * sends a network request to the server to delete that photo and handles the server response.
     */
    private void deletePhotoItem(PhotoItem photo) {
        deleteAttachment(photo.getId());
    }

    /**
     * Called with the accepted camera image to upload it as a new attachment.
     */
    private void onCameraPhotoCropped(Bitmap bitmap) {
        // Attachments are encoded with 640, 640 and quality 75, and avatars with 512, 512 and 70.
        // Camera and gallery results follow the same path once they are cropped.
        uploadPhoto(AppUtils.toJpegBytes(bitmap, 640, 640, 75));
    }

    /**
     * Called with the accepted gallery image to upload it as a new attachment.
     */
    private void onGalleryPhotoCropped(Bitmap bitmap) {
        uploadPhoto(AppUtils.toJpegBytes(bitmap, 640, 640, 75));
    }

    /**
     * Called with the accepted camera image to upload it as the new profile picture.
     */
    private void onCameraAvatarCropped(Bitmap bitmap) {
        uploadAvatar(AppUtils.toJpegBytes(bitmap, 512, 512, 70));
    }

    /**
     * Called with the accepted gallery image to upload it as the new profile picture.
     */
    private void onGalleryAvatarCropped(Bitmap bitmap) {
        uploadAvatar(AppUtils.toJpegBytes(bitmap, 512, 512, 70));
    }

    /**
     * sends an avatar edit request to the server.
     *
     * @param bytes image to be set as the new avatar picture.
     */
    private void uploadAvatar(byte[] bytes) {
        // build the multipart body of the photo
        MultipartBody.Part filePart = MultipartBody.Part.createFormData(
                "profile_picture",
                "pp.jpg",
                new ProgressRequestBody(bytes, "image", uploadDialog::setProgress));
        // show upload progress
        uploadDialog.showDialog(activity);
        // perform send request
        (ApiServices.getProfileApi().uploadProfilePicture(filePart)).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                uploadDialog.dismissAllowingStateLoss();
                // The server returns only a file name, which is joined with the stored user id.
                // For example, user id 42 and a.jpg give /uploads/user/profile_picture/42/a.jpg,
                // which loadAvatar then fetches.
                if (response.code() == 200) {
                    JsonObject json = response.body();
                    AppController.preferences.edit().putString("profile_picture",
                            "/uploads/user/profile_picture/" +
                                    AppController.preferences.getLong("user_id", 0)
                                    + "/" + json.get("profile_picture").getAsString())
                            .apply();
                    loadAvatar();
                } else if (response.code() == 401)
                    activity.handleUnauthorized();
                else
                    AppUtils.showDialog(activity, ConnectionErrorDialog.MODE_OKAY_ONLY);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                uploadDialog.dismissAllowingStateLoss();
                AppUtils.showDialog(activity, ConnectionErrorDialog.MODE_OKAY_ONLY);
            }
        });
    }

    /**
     * sends a network request to the server to upload that photo and handles the server response.
     */
    private void uploadPhoto(byte[] bytes) {
        // show upload progress
        uploadDialog.showDialog(activity);
        // prepare the photo part, if there is a photo
        MultipartBody.Part filePart = null;
        // When bytes is null, filePart stays null and is passed to uploadAttachment as it is.
        if (bytes != null) {
            ProgressRequestBody fileBody = new ProgressRequestBody(
                    bytes, "image", uploadDialog::setProgress);
            filePart = MultipartBody.Part.createFormData("image", "0.jpg", fileBody);
        }
        // perform send request
        uploadPhotoCall = ApiServices.getAttachmentApi().uploadAttachment(filePart);
        uploadPhotoCall.enqueue(new Callback<JsonArray>() {
            @Override
            public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
                // The reply is the full attachment list, which replaces the cache and redraws the
                // grid before the progress dialog closes.
                if (response.code() == 200) {
                    JsonArray json = response.body();
                    cachePhotos(json);
                    uploadDialog.dismissAllowingStateLoss();
                } else if (response.code() == 401)
                    activity.handleUnauthorized();
                else {
                    uploadDialog.dismissAllowingStateLoss();
                    AppUtils.showDialog(activity, ConnectionErrorDialog.MODE_OKAY_ONLY);
                }
            }

            @Override
            public void onFailure(Call<JsonArray> call, Throwable t) {
                uploadDialog.dismissAllowingStateLoss();
                AppUtils.showDialog(activity, ConnectionErrorDialog.MODE_OKAY_ONLY);
            }
        });
    }

    /**
     * Shared by both delete paths. The reply is the remaining attachment list, which is cached and
     * redrawn like an upload reply. No loading dialog is shown.
     */
    private void deleteAttachment(long deletedId) {
        deleteCall = ApiServices.getAttachmentApi().deleteAttachment(deletedId);
        deleteCall.enqueue(new Callback<JsonArray>() {
            @Override
            public void onResponse(Call<JsonArray> call, Response<JsonArray> response) {
                if (response.code() == 200)
                    cachePhotos(response.body());
                else if (response.code() == 401)
                    activity.handleUnauthorized();
                else
                    AppUtils.showDialog(activity, ConnectionErrorDialog.MODE_FULL);
            }

            @Override
            public void onFailure(Call<JsonArray> call, Throwable t) {
                AppUtils.showDialog(activity, ConnectionErrorDialog.MODE_FULL);
            }
        });
    }

    /**
     * Runs inside the caller's transaction and removes every cached attachment before the fresh
     * list is stored.
     */
    private static void clearPhotos(Realm r) {
        r.where(ProfileAttachment.class).findAll().deleteAllFromRealm();
    }

    /**
     * runs additional tasks required to complete the operation called by onResponse method.
     */
    private void cachePhotos(JsonArray json) {
        // Replaces the Realm cache with the server list. One transaction clears it, then each
        // photo is stored in its own transaction, and the same items are passed on to showPhotos.
        List<PhotoItem> list = new ArrayList<>();
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(ProfileFragment::clearPhotos);
        for (int i = 0; i < json.size(); i++) {
            JsonObject obj = json.get(i).getAsJsonObject();
            // Each element needs both id and image fields; if either is missing, get returns null
            // and the call throws.
            PhotoItem photo = new PhotoItem(obj.get("id").getAsLong(), obj.get("image").getAsString());
            list.add(photo);
            realm.executeTransaction(r -> savePhotoToRealm(photo, r));
        }
        // Closed before showPhotos, which only uses the plain PhotoItem list.
        realm.close();
        showPhotos(list);
    }

    /**
     * runs additional tasks required to complete the operation called by onResponse method.
     */
    private void showStats() {
        // stats must be non-null and hold likes and friends. Once both are set, the spinner is
        // swapped for the values.
        likesCount.setText(String.valueOf(stats.get("likes").getAsInt()));
        friendsCount.setText(String.valueOf(stats.get("friends").getAsInt()));
        statusProgress.setVisibility(View.GONE);
        statusContainer.setVisibility(View.VISIBLE);
    }

    private void showCountry() {
        // With no stored country, id 0 is looked up in the flag and name tables like any other id.
        int countryId = AppController.preferences.getInt("country_id", 0);
        countryFlag.setImageDrawable(AppController.drawableCache.get(LanguageFlags.flagResources.get(countryId)));
        countryName.setText(AppController.countryNames.get(countryId));
    }

    private void showDescription() {
        String descriptionValue = AppController.preferences.getString("description", null);
        // Only a missing description hides the view; an empty stored string still shows it.
        if (descriptionValue != null) {
            description.setVisibility(View.VISIBLE);
            description.setText(descriptionValue);
        } else {
            description.setVisibility(View.GONE);
        }
    }

    private void showBirthdate() {
        try {
            // parse the stored birthdate and display it in a long form on the page
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            // The stored year-month-day value is reshown as the full month name, the day without a
            // leading zero, and the year. If parsing fails, the view keeps its previous text.
            Date birthdate = sdf.parse(AppController.preferences.getString("birthdate", null));
            sdf.applyPattern("MMMM d yyyy");
            // Looked up through the activity, since onCreateView does not keep this view.
            TextView birthdateView = activity.findViewById(R.id.birthdate);
            birthdateView.setText(sdf.format(Objects.requireNonNull(birthdate)));
        } catch (ParseException ignored) {
        }
    }

    private void showLanguages() {
        StringBuilder builder = new StringBuilder();
        // Each parsed id's name goes on its own line. For ids 2 and 5 the builder holds a newline,
        // name, newline, name, and trim drops the leading newline.
        List<Integer> languages = AppUtils.parseIntList(Objects.requireNonNull(AppController.preferences.getString("language_ids", "[]")));
        for (Integer language : languages)
            builder.append("\n").append(LanguageFlags.languageNames.get(language));
        String value = builder.toString().trim();
        this.languages.setText(value);
    }

    /**
     * shows the cached profile attachments, or fetches them from the server if they were never initialized.
     */
    private void loadPhotos() {
        Realm r = Realm.getDefaultInstance();
        RealmResults<ProfileAttachment> results = r.where(ProfileAttachment.class).findAll();
        // Fetches only when the cache is empty and no fetch has ever succeeded. An empty cache
        // after a successful fetch is shown as it is, with only the add item.
        if (results.size() == 0 && !AppController.preferences.getBoolean("profile_attachments_are_initialized", false)) {
            r.close();
            fetchPhotos();
        } else {
            // The results are copied into PhotoItems before close, because Realm objects cannot be
            // read once their instance is closed.
            List<PhotoItem> photos = new ArrayList<>();
            for (ProfileAttachment pa : results)
                photos.add(new PhotoItem(pa.getId(), pa.getImage()));
            r.close();
            showPhotos(photos);
        }
    }

    private void openSentPosts(View v) {
        startActivity(new Intent(activity, SentPostsActivity.class));
    }

    private void openFriends(View v) {
        startActivity(new Intent(activity, FriendsActivity.class));
    }

    private void openLikes(View v) {
        startActivity(new Intent(activity, LikingUsersActivity.class));
    }

    private void openSettings(View v) {
        startActivity(new Intent(activity, SettingsActivity.class));
    }


    private void openPremium(View v) {
        startActivity(new Intent(activity, PremiumSubscriptionActivity.class));
    }

    /**
     * sends a network request to the server to remove the custom-set avatar picture.
     */
    final void removeAvatar() {
        loadingDialog.showDialog(activity);
        ApiServices.getProfileApi().removeProfilePicture().enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                loadingDialog.dismissAllowingStateLoss();
                if (response.code() == 200) {
                    // Stores the same default path that onAvatarClick compares against, so delete
                    // is hidden again.
                    AppController.preferences.edit().putString("profile_picture", "/default_profile_picture.png").apply();
                    loadAvatar();
                } else if (response.code() == 401)
                    activity.handleUnauthorized();
                else
                    AppUtils.showDialog(activity, ConnectionErrorDialog.MODE_OKAY_ONLY);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                loadingDialog.dismissAllowingStateLoss();
                AppUtils.showDialog(activity, ConnectionErrorDialog.MODE_OKAY_ONLY);
            }
        });
    }

    private static void savePhotoToRealm(PhotoItem photo, Realm r) {
        try {
            // Creates the row keyed by id; a repeated id in the same list is skipped, so the first
            // image is kept.
            r.createObject(ProfileAttachment.class, photo.getId()).setImage(photo.getImage());
        } catch (RealmPrimaryKeyConstraintException ignored) {
        }
    }

    /**
     * if a sender is clicked in the gift senders dialog, opens that user's profile.
     */
    private void openUserProfile(GiftSender sender) {
        Bundle args = new Bundle();
        // Copies the sender's fields into a UserProfile, which ShowProfileActivity receives under
        // the user key.
        UserProfile displayUser = new UserProfile();
        displayUser.setCountryId(sender.getCountryId());
        displayUser.setGender(sender.getGender());
        displayUser.setProfilePicture(sender.getProfilePicture());
        displayUser.setUsername(sender.getUsername());
        displayUser.setId(sender.getId());
        args.putSerializable("user", displayUser);
        Intent intent = new Intent(activity, ShowProfileActivity.class);
        intent.putExtras(args);
        startActivity(intent);
    }

    private void showGiftSenders(Map<Long, List<GiftSender>> senders, GiftSummary gift) {
        // senders is keyed by gift id, as built in bindGifts.
        new GiftSendersDialog()
                .setSenders(senders.get(gift.getId()))
                .setGiftUrl(gift.getImage())
                .setListener(this::openUserProfile)
                .showDialog(activity);
    }

    private void loadAvatar() {
        // The stored path is appended to the fixed host. The circle transform is applied, and no
        // placeholder is set while the image loads.
        Picasso.get().load("https://app.example" + AppController.preferences.getString("profile_picture", ""))
                .noPlaceholder()
                .transform(new CircleTransform())
                .into(profilePicture);
    }

    private void showPhotos(List<PhotoItem> photos) {
        // Reverses the list in place, so the caller's list changes too.
        Collections.reverse(photos);
        // The grid holds at most 15 entries counting the add item: 14 photos get the add item for
        // 15, while 15 photos get none, so no more can be added.
        if (photos.size() < 15)
            photos.add(new PhotoItem());
        ProfileAttachmentsAdapter attachmentAdapter = new ProfileAttachmentsAdapter(photos, activity);
        attachmentAdapter.setClickListener(this::onPhotoClick);
        attachmentAdapter.setLongClickListener(this::confirmDeletePhotoItem);
        photosView.setAdapter(attachmentAdapter);
        attachmentAdapter.notifyDataSetChanged();
    }

    private void bindGifts(JsonArray json) {
        // An empty reply only records an empty list, so onResume stops fetching and the section
        // stays hidden.
        if (json.size() == 0) {
            gifts = new ArrayList<>();
            return;
        }
        final Map<Long, Integer> giftCounts = new HashMap<>();
        final Map<Long, List<GiftSender>> giftSenders = new HashMap<>();
        final Map<Long, Gift> giftsMap = new HashMap<>();
        Gift parsedGift;
        JsonObject parsedJson;
        for (int i = 0; i < json.size(); i++) {
            // Each element is one received gift, with the gift id, the image name and the sender's
            // fields.
            parsedJson = json.get(i).getAsJsonObject();
            parsedGift = new Gift(parsedJson.get("id").getAsLong(),
                    "/uploads/gift/image/" + parsedJson.get("id").getAsString() + "/" + parsedJson.get("image").getAsString());
            GiftSender parsedUser = new GiftSender(parsedJson.get("user_id").getAsLong(), parsedJson.get("username").getAsString(),
                    // put null instead of "null"
                    (parsedJson.get("profile_picture").toString().equals("null") ?
                            null : parsedJson.get("profile_picture").getAsString()),
                    // country id for flag
                    parsedJson.get("country_id").getAsInt());
            // Senders are grouped by gift id for the senders dialog.
            if (giftSenders.containsKey(parsedGift.getId())) {
                giftSenders.get(parsedGift.getId()).add(parsedUser);
            } else {
                giftSenders.put(parsedGift.getId(), new ArrayList<GiftSender>() {{
                    add(parsedUser);
                }});
            }
            // Counts how many times each gift was received. Rows for gift 7 from two users and
            // gift 9 from one give 7 to 2 and 9 to 1.
            if (giftCounts.containsKey(parsedGift.getId()))
                giftCounts.put(parsedGift.getId(), giftCounts.get(parsedGift.getId()) + 1);
            else
                giftCounts.put(parsedGift.getId(), 1);
            // Keeps one Gift per id; later rows with the same id replace earlier ones.
            giftsMap.put(parsedGift.getId(), parsedGift);
        }
        // Built from the HashMap values, so the display order of gifts is not defined.
        gifts = new ArrayList<GiftSummary>() {{
            for (Gift g : giftsMap.values()) {
                add(new GiftSummary(g.getId(), g.getImage(), giftCounts.get(g.getId())));
            }
        }};
        // A new adapter is built on each successful fetch and kept, so showGiftsIfAny can reattach
        // it later.
        giftsAdapter = new ReceivedGiftAdapter(gifts);
        giftsAdapter.setListener(gift -> showGiftSenders(giftSenders, gift));
        receivedGiftsView.setAdapter(giftsAdapter);
        giftsAdapter.notifyDataSetChanged();
        receivedGiftsText.setVisibility(View.VISIBLE);
        receivedGiftsView.setVisibility(View.VISIBLE);
    }

}
