/*
 * Robolectric tests of UploadProfilePictureActivity, where a signed-in user picks or takes a
 * photo, confirms it in a preview dialog and has it uploaded. open resets the app, signs in a new
 * account and builds the screen, keeping the account for later checks. pickFromGallery and the
 * camera tests answer the started intent with a generated image of a chosen size through
 * Screens.answerImage. A finished upload or a skip ends in MainActivity with the HOME target,
 * which assertOpensHome checks.
 */
package com.lantafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static support.Screens.alert;
import static support.Screens.waitFor;

import android.Manifest;
import android.content.Intent;

import com.lantafen.app.AppController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

import app.dialog.PreviewProfilePictureDialog;
import navigation.TargetScreen;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import support.Phone;
import support.Screens;

@RunWith(RobolectricTestRunner.class)
public class UploadProfilePictureActivityTest {

    /**
     * Set by open, so a test can compare the uploaded path against this account's id.
     */
    private Phone.Account account;

    private UploadProfilePictureActivity open() {
        Phone.freshApp();
        account = Phone.newAccount("picture", true, 83);
        Phone.signIn(account);
        return Robolectric.buildActivity(UploadProfilePictureActivity.class).setup().get();
    }

    /** Taps Gallery and picks a photo of this size as the gallery app would. */
    private static void pickFromGallery(UploadProfilePictureActivity activity, int width, int height) {
        activity.findViewById(R.id.gallery).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The gallery is reached through an ACTION_PICK request, and that intent is then answered
        // with an image of the given width and height.
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Screens.answerImage(activity, pick, width, height);
    }

    private static void assertOpensHome(UploadProfilePictureActivity activity) {
        Intent main = Screens.started(activity, MainActivity.class);
        assertEquals(TargetScreen.HOME, main.getSerializableExtra("target_screen"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void galleryPhotoIsCroppedUploadedAndServedThenMainOpens() throws IOException {
        UploadProfilePictureActivity activity = open();
        pickFromGallery(activity, 600, 400);
        // Confirming the preview starts the upload, and the wait lasts until the screen finishes
        // after it.
        waitFor(activity, PreviewProfilePictureDialog.class).requireView().findViewById(R.id.okay).performClick();
        Phone.waitUntil("the upload", activity::isFinishing);
        assertOpensHome(activity);

        String path = AppController.preferences.getString("profile_picture", null);
        // The path is passed as the assertion message so that a failure shows what was stored; it
        // must sit under the folder named by the account's id.
        assertTrue(path, path.startsWith("/uploads/user/profile_picture/" + account.id + "/"));
        // The stored path is fetched from the test server host to show that the file is actually
        // served, with a non-empty body.
        try (Response served = new OkHttpClient().newCall(new Request.Builder().url("https://app.example" + path).build()).execute()) {
            assertEquals(200, served.code());
            assertTrue(served.body().bytes().length > 0);
        }
    }

    @Test
    public void revokedLoginLogsOutWithAMessage() {
        UploadProfilePictureActivity activity = open();
        // Replacing the session token with a value the server does not accept turns the upload
        // into an authentication failure: a toast appears, every preference is cleared and the app
        // returns to WelcomeActivity.
        AppController.preferences.edit().putString("auth_token", "0123456789abcdef0123456789abcdef").apply();
        pickFromGallery(activity, 600, 400);
        waitFor(activity, PreviewProfilePictureDialog.class).requireView().findViewById(R.id.okay).performClick();
        Phone.waitUntil("the logout", activity::isFinishing);
        assertEquals(activity.getString(R.string.authentication_error), ShadowToast.getTextOfLatestToast());
        Screens.started(activity, WelcomeActivity.class);
        assertTrue(AppController.preferences.getAll().isEmpty());
    }

    @Test
    public void smallPhotoIsRefusedAndSkippingRecommendsAPictureOnce() {
        UploadProfilePictureActivity activity = open();
        // A 200 by 300 photo is refused with the very-small-photo alert and does not reach the
        // preview.
        pickFromGallery(activity, 200, 300);
        assertEquals(activity.getString(R.string.very_small_photo), alert(activity));
        assertNull(Screens.shown(activity, PreviewProfilePictureDialog.class));

        // Closing first shows the recommendation alert and keeps the screen open; the following
        // back press leaves for the main screen with no picture stored.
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
        // Without the camera permission the tap requests it; a single started-for-result entry
        // with code 1001 is recorded, and nothing else follows.
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(1001, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // With the permission granted and a camera installed, the tap starts the capture with
        // request code 0, and its answer leads to the preview.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Phone.installCamera();
        activity.findViewById(R.id.camera).performClick();
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(0, capture.requestCode);
        Screens.answerImage(activity, capture.intent, 800, 600);
        assertNotNull(waitFor(activity, PreviewProfilePictureDialog.class));
    }

    @Test
    public void capturedPhotoReachesTheScreenRecreatedWhileTheCameraWasOpen() {
        open();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Phone.installCamera();
        ActivityController<UploadProfilePictureActivity> screen = Robolectric.buildActivity(UploadProfilePictureActivity.class).setup();
        screen.get().findViewById(R.id.camera).performClick();
        Intent capture = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        // The capture intent is taken before recreate and answered on the rebuilt activity, so the
        // result must reach the new instance for the preview to appear.
        screen.recreate();
        Screens.answerImage(screen.get(), capture, 800, 600);
        assertNotNull(waitFor(screen.get(), PreviewProfilePictureDialog.class));
    }
}
