package com.lantafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.TextView;


import com.lantafen.app.AppController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

import app.dialog.PreviewProfilePictureDialog;
import app.dialog.SimpleAlertDialog;
import navigation.TargetScreen;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import support.Phone;

@RunWith(RobolectricTestRunner.class)
public class UploadProfilePictureActivityTest {

    private Phone.Account account;

    private UploadProfilePictureActivity open() {
        Phone.server();
        account = Phone.newAccount("picture", true, 83);
        Phone.signIn(account);
        return Robolectric.buildActivity(UploadProfilePictureActivity.class).setup().get();
    }

    /** Taps Gallery and picks a photo of this size as the gallery app would. */
    private static void pickFromGallery(UploadProfilePictureActivity activity, int width, int height) {
        activity.findViewById(R.id.gallery).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        Uri uri = Uri.parse("content://media/external/images/media/" + width);
        ShadowBitmapFactory.provideWidthAndHeightHints(uri, width, height);
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    private static PreviewProfilePictureDialog preview(UploadProfilePictureActivity activity) {
        Phone.waitUntil("the preview", () -> activity.getSupportFragmentManager().findFragmentByTag("PreviewProfilePictureDialog") != null);
        return (PreviewProfilePictureDialog) activity.getSupportFragmentManager().findFragmentByTag("PreviewProfilePictureDialog");
    }

    /** The message of the alert the screen shows, which is then closed. */
    private static String alert(UploadProfilePictureActivity activity) {
        Phone.waitUntil("an alert", () -> activity.getSupportFragmentManager().findFragmentByTag("SimpleAlertDialog") != null);
        SimpleAlertDialog alert = (SimpleAlertDialog) activity.getSupportFragmentManager().findFragmentByTag("SimpleAlertDialog");
        String message = ((TextView) alert.requireView().findViewById(R.id.message)).getText().toString();
        alert.requireView().findViewById(R.id.okay).performClick();
        Phone.waitUntil("the alert to close", () -> activity.getSupportFragmentManager().findFragmentByTag("SimpleAlertDialog") == null);
        return message;
    }

    private static void assertOpensHome(UploadProfilePictureActivity activity) {
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(TargetScreen.HOME, main.getSerializableExtra("target_screen"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void galleryPhotoIsCroppedUploadedAndServedThenMainOpens() throws IOException {
        UploadProfilePictureActivity activity = open();
        pickFromGallery(activity, 600, 400);
        preview(activity).requireView().findViewById(R.id.okay).performClick();
        Phone.waitUntil("the upload", activity::isFinishing);
        assertOpensHome(activity);

        String path = AppController.preferences.getString("profile_picture", null);
        assertTrue(path, path.startsWith("/uploads/user/profile_picture/" + account.id + "/"));
        try (Response served = new OkHttpClient().newCall(new Request.Builder().url("https://app.example" + path).build()).execute()) {
            assertEquals(200, served.code());
            assertTrue(served.body().bytes().length > 0);
        }
    }

    @Test
    public void revokedLoginLogsOutWithAMessage() {
        UploadProfilePictureActivity activity = open();
        AppController.preferences.edit().putString("auth_token", "0123456789abcdef0123456789abcdef").apply();
        pickFromGallery(activity, 600, 400);
        preview(activity).requireView().findViewById(R.id.okay).performClick();
        Phone.waitUntil("the logout", activity::isFinishing);
        assertEquals(activity.getString(R.string.authentication_error), ShadowToast.getTextOfLatestToast());
        assertEquals(WelcomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(AppController.preferences.getAll().isEmpty());
    }

    @Test
    public void smallPhotoIsRefusedAndSkippingRecommendsAPictureOnce() {
        UploadProfilePictureActivity activity = open();
        pickFromGallery(activity, 200, 300);
        assertEquals(activity.getString(R.string.very_small_photo), alert(activity));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("PreviewProfilePictureDialog"));

        activity.findViewById(R.id.close).performClick();
        assertEquals(activity.getString(R.string.profile_picture_recommend), alert(activity));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertOpensHome(activity);
        assertNull(AppController.preferences.getString("profile_picture", null));
    }

    @Test
    public void cameraAsksForPermissionThenPreviewsTheCapturedPhoto() {
        UploadProfilePictureActivity activity = open();
        activity.findViewById(R.id.camera).performClick();
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(1001, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter capturing = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capturing.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(camera, capturing);
        activity.findViewById(R.id.camera).performClick();
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(0, capture.requestCode);
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        ShadowBitmapFactory.provideWidthAndHeightHints(output, 800, 600);
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
        assertNotNull(preview(activity));
    }
}
